/*
 * Shows that the static registry keeps one hook per class and method name: a second registration
 * replaces the first, and a method never registered gives null.
 */
package com.melsaro.javashared.agentloader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HookRegistryTest
{
    @Test
    public void keepsOneHookPerClassAndMethod()
    {
        AgentHook first = new AgentHook() {};
        AgentHook second = new AgentHook() {};
        HookRegistry.registerHook("a.B", "run", first);
        assertSame(first, HookRegistry.getHook("a.B", "run"));
        assertNull(HookRegistry.getHook("a.B", "stop"));
        HookRegistry.registerHook("a.B", "run", second);
        assertSame(second, HookRegistry.getHook("a.B", "run"));
    }
}
