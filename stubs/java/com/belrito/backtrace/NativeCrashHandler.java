package com.belrito.backtrace;

/**
 * Stand-in for the native crash backtrace module. Plain: it remembers its settings; no native
 * crash is caught, and with it disabled the backtrace libraries are not loaded.
 */
public final class NativeCrashHandler {

    private static boolean enabled;
    private static boolean writeToFile;
    private static String logDirectory;
    private static String appVersion;

    private NativeCrashHandler() {
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled whether native crashes are to be caught
     * @param writeToFile whether their backtraces go to a file in the log directory
     */
    public static synchronized void configure(boolean enabled, boolean writeToFile, String logDirectory,
            String appVersion) {
        NativeCrashHandler.enabled = enabled;
        NativeCrashHandler.writeToFile = writeToFile;
        NativeCrashHandler.logDirectory = logDirectory;
        NativeCrashHandler.appVersion = appVersion;
    }
}
