/*
 * Record of one agent: its id, jar path and loaded transformer.
 */
package com.melsaro.javashared.transform;

public class AgentData
{
	public String jarName;
	public String id;
	public ClassTransformer transformer;
}
