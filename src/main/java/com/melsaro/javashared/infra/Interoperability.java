/*
 * Holds one global Interoperability, starting as a default whose shouldIgnoreJavaRecording always
 * answers false. registerInstance may replace the default only once, and a second registration
 * throws until detachInstance puts the default back.
 */
package com.melsaro.javashared.infra;

public abstract class Interoperability {
    private static final Interoperability DEFAULT_INTEROPERABILITY_INSTANCE = new DefaultInteroperability();
    
    private static class DefaultInteroperability extends Interoperability {
        public boolean shouldIgnoreJavaRecording(Object o) {
            return false;
        }

        DefaultInteroperability() {}
    }

    private static Interoperability instance = DEFAULT_INTEROPERABILITY_INSTANCE;

    public static Interoperability getInstance() {
        return instance;
    }
    
    public static void registerInstance(Interoperability interoperability) {
        // The check compares by identity with the default, so it passes again after
        // detachInstance.
        if (instance != DEFAULT_INTEROPERABILITY_INSTANCE) {
            throw new RuntimeException("ERROR: Attempt to register more than one instance of Interoperability");
        }
        instance = interoperability;
    }

    public static void detachInstance() {
        instance = DEFAULT_INTEROPERABILITY_INSTANCE;
    }

    public abstract boolean shouldIgnoreJavaRecording(Object o);
}
