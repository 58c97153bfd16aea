/*
 * Loads the jvmhook native library when the class initializes, and offers a hand-made linker for
 * older VMs. The static block runs under Security.doPrivileged. On Java 2 it searches
 * java.library.path for jvmhook.dll and then falls back to FindLibraryJava2, loaded by name;
 * before 1.2 it uses System.loadLibrary. Any failure is logged and rethrown, so class
 * initialization fails. linkLibrary loads a library through native code, collects each class's
 * native methods with their Naming signature and mangled name, and passes these parallel arrays to
 * linkClassMethods.
 */
package com.melsaro.javashared.infra;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;
import java.util.Vector;

public class Native
{
	private static native long loadLibraryWin32(String libName);
	private static native void linkClassMethods(long libAddress, Class clazz, String[] methodNames, String[] signatures, String[] mangledMethodNames);
	static native String getDebugFileName();
	
	public static final String PROFILER_LIBRARY_NAME = "jvmhook";

	static
	{
		try
		{
			Security.doPrivileged(new Security.Action() 
			{
				public Object run()
				{
					try {
					if (Environment.isJava2)
					{						
					    String jvmhookDll = "jvmhook.dll";
						String librarySearchPath = System.getProperty("java.library.path");
						
						StringTokenizer tokenizer = new StringTokenizer(librarySearchPath, File.pathSeparator);
						
						// Directories are tried in search path order, and the first one holding
						// the file wins and ends the action.
						while (tokenizer.hasMoreTokens())
						{
							String p = tokenizer.nextToken();
							File libraryFile = new File(p, jvmhookDll);
							if (libraryFile.exists())
							{
								System.load(libraryFile.getAbsolutePath());
								return null;
							}
						}
						
						// Reached only when no search path directory holds the file;
						// FindLibraryJava2 then looks in a bin folder two levels above the code
						// source.
						if (!loadLibraryJava2(jvmhookDll))
						{
							Logger.getLogger().println("Cannot find jvmhook library in " + librarySearchPath);
							throw new RuntimeException("Cannot find jvmhook library in " + librarySearchPath);
						}
						return null;
					}
					else
					{
						System.loadLibrary(Native.PROFILER_LIBRARY_NAME);
						return null;
					}
					} catch (Exception e) { Logger.getLogger().printStackTrace(e); throw new RuntimeException("Unexpected exception occurred. "); }
				}
			}
			);
		}
		catch (Exception e)
		{
			Logger.getLogger().printStackTrace(e);
			throw new RuntimeException("Unexpected security exception occurred. ");
		}
	}

	/**
	 * Has no body; calling it forces the static block to run, so the library is loaded before any
	 * native method here is used.
	 */
	public static void initialize() {};

	public interface FindLibrary
	{
        /**
         * Loads the native library in java 2.
         * @param libraryToLoad - the name of the library file to load
         * @return true if library found and loaded
         */
        public boolean loadLibrary(String libraryToLoad);
	}

	/**
	 * Loads the native library in java 2.
	 * 
	 * @param libraryToLoad - the name of the library file to load
	 * @return true if library found and loaded
	 */
	private static boolean loadLibraryJava2(String libraryToLoad)
	{
		final String LIBRARY_CLASS = "com.melsaro.javashared.infra.FindLibraryJava2";
		try
		{
			// The class is loaded by name at run time, so it is touched only on the Java 2 path; a
			// failure to load or instantiate it is logged and counts as not found.
			Object o = Class.forName(LIBRARY_CLASS).newInstance();
			if (o instanceof FindLibrary)
			{
				return ((FindLibrary)o).loadLibrary(libraryToLoad);
			}
		}
		catch (Exception e)
		{
			Logger.getLogger().printStackTrace(e);
		}
		return false;
	}	

    public static void loadLibraryJava1(String libName, Class[] classes)
    throws UnsatisfiedLinkError
    {
		// With a security manager installed, checkLink may throw SecurityException before anything
		// is loaded.
		if (System.getSecurityManager() != null)
		{
			System.getSecurityManager().checkLink(libName);
		}
		linkLibrary(libName, classes);
    }
    
	private static void linkLibrary(String libName, Class[] classes)
	{
		long libAddress = loadLibraryWin32(libName);
		// A zero address from the native loader means the library could not be loaded.
		if (libAddress == 0)
		{
			throw new UnsatisfiedLinkError("Failed to load library " + libName);
		}
		
		for (int i = 0; i < classes.length; i++)
		{
			Class clazz = classes[i];

			Logger.getLogger().println("Linking " + clazz + " to library " + libName);
			
			Vector methodNames   = new Vector();
			Vector signatures    = new Vector();
			Vector mangledNames = new Vector();
			
			Method[] methods = clazz.getDeclaredMethods();
			
			for (int j = 0; j < methods.length; j++)
			{
				Method method = methods[j];
				// Only native methods are collected, and all three vectors grow together, so index
				// i in each array refers to the same method.
				if (Modifier.isNative(method.getModifiers()))
				{
					String methodName = method.getName();
					methodNames.addElement(methodName);
					
					String signature  = Naming.getSignature(method);
					signatures.addElement(signature);
					
					String mangledName = Naming.mangleName(method);
					mangledNames.addElement(mangledName);
					
					Logger.getLogger().println("Adding method " + methodName + " with signature " + signature + " mangled name " + mangledName );
				}												
			}

			// Classes with no native methods are skipped rather than passed down with empty
			// arrays.
			if (methodNames.size() == 0) // no native methods found in this class...
			{
				continue;
			}
			
			String[] methodNamesArray   = new String[methodNames.size()];
			methodNames.copyInto(methodNamesArray);
			
			String[] signaturesArray  = new String[signatures.size()];
			signatures.copyInto(signaturesArray);	
			
			String[] mangledNamesArray = new String[mangledNames.size()];
			mangledNames.copyInto(mangledNamesArray);	
			
			linkClassMethods(libAddress, clazz, methodNamesArray, signaturesArray, mangledNamesArray);
		}		
	}
	
    public static native void addToolBinFolderToPath(String toolMainFolder);
}
