/*
 * A class loader for one agent that searches the agent's own AgentClassPath before its parent,
 * which is the delegate loader passed in or the loader of a client object. Every class it defines,
 * whether found on the class path or injected, gets a protection domain holding AllPermission.
 * Resource lookups build a fresh URLClassLoader over the current class path entries and fall back
 * to the parent. Code loaded by this loader, or by the bootstrap loader, may receive a
 * PrivilegedAccess object through doPrivileged and use it to inject classes or change the class
 * path.
 */
package com.melsaro.javashared.agentloader;

import com.melsaro.javashared.infra.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A class loader for an agent under Java 2.
 *
 */
public class AgentClassLoaderJava2 extends ClassLoader implements AgentClassLoader
{
    /**
     * Built once for all instances: a code source with no URL and no certificates, granted
     * AllPermission.
     */
    private static ProtectionDomain pdAll;
    static {
        CodeSource codeSource = new CodeSource((URL) null, (Certificate[]) null);
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        pdAll = new ProtectionDomain(codeSource, permissions);        
    }

    private PrivilegedAccess privAccess = new PrivilegedAccess();
    protected AgentClassPath classPath;
    protected String agentId = null;
    /**
     * Opened on the first manifest read by getMainJarFile and then kept open for later reads.
     */
    private JarFile jarFile = null;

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
            AgentClassLoaderJava2.this.appendPath(target);
        }

        public void prependPath(String target)
        throws IOException
        {
            AgentClassLoaderJava2.this.prependPath(target);
        }
    }

    public AgentClassLoaderJava2(String agentId, String agentJarPath, ClassLoader delegateCl)
        throws IOException
    {
        // The delegate becomes the parent; with a null delegate, super.loadClass falls back to the
        // bootstrap loader.
        super(delegateCl);
        this.agentId = agentId;

        // toShortString reads agentId, so agentId must be set before this line.
        classPath = new AgentClassPath(agentJarPath, toShortString());
        Logger.getLogger().println("new AgentClassLoader created for agent " +
            agentId + " jar in " + agentJarPath + " delegate is " + delegateCl);
    }

    public AgentClassLoaderJava2(String agentId, String agentJarPath, Object client)
    throws IOException
    {
        this(agentId, agentJarPath, getObjectClassLoader(client));
    }

    private void appendPath(String target)
        throws IOException
    {
        classPath.appendPath(target);
    }

    public void doPrivileged(
        AgentClassLoaderPrivilegedAction action) throws Exception
    {
        // An action class from another loader is refused before run is called; a null loader means
        // the bootstrap loader, which is allowed.
        ClassLoader classLoader = action.getClass().getClassLoader();
        if ((classLoader != null) && (classLoader != this)) {
            throw new SecurityException(
                "Only classes loaded by the class loader are authorized for this action");
        }
        
        action.run(privAccess);
    }

    /**
     * Whenever the URLClassLoader gives a non-null enumeration it is returned as is, even if
     * empty; super.findResources is reached only when the URLs could not be built or an
     * IOException occurred.
     */
    public Enumeration findResources(String name) throws IOException {
        Enumeration resources = null;
        URLClassLoader urlCl = getClassLoaderForClassPath();
        try {
            if (urlCl != null) {
                resources = urlCl.findResources(name);
                if (resources != null) {
                    return resources;
                }
            }
        } catch (IOException e) {
            Logger.getLogger().printStackTrace(e);
        }

        return super.findResources(name);
    }

    public String getAgentId()
    {
        return agentId;
    }

    /**
     * Keeps class path order: a directory is used as its file URL, and a file such as /a/b.jar
     * becomes jar:file:/a/b.jar!/. The array is sized by getSize, so getPaths must yield exactly
     * that many entries. Any malformed URL makes the whole method return null, and callers then
     * skip the class path.
     */
    private URLClassLoader getClassLoaderForClassPath()
    {
        URL[] urls = new URL[classPath.getSize()];
        URL url;
        Enumeration pathEntries = classPath.getPaths();
        ClassPathEntry cpe;
        File pathFile;
        for (int i=0; pathEntries.hasMoreElements(); i++) {
            cpe = (ClassPathEntry) pathEntries.nextElement();
            try {
                pathFile = cpe.getPathFile();
                url = pathFile.toURL();
                if (pathFile.isDirectory())                    
                    urls[i] = url;
                else
                    urls[i] = new URL("jar", "", url.toExternalForm() + "!/");
            } catch (MalformedURLException e) {
                Logger.getLogger().printStackTrace(e);
                return null;
            }
        }
        return new URLClassLoader(urls);
    }

    protected JarFile getMainJarFile() throws IOException {
        if (jarFile == null)
            jarFile = new JarFile(classPath.getMainPath());
        return jarFile;
    }

    public String getMainJarPath()
    {
        return classPath.getMainPath();
    }

    /**
     * Reads only the main attributes. A missing manifest, missing attributes or an IOException
     * each give null. Attributes.getValue matches the key without regard to case. When logging is
     * enabled, every main attribute is logged on each call.
     */
    public String getManifestAttribute(String key)
    {
        try {
            JarFile jf = getMainJarFile();
            Manifest manifest = jf.getManifest();
            if (manifest == null) {
                Logger.getLogger().println(
                    "ERROR: Manifest of " + classPath.getMainPath() + " not found");
                return null;
            }
    
            Attributes manAttrs = manifest.getMainAttributes();
            if (manAttrs == null) {
                Logger.getLogger().println(
                    "ERROR: Manifest of " + classPath.getMainPath() +
                    " does not contain any attributes");
                return null;
            }
    
            if (Logger.getLogger().isEnabled())
            {
                Logger.getLogger().println(toShortString() 
                    + "Manifest attributes of " + classPath.getMainPath() + ":");

                for (Map.Entry entry : manAttrs.entrySet()) {
                    Logger.getLogger().println(toShortString() 
                        + "  " + entry.getKey() + " = " + entry.getValue());
                }
            }
    
            return manAttrs.getValue(key);                                                   
        } catch (IOException e) {
            Logger.getLogger().printStackTrace(e);
            return null;
        }
    }

    private static ClassLoader getObjectClassLoader(Object client)
    {
        if (client == null) {
            return null;
        }
        return client.getClass().getClassLoader();
    }

    /**
     * Looks in this loader's class path first; only when nothing is found there does
     * super.getResource ask the parent.
     */
    public URL getResource(String resourceName)
    {
        URLClassLoader urlCl = getClassLoaderForClassPath();
        URL url;
        if (urlCl != null) {
            url = urlCl.findResource(resourceName);
            if (url != null) {
                return url;
            }
        }

        return super.getResource(resourceName);
    }

    public byte[] getResourceContent(String resourceName)
    throws IOException
    {
        return classPath.findFile(resourceName);
    }

    /**
     * Goes up two levels from the main jar's folder, so C:\x\agent\lib\a.jar gives
     * C:\x\agent\lib\..\..\java_shared\classes. The separators are backslashes, whatever the
     * platform.
     */
    public String getSharedJarsPath()
    {
        return new File(getMainJarPath()).getParent() + "\\..\\..\\java_shared\\classes";
    }

    /**
     * Child first: classes already defined here come first, then the agent class path, and only
     * then the parent through super.loadClass. A class that is found in both places is therefore
     * taken from the agent's jars.
     */
    protected synchronized Class loadClass(String className, boolean resolve)
    throws ClassNotFoundException
    {
        Class loadedClass;

        // First look if the class was already loaded before
        loadedClass = findLoadedClass(className);
        if(loadedClass == null)
        {
            // Class is not in the agent class loader repository of loaded
            // classes.
            // Try to find it in the agent class path.
            loadedClass = loadClassFromJar(className);

            if(loadedClass == null)
            {
                // Class not found in the class path. Delegate it if a delegate
                // is configured.
                try
                {
                    // resolve is false here because resolution happens once, below, for whichever
                    // branch found the class.
                    loadedClass = super.loadClass(className, false);

                    if (Logger.getLogger().isEnabled())
                    {
                        Logger.getLogger().println(
                            toShortString() + "class " +
                            className + " loaded by delegate " +
                            getParent());
                    }
                }
                catch(ClassNotFoundException e)
                {
                    Logger.getLogger().println(toShortString() +
                        "class " + className + " not found");
                    // The class is logged as not found before the exception is rethrown to the
                    // caller.
                    throw e;
                }

            }
        }

        if(resolve)
        {
            resolveClass(loadedClass);
        }

        return loadedClass;
    }

    /**
     * Used by injectClass: the bytes are ignored when the name is already loaded, and otherwise
     * defined with pdAll but not resolved.
     */
    private void loadClass(final String className, final byte[] classData) {
        Class c = findLoadedClass(className);
        if (c != null)
            return ;

        defineClass(className, classData, 0, classData.length, pdAll);
    }

    // The class is supposed not to be already loaded in this class loader.
    // If it is, defineClass will throw an exception
    protected Class loadClassFromJar(final String className)
    {
        Class defined = null;
        byte[] classData = null;

        if (Logger.getLogger().isEnabled())
        {
            Logger.getLogger().println(toShortString() + "looking for class " + className);
        }

        try {
            // The class path search runs inside AccessController.doPrivileged, so file access is
            // checked against this code's own permissions rather than those of every caller on the
            // stack. An IOException from findClass arrives wrapped in PrivilegedActionException.
            classData = (byte[]) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return classPath.findClass(className);
                }
            });

            // defineClass runs outside the privileged block and outside the catch, so a
            // LinkageError, for example from a duplicate definition, reaches the caller.
            if(classData != null)
            {
                // Class was found in class path
                defined = defineClass(className, classData, 0, classData.length, pdAll);
            }
        }
        catch (PrivilegedActionException ex)
        {
            // After a failed search defined stays null, and loadClass then tries the parent.
            Logger.getLogger().printStackTrace(ex);

        }

        return defined;
    }

    private void prependPath(String target)
        throws IOException
    {
        classPath.prependPath(target);
    }

    /**
     * Log prefix; agent id x gives "ACL(x) ".
     */
    public String toShortString()
    {
        return "ACL(" + getAgentId() + ") ";
    }

    public String toString()
    {
        return toShortString() + " class path " + classPath + " delegate is "
            + getParent();
    }

}
