/*
 * Loads the UCBacktraceV5Plus native crash library in Init only on API 21 (Lollipop) or later, so
 * BacktraceV4 and this class each cover one side of that split.
 */
package com.belrito.core;

import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

public class BacktraceV5Plus {
  private static final String TAG = "BacktraceV5Plus";

  /**
   * Loads ucbacktracev5plus library used for crash handling.
   */
  public static void Init() {

    if (!NativeCrashHandler.isEnabled()) {
      return;
    }

    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        System.loadLibrary("UCBacktraceV5Plus");
      }
    } catch (final Exception | UnsatisfiedLinkError ex) {
      // Failure is logged and swallowed, leaving the caller running without the library.
      Log.e(TAG, "Failed to load library", ex);
    }
  }
}
