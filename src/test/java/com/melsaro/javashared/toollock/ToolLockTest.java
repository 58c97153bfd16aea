/*
 * Walks the static tool lock through its states: the holder may lock again and another tool is
 * refused. Only the holder's unlock made outside a callback frees the lock, even after two locks.
 */
package com.melsaro.javashared.toollock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolLockTest
{
    @Test
    public void theFirstToolHoldsTheLockUntilItUnlocksOutsideACallback()
    {
        assertTrue(ToolLock.lockForIncomingCalls(ToolLock.WR));
        assertTrue(ToolLock.lockForIncomingCalls(ToolLock.WR));
        assertFalse(ToolLock.lockForIncomingCalls(ToolLock.QT));

        ToolLock.unlockIncomingCalls(ToolLock.QT, false);
        // QT's unlock does nothing since it never held the lock, and WR's unlock with true, made
        // in a callback, keeps the lock held.
        ToolLock.unlockIncomingCalls(ToolLock.WR, true);
        assertFalse(ToolLock.lockForIncomingCalls(ToolLock.QT));

        ToolLock.unlockIncomingCalls(ToolLock.WR, false);
        assertTrue(ToolLock.lockForIncomingCalls(ToolLock.QT));
        ToolLock.unlockIncomingCalls(ToolLock.QT, false);
    }
}
