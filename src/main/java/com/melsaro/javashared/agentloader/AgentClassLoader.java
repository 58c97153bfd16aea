package com.melsaro.javashared.agentloader;

import java.io.IOException;

/**
 * interface of a class loader which loads classes for a specific agent
 * A class loader is created for each agent running under JavaShared. 
 *
 */
public interface AgentClassLoader extends AgentData
{
    /**
     * Return an attribute from the main jar manifest
     */
    public String getManifestAttribute(String key);

    /**
     * Return the content of a resource from any JAR in the class path
     */
    public byte[] getResourceContent(String resourceName) throws IOException;

    /**
     * Implementations refuse actions whose class came from a loader other than this one. Actions
     * from the bootstrap loader (null) are accepted.
     */
    public void doPrivileged(
        AgentClassLoaderPrivilegedAction action) throws Exception; 
}
