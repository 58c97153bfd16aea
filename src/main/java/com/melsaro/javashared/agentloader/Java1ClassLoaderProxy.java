/*
 * Exposes ClassLoader's protected find, define and resolve operations as public methods, plus the
 * loader itself.
 */
package com.melsaro.javashared.agentloader;

interface Java1ClassLoaderProxy {

    public Class findLoadedClass(String name);
    public Class defineClass(
        String name,
        byte[] bytes);
    public void resolveClass(Class c);
    public Class findSystemClass(String name) throws ClassNotFoundException;
    public ClassLoader getClassLoader();
    
}
