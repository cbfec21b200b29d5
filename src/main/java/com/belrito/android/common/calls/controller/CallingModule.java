package com.belrito.android.common.calls.controller;

import android.content.Context;

import com.belrito.android.support.Logger2;

/**
 * Entry point of the calling module: loads the native engine libraries, creates the call
 * controller and remembers whether the FIPS crypto module is usable.
 */
public final class CallingModule {

    private static final String TAG = "CallingModule";

    /** Logging and utility cores first: the others link against them. */
    private static final String[] LIBRARIES = {"json", "UCLoggerCore", "UCUtilsCore", "REST", "DNS", "voipclient"};

    private static volatile boolean fipsLoaded = true;

    private CallingModule() {
    }

    /**
     * Loads the engine libraries of the calling module.
     *
     * @return false if one of them cannot be loaded
     */
    public static boolean loadNative() {
        try {
            for (String library : LIBRARIES) {
                System.loadLibrary(library);
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(TAG, "Cannot load native library: " + e.getMessage());
            return false;
        }
    }

    /**
     * Creates the call controller once; later calls return the same controller.
     */
    public static ICallController init(Context context, ICallCallbacks callbacks) {
        return CallController.init(context, callbacks);
    }

    /**
     * False only when FIPS mode was requested and the crypto module could not enable it.
     */
    public static boolean isFipsLoaded() {
        return fipsLoaded;
    }

    public static void setFipsLoaded(boolean loaded) {
        fipsLoaded = loaded;
    }
}
