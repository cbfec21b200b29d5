/*
 * Loads the UCBacktraceV4 native crash library in Init, but only when NativeCrashHandler reports
 * crash handling enabled and the device runs below API 21 (Lollipop).
 */
package com.belrito.core;

import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

public class BacktraceV4 {
  private static final String TAG = "BacktraceV4";
  
  /**
   * Loads ucbacktracev4 library used for crash handling.
   */
  public static void Init() {

    if (!NativeCrashHandler.isEnabled()) {
      return;
    }

    try {
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
        System.loadLibrary("UCBacktraceV4");
      }
    } catch (final Exception | UnsatisfiedLinkError ex) {
      // Load failures are only logged, so Init never throws to its caller.
      Log.e(TAG, "Failed to load library", ex);
    }
  }
}
