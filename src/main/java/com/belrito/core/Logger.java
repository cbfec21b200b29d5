package com.belrito.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine-side log: messages of the engine classes go to every registered adapter, with the
 * android.util.Log severity (2 verbose, 3 debug, 6 error).
 */
public final class Logger {

    /**
     * Receives each engine log message.
     */
    public interface LogAdapter {
        void onLog(int severity, String tag, String msg);
    }

    private static final CopyOnWriteArrayList<LogAdapter> adapters = new CopyOnWriteArrayList<LogAdapter>();

    private Logger() {
    }

    /**
     * Starts with no adapter: nothing is logged until one is added.
     */
    public static void initLogging() {
        adapters.clear();
    }

    public static void addAdapter(LogAdapter adapter) {
        adapters.addIfAbsent(adapter);
    }

    public static void removeAdapter(LogAdapter adapter) {
        adapters.remove(adapter);
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable error) {
        log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(error));
    }

    private static void log(int severity, String tag, String msg) {
        for (LogAdapter adapter : adapters) {
            adapter.onLog(severity, tag, msg);
        }
    }
}
