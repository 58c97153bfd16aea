package com.melsaro.javashared.transform;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import org.junit.Test;

public class ByteCodeUtilTest
{
    // Long and Double entries take two pool slots; the lambda adds MethodHandle, MethodType and
    // InvokeDynamic entries, which all lie before the class name is reached.
    static final long LONG_CONSTANT = 1L << 40;
    static final double DOUBLE_CONSTANT = 2.5;
    static final Callable<Object> LAMBDA = () -> LONG_CONSTANT + DOUBLE_CONSTANT;

    @Test
    public void printsTheInternalNameOfAClassFile() throws Exception
    {
        File classFile = new File(ByteCodeUtilTest.class.getResource("ByteCodeUtilTest.class").toURI());
        PrintStream realOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            ByteCodeUtil.main(new String[] { classFile.getPath() });
        }
        finally
        {
            System.setOut(realOut);
        }
        assertEquals("com/melsaro/javashared/transform/ByteCodeUtilTest", out.toString().trim());
    }
}
