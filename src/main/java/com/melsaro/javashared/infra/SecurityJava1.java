/*
 * Runs each action straight away on the calling thread, with no privilege scope; Security picks it
 * for VMs older than 1.2.
 */
package com.melsaro.javashared.infra;

public class SecurityJava1 extends Security
{

    Object doPrivilegedImpl(Action action)
    {
        return action.run();
    }

    Object doPrivilegedImpl(ActionExcp action) throws Exception
    {
        return action.run();
    }
}
