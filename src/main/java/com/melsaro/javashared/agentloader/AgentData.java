package com.melsaro.javashared.agentloader;

/**
 * Common base for classes which hold the agent initialization data.
 */
public interface AgentData
{
    /**
     * Gets the agent id.
     */
	public String getAgentId();

    /**
     * Gets the path of the main jar of this agent.
     */
	public String getMainJarPath();
	
    /**
     * Gets the path of the shared agent jars.
     */
	public String getSharedJarsPath();
}
