/*
 * Chooses a subclass at class load by appending "Java2" or "Java1" to this class's name, and keeps
 * one instance through which both static doPrivileged methods run an action. An Action's run
 * cannot throw checked exceptions, while an ActionExcp passes them through. If the subclass cannot
 * be loaded or instantiated, the stack trace is printed and instance stays null.
 */
package com.melsaro.javashared.infra;

public abstract class Security
{
    abstract Object doPrivilegedImpl(Action action);
    abstract Object doPrivilegedImpl(ActionExcp action) throws Exception;

	public static Object doPrivileged(Action a)
	{
		return instance.doPrivilegedImpl(a);
	}
	
    public static Object doPrivileged(ActionExcp a) throws Exception
    {
		return instance.doPrivilegedImpl(a);
    }
	
	private static Security instance;
	public static interface Action
	{
		public Object run(); 
	}
    public static interface ActionExcp
    {
        public Object run() throws Exception; 
    }
	
    // Picks SecurityJava2 or SecurityJava1 depending on the running java version
    static
    {
    	try
    	{
			// The subclass is found by suffixing this class's name, e.g.
			// "com.melsaro.javashared.infra.SecurityJava2".
			String thisClassName = Security.class.getName();

			Class postfixedClass;
			if (Environment.isJava2)
			{
				postfixedClass = Class.forName(thisClassName+"Java2");
			}
			else
			{
				postfixedClass = Class.forName(thisClassName+"Java1");
			}
			instance = (Security) postfixedClass.newInstance();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
