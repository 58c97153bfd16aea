/*
 * Builds agent jars for the tests from the compiled test classes, and makes privileged actions
 * whose class comes from a chosen loader. write puts Manifest-Version 1.0 and the given main
 * attributes in the manifest, then stores each class under its internal path, taking its bytes
 * from classBytes and readAll. action loads TestAction by name through the given loader and calls
 * its four-argument constructor reflectively.
 */
package com.melsaro.javashared;

import com.melsaro.javashared.agentloader.AgentClassLoaderPrivilegedAction;
import com.melsaro.javashared.testagent.TestAction;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes agent jars at test time from classes compiled under src/test.
 */
public class AgentJars
{
    public static byte[] classBytes(Class<?> c) throws IOException
    {
        // The leading slash makes the path absolute, so a class a.b.C is read from /a/b/C.class on
        // its own loader's path rather than relative to its package.
        return readAll(c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class"));
    }

    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The main manifest gets the attributes, given as name and value pairs.
     */
    public static File write(File jar, String[] attributes, Class<?>... classes) throws IOException
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Attributes come in name and value pairs, so an odd count throws at attributes[i + 1].
        for (int i = 0; i < attributes.length; i += 2)
        {
            manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        }
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        for (Class<?> c : classes)
        {
            out.putNextEntry(new JarEntry(c.getName().replace('.', '/') + ".class"));
            out.write(classBytes(c));
            out.closeEntry();
        }
        out.close();
        return jar;
    }

    /**
     * A TestAction as defined by the given loader, so that the loader lets it run.
     */
    public static AgentClassLoaderPrivilegedAction action(ClassLoader loader, String name, byte[] bytes,
        boolean intoBootStrap, String path) throws Exception
    {
        // Loading by name through the given loader gives a TestAction class defined by that
        // loader. The jars hold no copy of the interface, so the cast works through that loader's
        // delegation.
        return (AgentClassLoaderPrivilegedAction) loader.loadClass(TestAction.class.getName())
            .getConstructor(String.class, byte[].class, boolean.class, String.class)
            .newInstance(name, bytes, intoBootStrap, path);
    }
}
