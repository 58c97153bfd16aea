package com.melsaro.javashared.agentloader;

import java.io.IOException;

/**
 * interface which exposes special privileged operation to manipulate 
 * an AgentClassLoader class path.
 * 
 * 
 */
public interface AgentClassLoaderPrivilegedAccess
{
    /**
     * Defines the bytes in the agent loader under the given name. Both implementations ignore
     * names already defined there.
     */
    public void injectClass(String className, byte[] classData); 
    /**
     * Passes the bytes to Injector instead of defining them in this loader.
     */
    public void injectClassIntoBootStrap(String className, byte[] classData);

    // Append the specified jar or directory at the end of the class path
    public void appendPath(String path) throws IOException;

    // Prepend the specified jar or directory at the beginning of the class path
    public void prependPath(String path) throws IOException;
}
