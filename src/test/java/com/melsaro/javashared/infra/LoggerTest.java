/*
 * Checks that the shared Logger writes prefixed lines to the debug file the native side names. A
 * swapped-in writer then gets only lines logged while turned on, stack traces included. With no
 * writer, turnOn leaves logging disabled.
 */
package com.melsaro.javashared.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import org.junit.Test;

public class LoggerTest
{
    @Test
    public void writesToTheDebugFileNamedByTheNativeSideAndCanBeRedirected() throws Exception
    {
        Logger logger = Logger.getLogger();
        String marker = "marker " + System.nanoTime();
        logger.println(marker);

        // The native side names the prefix, here through JVMHOOK_DEBUG_FILE set by the build.
        File prefix = new File(System.getenv("JVMHOOK_DEBUG_FILE"));
        boolean found = false;
        // Files from earlier runs may share the folder, so any log matching the prefix, the fixed
        // suffix and a number may hold the marker.
        for (File log : prefix.getParentFile().listFiles())
        {
            if (log.getName().matches(prefix.getName() + "_jasmine_java_\\d+\\.log"))
            {
                found |= new String(Files.readAllBytes(log.toPath())).contains("  [JAVA] " + marker + "\n");
            }
        }
        assertTrue(found);

        StringWriter out = new StringWriter();
        logger.setDebugWriter(new PrintWriter(out, true));
        logger.shutOff();
        logger.println("while off");
        logger.turnOn();
        logger.println("on again");
        logger.printStackTrace(new Exception("trace"));
        // The line logged while shut off never reached the writer, so the output starts with the
        // line logged after turnOn.
        assertTrue(out.toString().startsWith("  [JAVA] on again"));
        assertTrue(out.toString().contains("java.lang.Exception: trace"));

        logger.setDebugWriter(null);
        logger.turnOn();
        assertFalse(logger.isEnabled());
        logger.println("dropped");
        assertEquals(-1, out.toString().indexOf("while off"));
    }
}
