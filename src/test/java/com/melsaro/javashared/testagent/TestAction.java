/*
 * Privileged action for the agent loader tests. run takes the access object that doPrivileged
 * passes in and does one of three things, chosen by its fields.
 */
package com.melsaro.javashared.testagent;

import com.melsaro.javashared.agentloader.AgentClassLoaderPrivilegedAccess;
import com.melsaro.javashared.agentloader.AgentClassLoaderPrivilegedAction;

/**
 * Injects a class into the agent loader or the bootstrap loader, or appends a path.
 */
public class TestAction implements AgentClassLoaderPrivilegedAction
{
    private String name;
    private byte[] bytes;
    private boolean intoBootStrap;
    private String path;

    public TestAction(String name, byte[] bytes, boolean intoBootStrap, String path)
    {
        this.name = name;
        this.bytes = bytes;
        this.intoBootStrap = intoBootStrap;
        this.path = path;
    }

    public void run(AgentClassLoaderPrivilegedAccess access) throws Exception
    {
        // A path takes precedence over injection, so path-only actions may leave name and bytes
        // null; otherwise intoBootStrap picks the bootstrap loader or the agent loader.
        if (path != null)
        {
            access.appendPath(path);
        }
        else if (intoBootStrap)
        {
            access.injectClassIntoBootStrap(name, bytes);
        }
        else
        {
            access.injectClass(name, bytes);
        }
    }
}
