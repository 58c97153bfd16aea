package com.melsaro.javashared.infra;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The class handles logging.
 */
public class Logger
{
    private static Logger instance;
    private static final String LOG_PREFIX = "  [JAVA] ";

    private PrintWriter out;
    private boolean enabled;
    // True while out is the log file that the logger opened itself.
    private boolean ownsOut;

	/**
	 * Synchronized so that only one instance is created. The first call picks the log location
	 * from the native debug file name, falling back to a local folder if the native side throws.
	 */
	public synchronized static Logger getLogger()
	{
	    if (instance == null)
	    {
	        String logDir = null;
	        try 
	        {
		        Native.initialize();
		        logDir = Native.getDebugFileName();
		        if (logDir != null) 
		        {
		            System.err.println(logDir);
		        }
	        } 
	        catch (Throwable jnie)
	        {
	            // Used only when the native load or call failed. The folder is created if missing;
	            // a SecurityException disables file logging.
	            String directory = "C:/Temp";
	            File f = new File(directory);
	            boolean exists = false;
	            try
	            {
	                exists = f.exists();
	                if (!exists)
	                {
	                    exists = f.mkdir();
	                }
	            }
	            catch (SecurityException se)
	            {
	                exists = false;
	            }
	            
	            if (exists)
	            {
                    logDir = directory+"/";
	            }
	        }
	        
	        // A null or blank location gives a disabled logger whose output calls do nothing.
	        if (logDir != null && logDir.trim().length() > 0)
	        {
				// using time to create a log with unique name always even if the 
				// same log file is used over and over again.
				Date now = new Date();
				// logDir is used as a prefix, not a folder. For example "C:/Temp/" gives
				// "C:/Temp/_jasmine_java_<millis>.log".
				instance = new Logger(logDir+"_jasmine_java_"+now.getTime()+".log");
	        }
	        else
	        {
	            instance = new Logger(null);
	        }
	    }  
		return instance;
	}
	
	private Logger(String logFile)
	{
		enabled = ((logFile != null) && (logFile.trim().length() > 0));
		if (enabled)
		{
			try
			{
				// Opened in append mode with autoflush, so each line is written out at once.
				out = new PrintWriter(new FileWriter(logFile,true),true);		
				ownsOut = true;
			}
			catch (IOException e)
			{
				System.err.println("Couldn't open log file " + logFile + " ("  + e + ")");
				enabled = false;			
			}
		}
	}

	public void shutOff() {
	    enabled = false;
	}

    public void turnOn() {
        // Re-enables only if a writer exists, so println never reaches a null writer this way.
        if (out != null) {
            enabled = true;
        }
    }
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/*
	 * Using the input instead of log file if it is provided.
	 */
	public void setDebugWriter(PrintWriter out) {
	    // The logger's own log file is closed; a writer handed in is left to its owner.
	    if (ownsOut)
	    {
	        this.out.close();
	        ownsOut = false;
	    }
	    this.out = out;
        // Passing null disables logging.
        enabled = (this.out != null);
	}
	
	public void println(String s)
	{
		if (enabled) out.println(LOG_PREFIX + s);
	}
	public void printStackTrace(Throwable t)
	{
		if (enabled) t.printStackTrace(out);
	}
}
