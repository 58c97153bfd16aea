/*
 * Computes JVM facts once at class load: version 1.2 or later, a Microsoft vendor before 1.2, and
 * an os.arch containing "64", as in "amd64".
 */
package com.melsaro.javashared.infra;

public class Environment
{
	public static final boolean isJava2 = "1.2".compareTo(System.getProperty("java.version")) <= 0;
	public static boolean isMicrosoft;
	public static boolean is64BitJVM;
	
	static
	{
	    if (!isJava2)
	    {
			isMicrosoft = System.getProperty("java.vendor").equals("Microsoft Corp.");
	    }
	    else
	    {
	        isMicrosoft = false;
	    }		
		if (System.getProperty("os.arch").indexOf("64") >= 0) 
		{
			is64BitJVM = true;
		}
		else
		{
			is64BitJVM = false;
		}
	}
}
