package com.melsaro.javashared.agentloader;

import com.melsaro.javashared.infra.Environment;

import java.util.Hashtable;

/**
 * Creates the agent class loaders and keeps one for each origin.
 */
public class AgentClassLoadersManager
{
    private static Hashtable loaders = new Hashtable();

    /**
     * Returns the loader made for the origin, or null when none was made.
     */
    public static ClassLoader getAgentCL(String origin)
    {
        return (ClassLoader) loaders.get(origin);
    }

    /**
     * The loader class is picked by name, the way Security picks its subclass, so the Java 2
     * loader is never touched on Java 1.
     */
    public static ClassLoader createAgentClassLoader(String origin, String jarFile, Object client)
    throws Exception
    {
        String className = AgentClassLoader.class.getName() + (Environment.isJava2 ? "Java2" : "Java1");
        Class[] paramTypes = new Class[] { String.class, String.class, Object.class };
        ClassLoader loader = (ClassLoader) Class.forName(className).getConstructor(paramTypes)
            .newInstance(new Object[] { origin, jarFile, client });
        loaders.put(origin, loader);
        return loader;
    }
}
