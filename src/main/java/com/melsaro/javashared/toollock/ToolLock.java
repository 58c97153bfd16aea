package com.melsaro.javashared.toollock;

/**
 * This class is used in order to lock clients so in case of more than one client operating simultaneously,
 * only the one that first locked it should do call backs to it
 */
public class ToolLock
{
	public static final class ToolRef
	{
	    /**
	     * Package-private, so the constants below are the only tool references; they are compared
	     * by identity.
	     */
	    ToolRef() {}
	}
	
	public static final ToolRef NONE = new ToolRef();
	public static final ToolRef WR = new ToolRef();
	public static final ToolRef QT = new ToolRef();
	
	private static ToolRef lockingTool = NONE;

	/**
	 * try and lock the agent to the calling tool
	 * @param locker the tool requesting the lock
	 * @return true if the tool already was locked to the caller, or the tool was not locked at all
	 */
	public static synchronized boolean lockForIncomingCalls(ToolRef locker)
	{
		// Succeeds when the lock is free or already held by the same tool, so the holder may lock
		// again.
		if (lockingTool != NONE && lockingTool != locker)
		{
			return false;
		}
		else
		{
			lockingTool = locker;
			return true;
		}
	}
	
	/**
	 * unlock if locked to the given tool
	 * @param locker the tool releasing the lock
	 * @param inMiddleOfCallback if true the lock is kept
	 */
	public static synchronized void unlockIncomingCalls(ToolRef locker, boolean inMiddleOfCallback)
	{
		// A call from a tool that does not hold the lock never releases it.
		if (lockingTool == locker && !inMiddleOfCallback)
		{
			lockingTool = NONE;
		}
	}

}
