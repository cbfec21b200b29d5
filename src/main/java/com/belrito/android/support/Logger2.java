/*
 * Two volatile switches gate all output. write drops every message while logging is off and sends
 * the rest to logcat. It also copies a message to the file logger when file logging is on and init
 * has created one. getLogFolder and getLogArchive need init to have run first, while deleteLogs
 * does nothing before it. Every tag method returns the class's simple name, and the many level
 * methods all funnel into write.
 */
package com.belrito.android.support;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The application's log. Messages go to logcat while logging is enabled, and also to the
 * {@link FileLogger} files while file logging is enabled. The many method names are the ones
 * callers use; each maps to one log level.
 */
public final class Logger2 {

    /**
     * Checked first in write: while false, nothing reaches logcat or the files, whatever the file
     * switch says.
     */
    private static volatile boolean loggingEnabled;

    /**
     * Has an effect only while loggingEnabled is also true.
     */
    private static volatile boolean fileLoggingEnabled;

    /**
     * Null until init runs, and replaced by a new one on each later init call.
     */
    private static FileLogger fileLogger;

    private Logger2() {
    }

    /**
     * Sets up the log files: they are named after the label and start with a header holding the
     * application and engine versions.
     */
    public static synchronized void init(String label, String appVersion, String engineVersion, File logDirectory) {
        // The header joins label, version and engine version, e.g. label App, version 2.1 and
        // engine 5.0 give "App 2.1 (5.0)".
        fileLogger = new FileLogger(label, appVersion, label + " " + appVersion + " (" + engineVersion + ")", logDirectory);
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    public static void enableFileLogging() {
        fileLoggingEnabled = true;
    }

    public static void disableFileLogging() {
        fileLoggingEnabled = false;
    }

    public static File getLogFolder() {
        return fileLogger.getLogDirectory();
    }

    /**
     * Packs the log files into one archive; throws when there is nothing to pack.
     */
    public static File getLogArchive() throws FileNotFoundException {
        return fileLogger.getLogsArchive();
    }

    public static void deleteLogs() {
        // Before init there is no file logger, so the call does nothing.
        if (fileLogger != null) {
            fileLogger.clearLogs();
        }
    }

    public static String getTag(Class<?> type) {
        // Only the simple name is used, so a nested class Outer.Inner is tagged "Inner" and two
        // classes with the same simple name share a tag.
        return type.getSimpleName();
    }

    public static String tagFor(Class<?> type) {
        return getTag(type);
    }

    public static String tag(Class<?> type) {
        return getTag(type);
    }

    public static String tagOf(Class<?> type) {
        return getTag(type);
    }

    public static String createTag(Class<?> type) {
        return getTag(type);
    }

    public static String makeTag(Class<?> type) {
        return getTag(type);
    }

    public static String makeClassTag(Class<?> type) {
        return getTag(type);
    }

    public static String getClassTag(Class<?> type) {
        return getTag(type);
    }

    public static String getLogTag(Class<?> type) {
        return getTag(type);
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void trace(String tag, String message) {
        debug(tag, message);
    }

    public static void enter(String tag, String method) {
        // enter and exit mark a method's start and end at debug level, e.g. enter("Main", "load")
        // logs "load#started".
        debug(tag, method + "#started");
    }

    public static void exit(String tag, String method) {
        debug(tag, method + "#finished");
    }

    public static void logStart(String tag, String method) {
        enter(tag, method);
    }

    public static void logEnd(String tag, String method) {
        exit(tag, method);
    }

    public static void logEvent(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    /**
     * This overload logs at INFO even though it carries a throwable.
     */
    public static void log(String tag, String message, Throwable error) {
        write(Log.INFO, tag, message, error);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void logMessage(String tag, String message) {
        info(tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void logWarning(String tag, String message, Throwable error) {
        write(Log.WARN, tag, message, error);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable error) {
        write(Log.ERROR, tag, message, error);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message, Throwable error) {
        error(tag, message, error);
    }

    public static void logException(String tag, String message, Throwable error) {
        error(tag, message, error);
    }

    private static void write(int level, String tag, String message, Throwable error) {
        if (!loggingEnabled) {
            return;
        }
        // A throwable is appended after a newline as its full stack trace, so one entry can span
        // many lines.
        String text = error == null ? message : message + '\n' + Log.getStackTraceString(error);
        // Log.println takes the level as an argument, so this single path serves every level.
        Log.println(level, tag, text);
        if (fileLoggingEnabled && fileLogger != null) {
            // File lines get the tag as a prefix, e.g. tag Main and message started give "Main:
            // started".
            fileLogger.log(tag + ": " + text);
        }
    }
}
