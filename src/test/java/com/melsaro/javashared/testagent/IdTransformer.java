package com.melsaro.javashared.testagent;

import com.melsaro.javashared.agentloader.AgentClassLoader;
import com.melsaro.javashared.transform.ClassTransformer;

/**
 * Appends the id of the agent whose loader defined it, so a chain's order shows in its result.
 */
public class IdTransformer implements ClassTransformer
{
    public byte[] transform(byte[] classBuffer)
    {
        byte[] id = ((AgentClassLoader) getClass().getClassLoader()).getAgentId().getBytes();
        byte[] result = new byte[classBuffer.length + id.length];
        System.arraycopy(classBuffer, 0, result, 0, classBuffer.length);
        System.arraycopy(id, 0, result, classBuffer.length, id.length);
        return result;
    }
}
