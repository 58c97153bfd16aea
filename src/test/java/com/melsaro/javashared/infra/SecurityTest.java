/*
 * Runs one Security.Action and one Security.ActionExcp through Security.doPrivileged. The first's
 * result comes back, and the second's exception is thrown as the same object.
 */
package com.melsaro.javashared.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import org.junit.Test;

public class SecurityTest
{
    @Test
    public void runsTheActionAndHandsBackItsResultOrException()
    {
        assertEquals("done", Security.doPrivileged(new Security.Action()
        {
            public Object run()
            {
                return "done";
            }
        }));

        // Final so the anonymous action can throw this exact instance, which assertSame then
        // compares.
        final IOException failure = new IOException("failed");
        try
        {
            Security.doPrivileged(new Security.ActionExcp()
            {
                public Object run() throws Exception
                {
                    throw failure;
                }
            });
            fail("the exception was lost");
        }
        catch (Exception e)
        {
            // Under Java 2 too it arrives as thrown, not in doPrivileged's wrapper.
            assertSame(failure, e);
        }
    }
}
