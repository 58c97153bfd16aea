/*
 * Maps class file bytes to the bytes to use instead; the manifest attribute names the implementing
 * class.
 */
package com.melsaro.javashared.transform;

public interface ClassTransformer 
{
	final String TRANSFORMER_CLASS_ATTR = "Main-Transformer-Class";
	
	public byte[] transform(byte[]  classbuffer);
}
