package com.melsaro.javashared.infra;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

/**
 * This is the implementation of Security on platforms that support Java 2 and above
 */
public class SecurityJava2 extends Security
{
	/**
	 * Runs the action under this class's own permissions, so callers further up the stack need not
	 * hold them.
	 */
	Object doPrivilegedImpl(final Action action)
	{
		return (AccessController.doPrivileged(
						new PrivilegedAction()
						{
							public Object run()
							{
									return action.run();
							}
						}
				));
	}

	/**
	 * Checked exceptions from excp.run() reach the caller wrapped by doPrivileged.
	 */
	Object doPrivilegedImpl(final ActionExcp excp) throws Exception
	{
		return (AccessController.doPrivileged(
						new PrivilegedExceptionAction()
						{
							public Object run() throws Exception
							{
									return excp.run();
							}
						}
				));
	}
}
