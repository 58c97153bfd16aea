/*
 * Checks both agent loader kinds and AgentClassPath. Lookups of classes, resources and manifest
 * attributes go to the agent jar before the delegate, and paths appended by a privileged action
 * join the search. Prepended entries win over the jar, while appended ones only fill gaps, and
 * reads leave no files open. Each loader is built directly with this test object as the client, so
 * its delegate is the test's own loader.
 */
package com.melsaro.javashared.agentloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsaro.javashared.AgentJars;
import com.melsaro.javashared.testagent.IdTransformer;
import com.melsaro.javashared.testagent.TestAction;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentClassLoaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private File agentJar() throws Exception
    {
        // tmp.newFile gives each call a fresh jar. Its manifest names IdTransformer, which the
        // lookups below use as a marker of the agent's own copy.
        return AgentJars.write(tmp.newFile(), new String[] { "Main-Transformer-Class", IdTransformer.class.getName() },
            IdTransformer.class, TestAction.class);
    }

    private static String read(InputStream in) throws Exception
    {
        return new String(AgentJars.readAll(in));
    }

    /**
     * The delegate, the loader of this test, holds the same classes and other manifests, so only
     * a lookup in the agent's class path first gives the agent's own.
     */
    private void looksInTheAgentClassPathBeforeTheDelegate(ClassLoader loader) throws Exception
    {
        AgentClassLoader agentLoader = (AgentClassLoader) loader;
        assertEquals(IdTransformer.class.getName(), agentLoader.getManifestAttribute("Main-Transformer-Class"));
        assertSame(loader, loader.loadClass(IdTransformer.class.getName()).getClassLoader());
        // Core classes still come from the system, so the agent loader returns the same String
        // class.
        assertSame(String.class, loader.loadClass("java.lang.String"));
        assertTrue(read(loader.getResourceAsStream(MANIFEST)).contains(IdTransformer.class.getName()));

        File extra = tmp.newFolder();
        Files.write(new File(extra, "extra.txt").toPath(), "extra".getBytes());
        // Until the folder is on the agent class path, the resource is unknown and
        // getResourceContent gives null.
        assertNull(agentLoader.getResourceContent("extra.txt"));
        // The action must come from the agent loader for doPrivileged to run it; with a path
        // given, it only appends that folder.
        agentLoader.doPrivileged(AgentJars.action(loader, null, null, false, extra.getPath()));
        assertArrayEquals("extra".getBytes(), agentLoader.getResourceContent("extra.txt"));
    }

    @Test
    public void java2LoaderLooksInTheAgentClassPathFirst() throws Exception
    {
        AgentClassLoaderJava2 loader = new AgentClassLoaderJava2("java2", agentJar().getPath(), (Object) this);
        looksInTheAgentClassPathBeforeTheDelegate(loader);

        // The Java2 loader also answers URL lookups, and the manifest URL points into the jar.
        assertEquals("jar", loader.getResource(MANIFEST).getProtocol());
        Enumeration<?> resources = loader.findResources(MANIFEST);
        assertTrue(read(((URL) resources.nextElement()).openStream()).contains(IdTransformer.class.getName()));
    }

    @Test
    public void java1LoaderLooksInTheAgentClassPathFirst() throws Exception
    {
        looksInTheAgentClassPathBeforeTheDelegate(new AgentClassLoaderJava1("java1", agentJar().getPath(), (Object) this));
    }

    @Test
    public void prependedEntriesComeFirstAndAppendedOnesLast() throws Exception
    {
        File jar = agentJar();
        AgentClassPath classPath = new AgentClassPath(jar.getPath(), "");
        File before = tmp.newFolder();
        File after = tmp.newFolder();
        new File(before, "META-INF").mkdir();
        Files.write(new File(before, MANIFEST).toPath(), "before".getBytes());
        new File(after, "META-INF").mkdir();
        Files.write(new File(after, MANIFEST).toPath(), "after".getBytes());
        Files.write(new File(after, "only.txt").toPath(), "only".getBytes());

        classPath.appendPath(after.getPath());
        // The appended folder sits behind the jar, so its manifest stays hidden, while its
        // only.txt, absent from the jar, is found.
        assertTrue(new String(classPath.findFile(MANIFEST)).contains(IdTransformer.class.getName()));
        assertArrayEquals("only".getBytes(), classPath.findFile("only.txt"));
        classPath.prependPath(before.getPath());
        // Prepending puts the new folder ahead of the jar, so its manifest now wins.
        assertArrayEquals("before".getBytes(), classPath.findFile(MANIFEST));
        // getStream reads the same entry; its six bytes fit in one read into the 64-byte buffer.
        assertEquals("before".length(), classPath.getStream(MANIFEST).read(new byte[64]));
        assertEquals(jar.getPath(), classPath.getMainPath());

        // Each read closes its file again.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
        {
            classPath.findFile("only.txt");
        }
        // The count of open descriptors, read from /proc/self/fd on Linux, may grow by fewer than
        // ten after fifty reads.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void printsItsBanner()
    {
        PrintStream realOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            AgentClassLoaderJava1.main(new String[0]);
        }
        finally
        {
            System.setOut(realOut);
        }
        assertTrue(out.toString().trim().endsWith("JavaShared_AgentClassLoaderJava1"));
    }
}
