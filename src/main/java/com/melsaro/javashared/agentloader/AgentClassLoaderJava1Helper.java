package com.melsaro.javashared.agentloader;

import com.melsaro.javashared.infra.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class for AgentClassLoaderJava1
 * 
 */
public class AgentClassLoaderJava1Helper
{
    protected AgentClassPath classPath;
    protected String agentId;
    protected ClassLoader delegateCl;
    private Java1ClassLoaderProxy proxy;
    /**
     * One instance is handed to every action that passes the loader check.
     */
    private PrivilegedAccess privAccess = new PrivilegedAccess();

    /**
     * Filled on the first manifest read and reused. After an IOException it is cleared, so a later
     * call reads the manifest again instead of getting a partly filled table.
     */
    private Hashtable manAttrs = null;
    private static final String MANIFEST_FILE_PATH = "META-INF/MANIFEST.MF";

    public AgentClassLoaderJava1Helper(Java1ClassLoaderProxy proxy,
        String agentId, String agentJarPath, ClassLoader delegateCl)
        throws IOException
    {
        this.proxy = proxy;
        this.agentId = agentId;
        this.delegateCl = delegateCl;
        classPath = new AgentClassPath(agentJarPath, toShortString());

        Logger.getLogger().println("new AgentClassLoader created for agent " +
            agentId + " jar in " + agentJarPath + 
            " delegate is " + delegateCl);
    }

    public String getAgentId()
    {
        return agentId;
    }

    public String getMainJarPath()
    {
        return classPath.getMainPath();
    }

    public String getSharedJarsPath()
    {
        // Uses Windows separators. For example, main jar C:\a\b\agent.jar gives
        // C:\a\b\..\..\java_shared\classes.
        return new File(getMainJarPath()).getParent() + "\\..\\..\\java_shared\\classes";
    }

    public void doPrivileged(
        AgentClassLoaderPrivilegedAction action) throws Exception
    {
        ClassLoader classLoader = action.getClass().getClassLoader();
        // A null loader (bootstrap) or this agent's loader passes. Any other loader gets a
        // SecurityException.
        if ((classLoader != null) && (classLoader != proxy.getClassLoader())) {
            throw new SecurityException(
                "Only classes loaded by the class loader are authorized for this action");
        }
        
        action.run(privAccess);
    }

    private void appendPath(String target)
        throws IOException
    {
        classPath.appendPath(target);
    }

    private void prependPath(String target)
        throws IOException
    {
        classPath.prependPath(target);
    }

    public URL getResource(String resourceName)
    {
        // Only the delegate is asked. Unlike getResourceAsStream, the agent class path is not
        // searched for URLs.
        if(delegateCl != null)
        {
            return delegateCl.getResource(resourceName);
        }
        return null;
    }

    public InputStream getResourceAsStream(String resourceName)
    {
        try
        {
            // The agent class path is tried first. An IOException is logged and treated as not
            // found.
            InputStream is = classPath.getStream(resourceName);
            if(is != null)
            {
                return is;
            }
        }
        catch (IOException e)
        {
            Logger.getLogger().printStackTrace(e);
        }

        // The resource was not found in the class path. Try in the delegate
        // if there is one.
        if(delegateCl != null)
        {
            InputStream is = delegateCl.getResourceAsStream(resourceName);
            if(is != null)
            {
                return is;
            }
        }

        return null;
    }

    public byte[] getResourceContent(String resourceName)
    throws IOException
    {
        return classPath.findFile(resourceName);
    }

    private void loadClass(String className, byte[] classData)
    {
        // Injecting a name that is already defined is a no-op, so defineClass is never called
        // twice for it.
        Class loadedClass = proxy.findLoadedClass(className);
        if (loadedClass != null)
        {
            return;
        }

        proxy.defineClass(className, classData);
    }

    protected synchronized Class loadClass(String className, boolean resolve)
    throws ClassNotFoundException
    {
        Class loadedClass;

        // First look if the class was already loaded before
        loadedClass = proxy.findLoadedClass(className);

        if(loadedClass == null)
        {
            // Class is not in the Java 1 repository of loaded classes.
            // Try to find it in the agent class path.
            loadedClass = loadClassFromClassPath(className);

            if(loadedClass == null)
            {
                // Class not found in the class path. Delegate it if a delegate is
                // configured.
                try
                {
                    loadedClass = loadClassByDelegate(className);
                }
                catch(ClassNotFoundException e)
                {
                    Logger.getLogger().println(toShortString() + "class " + className + " not found");
                    throw e;
                }

            }
        }

        if(resolve)
        {
            proxy.resolveClass(loadedClass);
        }

        return loadedClass;
    }

    // May throw ClassNotFoundException
    protected Class loadClassByDelegate(String className)
    throws ClassNotFoundException
    {
        Class loadedClass;

        if(delegateCl != null)
        {
            // The delegate's ClassNotFoundException propagates to loadClass, which logs it and
            // rethrows.
            loadedClass = delegateCl.loadClass(className);
            if (Logger.getLogger().isEnabled())
            {
                Logger.getLogger().println(
                    toShortString() + "class " + className + " loaded by delegate " + delegateCl);
            }
        }
        else
        {
            loadedClass = proxy.findSystemClass(className);

            if (Logger.getLogger().isEnabled())
            {
                Logger.getLogger().println(
                    toShortString() + "class " + className + " loaded by system class loader");
            }
        }

        return loadedClass;
    }

    // The class is supposed not to be already loaded in this class loader.
    // If it is, defineClass will throw an exception
    protected Class loadClassFromClassPath(String className)
    {
        byte[] classData = null;

        try
        {
            if (Logger.getLogger().isEnabled())
            {
                Logger.getLogger().println(toShortString() + "looking for class " + className);
            }

            // An IOException is logged, and the class is treated as absent.
            classData = classPath.findClass(className);
        }
        catch (IOException e)
        {
            Logger.getLogger().printStackTrace(e);
        }

        if(classData == null)
        {
            // Class was not found in class path
            return null;
        }
        
        // loadClass has already checked findLoadedClass, so this name is not yet defined here.
        return proxy.defineClass(className, classData);
    }

    public String getManifestAttribute(String key)
    {
        Hashtable attrs = getManifestAttributes();
        if(attrs == null)
        {
            return null;
        }

        return (String) attrs.get(key);
    }

    protected Hashtable getManifestAttributes()
    {
        if(manAttrs != null)
        {
            return manAttrs;
        }

        try
        {
            manAttrs = new Hashtable(15);

            ClassPathEntry.LengthInputStream entryStream =
                classPath.getMainEntry().getStream(MANIFEST_FILE_PATH);

            String sLine;
            // An entry is added once the next line shows that it does not go on. The empty start
            // has no colon, so it adds nothing.
            String entry = "";
            // Reads with the platform default charset.
            BufferedReader manIn = new BufferedReader(new InputStreamReader(entryStream));
            try
            {
                while ((sLine = manIn.readLine()) != null)
                {
                    // The jar tool wraps lines at 72 bytes, and a line that starts with a space goes
                    // on with the line before it.
                    if (sLine.startsWith(" "))
                    {
                        entry += sLine.substring(1);
                    }
                    else
                    {
                        addManifestEntry(manAttrs, entry);
                        entry = sLine;
                    }
                }
                addManifestEntry(manAttrs, entry);
            }
            finally
            {
                manIn.close();
            }

            if (Logger.getLogger().isEnabled())
            {
                Logger.getLogger().println(toShortString() 
                    + "Manifest of " + classPath.getMainPath() + ":");
                for (Enumeration e = manAttrs.keys(); e.hasMoreElements();)
                {
                    String key = (String) e.nextElement();
                    Logger.getLogger().println(toShortString() 
                        + "  " + key + " = " + manAttrs.get(key));
                }
            }

            return manAttrs;
        }
        catch (IOException e)
        {
            Logger.getLogger().printStackTrace(e);
            manAttrs = null;
            return null;
        }
    }

    private void addManifestEntry(Hashtable attrs, String line)
    {
        // Splits at the first colon. "Main-Class: a.B" gives key "Main-Class" and value "a.B".
        // Lines without a colon are dropped.
        int separatorIx = line.indexOf(':');
        if (separatorIx == -1)
        {
            return;
        }

        // "Key:" with nothing after it is skipped, but "Key: " stores an empty value.
        if (line.length() == separatorIx + 1)
        {
            return;
        }

        String key = line.substring(0, separatorIx).trim();
        String value = line.substring(separatorIx + 1).trim();

        // Lines from every manifest section go into the same table, and a later duplicate key
        // overwrites an earlier one.
        attrs.put(key, value);
    }

    public String toShortString()
    {
        return "ACL(" + getAgentId() + ") ";
    }

    public String toString()
    {
        return toShortString() + " class path " + classPath + " delegate is "
            + delegateCl;
    }

    private class PrivilegedAccess implements AgentClassLoaderPrivilegedAccess
    {
        public void injectClass(String className, byte[] classData)
        {
            loadClass(className, classData);
        }

        public void injectClassIntoBootStrap(String className, byte[] classData)
        {
            Injector.injectClass(className, classData);
        }

        public void appendPath(String target)
        throws IOException
        {
            AgentClassLoaderJava1Helper.this.appendPath(target);
        }

        public void prependPath(String target)
        throws IOException
        {
            AgentClassLoaderJava1Helper.this.prependPath(target);
        }
    }
}
