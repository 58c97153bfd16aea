/*
 * Keeps one process-wide table from class and method name pairs to AgentHook objects, keyed
 * "class-method", so registering the same pair again replaces the earlier hook and getHook returns
 * null for a pair never registered.
 */
package com.melsaro.javashared.agentloader;

import java.util.Hashtable;

public class HookRegistry
{
    private static Hashtable hooksMap = new Hashtable();

    public static void registerHook(String className, String methodName, AgentHook hook)
    {
        hooksMap.put(composeHookKey(className, methodName), hook);
    }
    
    public static AgentHook getHook(String className, String methodName)
    {
        return (AgentHook) hooksMap.get(composeHookKey(className, methodName));
    }
    
    private static String composeHookKey(String className, String methodName)
    {
        return className+"-"+methodName;
    }
}
