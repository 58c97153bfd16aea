package com.melsaro.javashared.agentloader;

import com.melsaro.javashared.infra.Environment;
import com.melsaro.javashared.infra.Logger;
import com.melsaro.javashared.infra.Native;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Entry point which creates an agent in its own agent class loader and
 * returns the agent instance.
 *
 */
public class AgentBootstrap
{
    /**
     * Manifest main attribute that names the class to instantiate as the agent.
     */
    private static final String AGENT_INIT_ENTRY_NAME = "Agent-Init";
    /**
     * Set only while one startAgent call runs, and cleared in finally, so a nested call made while
     * the agent is being built returns null instead of recursing.
     */
    private static boolean agentCreationInProgress = false;

    // return the object (the agent)
    public static Object startAgent(String origin, String jarFile, Object client)
    {
        // avoid infinite loop when creating an agent loaded in this 
        // class loader
        if (agentCreationInProgress) {
            // Callers must handle null here, because a nested call gives no agent.
            return null;
        }

        agentCreationInProgress = true;
        try
        {
            Logger.getLogger().println("startAgent called!");
            
            // Already running. Start don't do anything
            if (AgentClassLoadersManager.getAgentCL(origin) != null) {
                // Only one loader is allowed per origin. A second start for the same origin
                // returns null, not the running agent.
                return null;
            }

            // Set the tool's BIN folder of this origin in the path.
            Native.addToolBinFolderToPath(origin);

            // Create the agent class loader and start the agent
            ClassLoader loader = AgentClassLoadersManager.createAgentClassLoader(origin, jarFile, client);
            // The loader must implement AgentClassLoader. Otherwise the ClassCastException is
            // logged below and null is returned.
            String agentClassName = ((AgentClassLoader) loader).getManifestAttribute(AGENT_INIT_ENTRY_NAME);
            
            if (agentClassName == null)
            {
                Logger.getLogger().println("ERROR: " + AGENT_INIT_ENTRY_NAME + " not found in manifest of " + jarFile);
                return null;
            }
            
            Class agentClass = loader.loadClass(agentClassName);
            // The agent class needs a public no-argument constructor. Without one,
            // NoSuchMethodException is logged and null is returned.
            Constructor constructor = agentClass.getConstructor(new Class[0]);
            Object agent = constructor.newInstance(new Object[0]);

            return agent;
        }
        catch (InvocationTargetException e)
        {
            // Outside Java 2, the exception thrown by the constructor itself is logged. Under Java
            // 2, the wrapper is logged.
            if (!Environment.isJava2)
            {
                Logger.getLogger().printStackTrace(e.getTargetException());
            }
            else
            {
                Logger.getLogger().printStackTrace(e);
            }
        }
        catch (Exception e)
        {
            Logger.getLogger().printStackTrace(e);
        }
        finally
        {
               // Cleared on every exit, including early returns and failures, so later starts are
               // not blocked.
               agentCreationInProgress = false;
        }

        // Reached only after an exception has been logged.
        return null;
    }
}
