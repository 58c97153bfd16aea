package com.melsaro.javashared.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import org.junit.Test;

public class NativeTest
{
    // Linked by loadLibraryJava1 to the test library built from src/test/c/answer.c.
    static native int answer(long value);

    static class Odd_Name
    {
        void run(double d, int[] values, String s)
        {
        }
    }

    @Test
    public void linksTheNativeMethodsOfAClassToTheLibrary() throws Exception
    {
        File library = new File(System.getProperty("java.library.path"), "libanswer.so");
        Native.loadLibraryJava1(library.getPath(), new Class[] { NativeTest.class });
        assertEquals(62, answer(20));
    }

    @Test
    public void aLibraryThatDoesNotLoadCannotBeLinked()
    {
        try
        {
            Native.loadLibraryJava1(new File("no-such-library.so").getAbsolutePath(), new Class[] { NativeTest.class });
            fail("linked to a missing library");
        }
        catch (UnsatisfiedLinkError expected)
        {
        }
    }

    @Test
    public void namesFollowTheNativeNamingRules() throws Exception
    {
        assertEquals("_Java_com_melsaro_javashared_infra_NativeTest_answer@16",
            Naming.mangleName(NativeTest.class.getDeclaredMethod("answer", long.class)));
        java.lang.reflect.Method run = Odd_Name.class.getDeclaredMethod("run", double.class, int[].class, String.class);
        assertEquals("_Java_com_melsaro_javashared_infra_NativeTest_00024Odd_1Name_run@24", Naming.mangleName(run));
        assertEquals("(D[ILjava/lang/String;)V", Naming.getSignature(run));
        assertEquals("[[Z", Naming.getSignature(boolean[][].class));
    }
}
