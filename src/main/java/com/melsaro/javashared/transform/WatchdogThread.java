/*
 * Ends the whole process after thirty seconds unless interrupted first; as a daemon it alone does
 * not keep the JVM running.
 */
package com.melsaro.javashared.transform;

import com.melsaro.javashared.infra.Logger;

public class WatchdogThread extends Thread
{
	private static final int INACTIVITY_PERIOD = 30 * 1000; // 30 seconds.

	public WatchdogThread()
	{
		super("Watchdog thread");
		setDaemon(true);
	}

	public void run()
	{
		try
		{
			Logger.getLogger().println("Watchdog started");
			Thread.sleep(INACTIVITY_PERIOD);
			Logger.getLogger().println("Watchdog slept - ending Transformer.");
			System.exit(0);
		}
		catch(InterruptedException ie)
		{
			// Interruption cancels the exit and lets the thread finish.
			Logger.getLogger().println("Watchdog interrupted");
		}
	}
}
