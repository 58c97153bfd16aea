/*
 * Wraps one class path location. A path naming an existing file is opened once as a zip archive
 * and kept open, and anything else is searched as a directory. getStream picks the lookup by
 * whether jarFile is set and returns a LengthInputStream carrying the entry or file size, or null
 * when the name is absent. readFile drains that stream through getBytesFromStream and closes it,
 * and readClass maps a dotted class name onto a .class path first. The static helpers build a
 * throwaway entry for a single read.
 */
package com.melsaro.javashared.agentloader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassPathEntry
{
    private String path;
    private File pathFile;
    private ZipFile jarFile;
    
    public ClassPathEntry(String path) throws IOException
    {
        this.path = path;
        this.pathFile = new File(path);
        // isFile is also false for a missing path, so a nonexistent path becomes a directory entry
        // whose lookups all return null.
        if (getPathFile().isFile())
        {
            jarFile = new ZipFile(getPathFile());
        }
    }
    
    public String getPath()
    {
        return path;
    }
    
    public File getPathFile()
    {
        return pathFile;
    }
    
    public ZipFile getJarFile()
    {
        return jarFile;
    }
    
    public byte[] readFile(String fileToLoad) throws IOException
    {
        LengthInputStream is = getStream(fileToLoad);
        if (is == null)
        {
            return null;
        }
        try
        {
            // readAll reads exactly the recorded length; the finally closes the stream even when
            // that read throws.
            return is.readAll();
        }
        finally
        {
            is.close();
        }
    }
    
    public byte[] readClass(String classToLoadByCanonicalName) throws IOException
    {
        if (classToLoadByCanonicalName == null)
        {
            throw new IllegalArgumentException("readClass got null class name");
        }
        // Names use '/' for both jars and directories, so "a.b.C" is looked up as "a/b/C.class".
        return readFile(classToLoadByCanonicalName.replace('.','/')+".class");
    }
    
    public LengthInputStream getStream(String fileToLoad) throws IOException
    {   
        LengthInputStream is;
        if (jarFile == null)
        {
            is = getStreamInDir(pathFile, fileToLoad);
        }
        else
        {
            is = getStreamInJar(jarFile, fileToLoad);
        }
        
        return is;
    }
    
    /**
     * Builds a new entry on every call, so a jar path is reopened each time, and closed again.
     */
    public static byte[] readFileInPath(String path, String fileToLoad) throws IOException
    {
        ClassPathEntry cp = new ClassPathEntry(path);
        try
        {
            return cp.readFile(fileToLoad);
        }
        finally
        {
            if (cp.getJarFile() != null)
            {
                cp.getJarFile().close();
            }
        }
    }
        
    public static byte[] readClassInPath(String path, String classToLoadByCanonicalName) throws IOException
    {
        ClassPathEntry cp = new ClassPathEntry(path);
        try
        {
            return cp.readClass(classToLoadByCanonicalName);
        }
        finally
        {
            if (cp.getJarFile() != null)
            {
                cp.getJarFile().close();
            }
        }
    }
    
    /**
     * Loops because one read may return fewer bytes than asked; a len of 0 returns an empty array
     * at once, and a stream that ends early throws EOFException rather than returning a partly
     * filled array.
     */
    public static byte[] getBytesFromStream(InputStream is, int len) throws IOException
    {
        byte[] bytes = new byte[len];
        int readSoFar = 0;
        while ((len - readSoFar) > 0)
        {
            int currRead = is.read(bytes, readSoFar, len - readSoFar);
            if (currRead < 0)
            {
                throw new EOFException();
            }
            readSoFar += currRead;
        }
        return bytes;
    }
    
    private static LengthInputStream getStreamInDir(File cp, String fileToLoad) throws IOException
    {
        // Names arrive with '/' as in jar entries, so they are turned into the platform separator
        // before resolving against the directory.
        fileToLoad = fileToLoad.replace('/', File.separatorChar);
        File file = new File(cp, fileToLoad);
        if (!(file.exists()))
        {
            return null;
        }
        FileInputStream fis = new FileInputStream(file);
        // The length comes from the file system when the file is opened.
        return new LengthInputStream(fis, file.length());
    }
    
    private static LengthInputStream getStreamInJar(ZipFile jf, String fileToLoad) throws IOException
    {
        ZipEntry entry = jf.getEntry(fileToLoad);
        if (entry == null)
        {
            return null;
        }
        InputStream is = jf.getInputStream(entry);
        // getSize is the uncompressed size recorded for the entry in the archive.
        return new LengthInputStream(is, entry.getSize());
    }
    
    public String toString()
    {
        if (jarFile != null)
        {
            return "jar file " + path;
        }
        return "directory " + path;        
    }
    public static class LengthInputStream extends FilterInputStream
    {
    	/**
    	 * Byte count expected from the stream; readAll reads exactly this many.
    	 */
    	long len;
    	
    	public LengthInputStream(InputStream in, long len)
    	{
    		super(in);
    		this.len = len;
    	}
    
    	public byte[] readAll() throws IOException
    	{
    		return getBytesFromStream(in, (int)len);
    	}
    
	    public long getLength()
	    {
	    	return len;
	    }
    }
}
