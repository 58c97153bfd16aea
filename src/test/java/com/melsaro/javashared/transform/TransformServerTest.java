/*
 * Runs TransformServer as a child JVM with three agents (first, a missing jar named gone, and
 * second) and talks to it over its standard streams. Each request and answer is a four-byte
 * little-endian length followed by that many bytes. Closing the input ends the server with exit
 * code 0. The tests check that agents transform in command-line order, that a missing jar is
 * logged and skipped, and that -dump writes each stage of a class.
 */
package com.melsaro.javashared.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.javashared.AgentJars;
import com.melsaro.javashared.testagent.IdTransformer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String CLASS_PATH = "com/melsaro/javashared/testagent/IdTransformer.class";

    private Process startServer(String... args) throws Exception
    {
        // Both jars hold the same IdTransformer, so the agent name given before each jar is what
        // tells their output apart.
        String[] attributes = { ClassTransformer.TRANSFORMER_CLASS_ATTR, IdTransformer.class.getName() };
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", new File(TransformServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            TransformServer.class.getName(),
            "first", AgentJars.write(tmp.newFile("first.jar"), attributes, IdTransformer.class).getPath(),
            "gone", new File(tmp.getRoot(), "missing.jar").getPath(),
            "second", AgentJars.write(tmp.newFile("second.jar"), attributes, IdTransformer.class).getPath()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static byte[] request(Process server, byte[] body) throws Exception
    {
        OutputStream out = server.getOutputStream();
        int n = body.length;
        // Little-endian length: a 300-byte body gives the bytes 44, 1, 0, 0.
        out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
        out.write(body);
        out.flush();
        DataInputStream in = new DataInputStream(server.getInputStream());
        byte[] length = new byte[4];
        in.readFully(length);
        // The low three bytes are masked to undo sign extension; the top byte needs no mask, since
        // its shift puts the sign bit in place.
        byte[] answer = new byte[(length[0] & 0xff) | (length[1] & 0xff) << 8 | (length[2] & 0xff) << 16 | length[3] << 24];
        in.readFully(answer);
        return answer;
    }

    private static void stop(Process server) throws Exception
    {
        // End of input ends the server.
        server.getOutputStream().close();
        assertEquals(0, server.waitFor());
    }

    @Test
    public void chainsTheAgentsInCommandLineOrderAndDropsAMissingJar() throws Exception
    {
        String prefix = new File(tmp.getRoot(), "server").getPath();
        Process server = startServer("-debug", prefix);
        // An empty request gets an empty answer.
        assertEquals(0, request(server, new byte[0]).length);

        byte[] original = AgentJars.classBytes(IdTransformer.class);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(original);
        // Each agent appends its own name, first then second, and gone adds nothing.
        expected.write("firstsecond".getBytes());
        assertArrayEquals(expected.toByteArray(), request(server, original));
        stop(server);

        String errors = new String(Files.readAllBytes(new File(prefix + "_java_err.log").toPath()));
        // With -debug, the error log is named from the given prefix.
        assertTrue(errors, errors.contains("Jar " + new File(tmp.getRoot(), "missing.jar") + " of agent gone not found!"));
    }

    @Test
    public void dumpReplacesAStaleDumpFolderWithEachStage() throws Exception
    {
        File dump = tmp.newFolder("dump");
        assertTrue(new File(dump, "stale.class").createNewFile());
        Process server = startServer("-dump", dump.getPath());
        byte[] original = AgentJars.classBytes(IdTransformer.class);
        byte[] answer = request(server, original);
        stop(server);

        String[] stages = dump.list();
        Arrays.sort(stages);
        // The stale file is gone, and stages are numbered only for agents that loaded, so second
        // is 2 and gone has no folder.
        assertEquals(Arrays.asList("1.first", "2.second", "Final", "Original"), Arrays.asList(stages));
        assertArrayEquals(original, Files.readAllBytes(new File(dump, "Original/" + CLASS_PATH).toPath()));
        // Original holds the bytes as sent and Final holds the answer, each at the class's
        // internal path.
        assertArrayEquals(answer, Files.readAllBytes(new File(dump, "Final/" + CLASS_PATH).toPath()));
    }
}
