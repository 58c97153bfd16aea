package com.melsaro.javashared.agentloader;

/**
 * This interface allows an agent class loader to give extra privileges to 
 * a class it has loaded. It allows, for example, to 
 * inject a class in the bootstrap class loader.
 *  
 *
 */
public interface AgentClassLoaderPrivilegedAction
{
    /**
     * the privileged action to be executed
     */
    public void run(AgentClassLoaderPrivilegedAccess privilegedAccess)
        throws Exception;
}
