/*
 * Checks the single global Interoperability slot. The default instance answers false, and
 * registration makes an instance current. A second registration throws RuntimeException while one
 * is held, and detaching restores the default.
 */
package com.melsaro.javashared.infra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class InteroperabilityTest
{
    private static Interoperability instance()
    {
        return new Interoperability()
        {
            public boolean shouldIgnoreJavaRecording(Object o)
            {
                return true;
            }
        };
    }

    @Test
    public void holdsOneRegisteredInstanceAtATime()
    {
        // Before any registration the default does not ignore Java recording, unlike the instances
        // built here, which return true.
        assertFalse(Interoperability.getInstance().shouldIgnoreJavaRecording(this));
        Interoperability first = instance();
        Interoperability.registerInstance(first);
        assertSame(first, Interoperability.getInstance());
        try
        {
            Interoperability.registerInstance(instance());
            fail("a second instance was registered");
        }
        catch (RuntimeException expected)
        {
        }
        Interoperability.detachInstance();
        assertFalse(Interoperability.getInstance().shouldIgnoreJavaRecording(this));
        // Registering again after a detach works, and the final detach leaves the static slot
        // empty for other tests.
        Interoperability.registerInstance(first);
        Interoperability.detachInstance();
    }
}
