package com.melsaro.javashared.infra;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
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
	 * Checked exceptions from excp.run() are taken out of the wrapper that doPrivileged puts them
	 * in, so the caller gets the same exception as under Java 1.
	 */
	Object doPrivilegedImpl(final ActionExcp excp) throws Exception
	{
		try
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
		catch (PrivilegedActionException e)
		{
			throw e.getException();
		}
	}
}
