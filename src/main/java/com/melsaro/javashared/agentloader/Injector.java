/*
 * Passes a class's bytes to a native method under its slash-form name, so "a.b.C" becomes "a/b/C";
 * the static block loads Native first.
 */
package com.melsaro.javashared.agentloader;

import com.melsaro.javashared.infra.Native;

class Injector
{
	static
	{
		Native.initialize();
	}
    
    public static void injectClass(String name, byte code[])
    {
        injectClassIntoBootStrap(name.replace('.', '/'), code);
    }
    
    private static native void injectClassIntoBootStrap(String name, byte code[]);
}
