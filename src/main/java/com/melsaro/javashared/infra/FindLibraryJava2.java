package com.melsaro.javashared.infra;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.StringTokenizer;

public class FindLibraryJava2 implements Native.FindLibrary
{
    /**
     * Looks for the jar on the boot class path. Tokens are split on ';' only. Returns null when
     * the property is absent or nothing matches.
     */
    public File getJasmineFolderByClasspath()
    {
        String cpString = System.getProperties().getProperty("sun.boot.class.path");
        if (cpString != null)
        {
	        StringTokenizer tokenizer = new StringTokenizer(cpString, ";");
	        while (tokenizer.hasMoreTokens())
	        {
	            String file = tokenizer.nextToken();
	            File f = new File(file);
	            if (f.exists() && file.endsWith("jasmine.jar"))
	            {
	                return f;
	            }
	        }
        }
        return null;
    }
	
	public boolean loadLibrary(String libraryToLoad)
	{
		File f;

		CodeSource cs = FindLibraryJava2.class.getProtectionDomain().getCodeSource();
        // The code source is null for classes from the bootstrap loader, so the jar is then looked
        // up on the boot class path.
        if (cs == null)
        {
            f = getJasmineFolderByClasspath();
        }
        else
        {
            URL u = cs.getLocation();
            try
            {
                // The URL keeps a space or a non-ASCII character percent-encoded, so the path is
                // decoded through its URI.
                f = new File(u.toURI());
            }
            catch (URISyntaxException e)
            {
                // A location with a character that a URI does not allow, such as a raw space,
                // was never encoded, so its path is taken as it is.
                f = new File(u.getFile());
            }
        }
		if (f == null || !f.exists())
		{
			Logger.getLogger().println(f + " doesn't exist");
			return false;
		}

		// A 64-bit JVM loads from bin64, otherwise from bin.
		final String BIN_FOLDER_NAME = ((Environment.is64BitJVM) ? "bin64" : "bin");

		// The bin folder lies two levels above the jar
		String libraryPath = f.getParentFile().getParent() + File.separator + BIN_FOLDER_NAME;

		File libDir = new File(libraryPath);
		if (libDir.exists() && libDir.isDirectory())
		{
			File lib = new File(libDir, libraryToLoad);
			if (lib.exists())
			{
				System.load(lib.getAbsolutePath());
				return true;
			}

			Logger.getLogger().println(lib + " doesn't exist");
		}
		else
		{
			Logger.getLogger().println(libDir + " doesn't exist");
		}
		
		// Every miss returns false after logging the path that was not found.
		return false;
	}
}
