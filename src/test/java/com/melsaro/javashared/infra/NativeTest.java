/*
 * Tests the native linking helpers. loadLibraryJava1 binds a class's native methods to a library
 * or throws UnsatisfiedLinkError. FindLibraryJava2 finds a library in the tool folder laid out
 * around its classes folder. Naming builds JNI symbol names and type signatures.
 */
package com.melsaro.javashared.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Linked by loadLibraryJava1 to the test library built from src/test/c/answer.c.
    static native int answer(long value);

    /**
     * Only its method is used: its name and the nested class's binary name exercise the escaping.
     */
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
        // The test library's answer gives 62 for 20, which can only happen once the native method
        // is bound.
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
    public void findsTheLibraryTwoFoldersAboveAClassesFolderWhosePathHoldsASpace() throws Exception
    {
        File top = tmp.newFolder("tool folder");
        // The library is expected in bin, or bin64 on a 64-bit JVM, beside java_shared, which is
        // two folders above classes.
        File bin = new File(top, Environment.is64BitJVM ? "bin64" : "bin");
        bin.mkdir();
        Files.copy(new File(System.getProperty("java.library.path"), "jvmhook.dll").toPath(), new File(bin, "jvmhook.dll").toPath());
        File classes = new File(top, "java_shared/classes");
        classes.getParentFile().mkdir();
        Files.createSymbolicLink(classes.toPath(), new File(Native.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath());

        // A loader of its own, whose classes come from that folder.
        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null);
        // The parent is null, so FindLibraryJava2 is loaded from the linked folder and its code
        // source holds the spaced path.
        Object finder = loader.loadClass(FindLibraryJava2.class.getName()).newInstance();
        assertEquals(Boolean.TRUE, finder.getClass().getMethod("loadLibrary", String.class).invoke(finder, "jvmhook.dll"));
    }

    @Test
    public void namesFollowTheNativeNamingRules() throws Exception
    {
        // JNI escapes each underscore as _1 and the nested-class $ as _00024. The @ suffix counts
        // argument bytes in 4-byte pointer slots: env and class make 8, plus 8 for the long gives
        // 16; env, object, double 8, array and String give 24.
        assertEquals("_Java_com_melsaro_javashared_infra_NativeTest_answer@16",
            Naming.mangleName(NativeTest.class.getDeclaredMethod("answer", long.class)));
        java.lang.reflect.Method run = Odd_Name.class.getDeclaredMethod("run", double.class, int[].class, String.class);
        assertEquals("_Java_com_melsaro_javashared_infra_NativeTest_00024Odd_1Name_run@24", Naming.mangleName(run));
        assertEquals("(D[ILjava/lang/String;)V", Naming.getSignature(run));
        assertEquals("[[Z", Naming.getSignature(boolean[][].class));
    }
}
