/*
 * Starts the test agent through AgentBootstrap and checks the loader it gets, the refusal of
 * repeated and nested starts, the handling of a jar without Agent-Init, and class injection by
 * privileged actions. Each test uses its own origin, since the manager keeps loaders in a static
 * table and a second start under a known origin gives null.
 */
package com.melsaro.javashared.agentloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.javashared.AgentJars;
import com.melsaro.javashared.infra.Logger;
import com.melsaro.javashared.testagent.BootInjected;
import com.melsaro.javashared.testagent.TestAction;
import com.melsaro.javashared.testagent.TestAgent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentBootstrapTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String agentJar() throws Exception
    {
        // Agent-Init names TestAgent, the class startAgent builds; TestAction goes into the jar
        // too, so the agent loader can define the actions used below.
        return AgentJars.write(tmp.newFile("agent.jar"), new String[] { "Agent-Init", TestAgent.class.getName() },
            TestAgent.class, TestAction.class).getPath();
    }

    @Test
    public void startsTheAgentInItsOwnLoaderOncePerOrigin() throws Exception
    {
        String jar = agentJar();
        Object agent = AgentBootstrap.startAgent("origin", jar, this);

        assertEquals(TestAgent.class.getName(), agent.getClass().getName());
        ClassLoader loader = agent.getClass().getClassLoader();
        // On Java 2 or later the manager picks the Java2 loader by name.
        assertTrue(loader instanceof AgentClassLoaderJava2);
        assertSame(loader, AgentClassLoadersManager.getAgentCL("origin"));
        // The agent's constructor started another agent, which a nested call refuses.
        assertNull(agent.getClass().getField("nested").get(agent));
        // A second start under the same origin yields null instead of a new agent.
        assertNull(AgentBootstrap.startAgent("origin", jar, this));
    }

    @Test
    public void aJarWithoutAgentInitStartsNothing() throws Exception
    {
        File jar = AgentJars.write(tmp.newFile("plain.jar"), new String[0], TestAgent.class);
        StringWriter log = new StringWriter();
        Logger.getLogger().setDebugWriter(new PrintWriter(log, true));

        assertNull(AgentBootstrap.startAgent("plain", jar.getPath(), this));
        // The failure shows up only through the logger, which is why the debug writer was swapped
        // for a StringWriter first.
        assertTrue(log.toString(), log.toString().contains("ERROR: Agent-Init not found in manifest of " + jar));
    }

    @Test
    public void privilegedActionsOfTheAgentInjectClasses() throws Exception
    {
        ClassLoader loader = AgentBootstrap.startAgent("injector", agentJar(), this).getClass().getClassLoader();
        String name = BootInjected.class.getName();
        byte[] bytes = AgentJars.classBytes(BootInjected.class);
        AgentClassLoader agentLoader = (AgentClassLoader) loader;

        for (int i = 0; i < 2; i++)
        {
            // A second injection of a defined name is ignored.
            agentLoader.doPrivileged(AgentJars.action(loader, name, bytes, false, null));
        }
        // After the injection the name resolves to the class the agent loader itself defined.
        assertSame(loader, loader.loadClass(name).getClassLoader());

        agentLoader.doPrivileged(AgentJars.action(loader, name, bytes, true, null));
        // A null loader asks the bootstrap loader, so finding the class here proves the injection
        // reached it.
        Class<?> booted = Class.forName(name, false, null);
        assertNotNull(booted);
        assertNull(booted.getClassLoader());

        try
        {
            // This TestAction comes from the test's own loader rather than the agent loader, so
            // doPrivileged must throw SecurityException.
            agentLoader.doPrivileged(new TestAction(name, bytes, true, null));
            fail("an action from a foreign loader ran");
        }
        catch (SecurityException expected)
        {
        }
    }
}
