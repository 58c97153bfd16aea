/*
 * Keeps an ordered list of ClassPathEntry objects, each a directory or a jar, and searches them
 * front to back for class or resource bytes, returning the first hit. The path given to the
 * constructor is the main entry. prependPath shifts it right and bumps mainPathIndex so
 * getMainEntry still finds it, while appendPath leaves the index alone. findFile, findClass and
 * getStream all walk the same order, so an earlier entry shadows a later one holding the same
 * name.
 */
package com.melsaro.javashared.agentloader;

import com.melsaro.javashared.infra.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a paths list from which agent classes are loaded. A path can either be a 
 * directory or a jar file.
 */
public class AgentClassPath
{
    /**
     * Written directly before the load type in each log line, with no separator added between
     * them.
     */
    private String logPrefix;

    //A vector containing all the paths for this classpath.
    private Vector paths = new Vector();
    
    //The index of the main path within the paths vector.
    private int mainPathIndex;

    /**
     * A path naming an existing file is opened as a zip here, so a file that is not a valid
     * archive fails with IOException, while a missing path is taken as a directory.
     */
    public AgentClassPath(String path, String logPrefix) throws IOException
    {
        this.logPrefix = logPrefix;
        //adding self
        paths.addElement(new ClassPathEntry(path));
        // main path is me
        mainPathIndex = 0;
    }
    
    public Enumeration getPaths()
    {
        return paths.elements();    
    }
    
    public void prependPath(String path) throws IOException
    {
        paths.insertElementAt(new ClassPathEntry(path), 0);
        // Inserting at 0 shifts every entry one place right, so the index follows the main entry;
        // after two prepends it is 2.
        mainPathIndex++;
    }

    public void appendPath(String path) throws IOException
    {
        paths.addElement(new ClassPathEntry(path));
    }
    
    public String getMainPath()
    {
        return getMainEntry().getPath();
    }
    
    public ClassPathEntry getMainEntry()
    {
        return (ClassPathEntry) paths.elementAt(mainPathIndex);
    }

    public int getSize()
    {
    	return paths.size();    
    }
    
    public byte[] findFile(String fileToLoad) throws IOException
    {
        return findFileOrClass(fileToLoad, false);
    }
    
    public byte[] findClass(String classToLoadByCanonicalName) throws IOException
    {
        return findFileOrClass(classToLoadByCanonicalName, true);
    }

    private byte[] findFileOrClass(String nameToLoad, boolean isClass) throws IOException
    {
        byte[] bytes = null;
        Enumeration paths = getPaths();
        // Stops at the first entry whose read returns non-null, so list order decides which copy
        // wins; null comes back when no entry has the name.
        while (paths.hasMoreElements() && bytes == null)
        {
            ClassPathEntry cpe = (ClassPathEntry) paths.nextElement();
            bytes = (isClass) ? cpe.readClass(nameToLoad) : cpe.readFile(nameToLoad);
            if (bytes != null && Logger.getLogger().isEnabled())
            {
                String loadType = ((isClass) ? "class" : "file");
                Logger.getLogger().println(this.logPrefix + loadType +" " + nameToLoad + " loaded from " + cpe);
            }
        }
        return bytes;
    }
    
    public InputStream getStream(String fileToLoad) throws IOException
    {
        ClassPathEntry.LengthInputStream is = null;
        Enumeration paths = getPaths();
        // Returns the open stream from the first entry holding the file, or null; the caller must
        // close it.
        while (paths.hasMoreElements() && is == null)
        {
            ClassPathEntry cpe = (ClassPathEntry) paths.nextElement();            
            is = cpe.getStream(fileToLoad);
        }
        return is;
    }
        
    /** 
     * Lists the paths separated by ';', marking the main path with "(main)".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Enumeration e = getPaths();
        String mainPath = getMainPath();
        while (e.hasMoreElements())
        {
            String nextCPName = ((ClassPathEntry)e.nextElement()).getPath();
            sb.append(nextCPName);
            // Matching is by path string, so with paths "x.jar" then main "lib" the result is
            // "x.jar;lib(main)".
            if (nextCPName.equals(mainPath))
            {
                sb.append("(main)");
            }
            if (e.hasMoreElements())
            {
                sb.append(";");
            }
        }
        return sb.toString();
    }
}
