package com.melsaro.javashared.testagent;

import com.melsaro.javashared.agentloader.AgentBootstrap;
import com.melsaro.javashared.agentloader.AgentClassLoader;

/**
 * The Agent-Init class of the test agent; it starts another agent while it is being built.
 */
public class TestAgent
{
    public Object nested;

    public TestAgent()
    {
        String jar = ((AgentClassLoader) getClass().getClassLoader()).getMainJarPath();
        nested = AgentBootstrap.startAgent("nested", jar, this);
    }
}
