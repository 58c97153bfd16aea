package com.melsaro.javashared.agentloader;

/**
 * This is a marker interface that designates that an interface implementing it can be used as
 * a hook.
 */
public interface AgentHook {
        
}
