package com.belrito.android.support;

/**
 * Holds whether crash reports may be collected; the setting screens and the application switch it.
 */
public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();

    private volatile boolean enabled;

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
