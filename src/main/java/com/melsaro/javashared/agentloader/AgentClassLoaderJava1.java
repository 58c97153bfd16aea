/*
 * A class loader for one agent that hands almost all of its work to an
 * AgentClassLoaderJava1Helper. The helper cannot call the protected methods of ClassLoader itself,
 * so it calls them through the inner Proxy, which forwards to the private underscore methods here.
 * The delegate loader is either passed in or taken from the class of a client object. Only main
 * stands apart from this forwarding.
 */
package com.melsaro.javashared.agentloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A class loader for an agent under Java 1.
 *
 */
public class AgentClassLoaderJava1 extends ClassLoader implements AgentClassLoader
{
    /**
     * Set once in the constructor. Every public method other than main forwards to it, so the
     * loader cannot work without it.
     */
    private AgentClassLoaderJava1Helper helper = null;

    public AgentClassLoaderJava1(String agentId, String agentJarPath, ClassLoader delegateCl)
    throws IOException
    {
        // Proxy is an inner class, so each call from the helper reaches this loader; its
        // getClassLoader result is what the helper compares against in doPrivileged.
        helper = new AgentClassLoaderJava1Helper(
            new Proxy(), agentId, agentJarPath, delegateCl);
    }

    public AgentClassLoaderJava1(String agentId, String agentJarPath, Object client)
    throws IOException
    {
        this(agentId, agentJarPath, getObjectClassLoader(client));
    }

    /**
     * A null client gives a null delegate, so the helper later falls back to findSystemClass. A
     * client whose class came from the bootstrap loader also gives null.
     */
    private static ClassLoader getObjectClassLoader(Object client)
    {
        if (client == null) {
            return null;
        }
        return client.getClass().getClassLoader();
    }

    private class Proxy implements Java1ClassLoaderProxy
    {
        public Class defineClass(String name, byte[] bytes)
        {
            return _defineClass(name, bytes);
        }

        public Class findLoadedClass(String name)
        {
            return _findLoadedClass(name);
        }

        public Class findSystemClass(String name)
        throws ClassNotFoundException
        {
            return _findSystemClass(name);
        }

        public void resolveClass(Class resolvedClass)
        {
            _resolveClass(resolvedClass);
        }

        public ClassLoader getClassLoader()
        {
            return AgentClassLoaderJava1.this;
        }
    };

    public String getAgentId()
    {
        return helper.getAgentId();
    }

    public String getMainJarPath()
    {
        return helper.getMainJarPath();
    }

    public String getSharedJarsPath()
    {
        return helper.getSharedJarsPath();
    }

    public void doPrivileged(
        AgentClassLoaderPrivilegedAction action) throws Exception
    {
        helper.doPrivileged(action);
    }

    public URL getResource(String resourceName)
    {
        return helper.getResource(resourceName);
    }

    public InputStream getResourceAsStream(String resourceName)
    {
        return helper.getResourceAsStream(resourceName);
    }

    public byte[] getResourceContent(String resourceName)
    throws IOException
    {
        return helper.getResourceContent(resourceName);
    }

    /**
     * Locks this loader, while the helper's own loadClass also locks the helper, so the two locks
     * are always taken in that order.
     */
    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
        return helper.loadClass(name, resolve);
    }

    public String getManifestAttribute(String key)
    {
        return helper.getManifestAttribute(key);
    }

    public String toString()
    {
        return helper.toString();
    }

    /**
     * Defines the whole array from offset 0 with the loader's default protection domain.
     */
    private Class _defineClass(String name, byte[] bytes)
    {
        return defineClass(name, bytes, 0, bytes.length);
    }

    private Class _findLoadedClass(String name)
    {
        return findLoadedClass(name);
    }

    private Class _findSystemClass(String name)
    throws ClassNotFoundException
    {
        return findSystemClass(name);
    }

    private void _resolveClass(Class resolvedClass)
    {
        resolveClass(resolvedClass);
    }

    public static void main(String[] args)
    {
        System.out.println("HP UFT Java support: JavaShared_AgentClassLoaderJava1");
    }
}
