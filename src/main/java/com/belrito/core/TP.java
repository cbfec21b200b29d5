package com.belrito.core;

import android.os.PowerManager;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * JNI Interface to the TP2 platform library.
 */
public final class TP {

  private static final String TAG = "TP";

  /** True if the native libraries were loaded. */
  private static final boolean LIBS_LOADED;
  
  static {
    // Stays false unless both loads succeed. If the first load fails, tp2 is never attempted.
    boolean bLoaded = false;
    try {
      /** Load SSL */
      Log.d("TP", "Load OpenSSL wrapper");
      System.loadLibrary("ciscosslmodule");
      
      /** Load TP library */
      Log.d("TP", "Load TP2");
      System.loadLibrary("tp2");
      
      bLoaded = true;
    } catch (final Throwable ex) {
      Log.e(TAG, "Failed to load library", ex);
    }
    LIBS_LOADED = bLoaded;
  }

  /**
   * Initialises the TP2 platform and runs the event loop.
   *
   * @param wakeLock the wake lock
   * @return true, if successful
   */
  public static boolean init(final PowerManager.WakeLock wakeLock) {
    // Native methods cannot be called before their library is loaded, so a failed load makes init
    // return false without entering native code.
    boolean bStatus = (LIBS_LOADED) ? internalInit(wakeLock) : false;
    if (bStatus) {
      // Every successful call starts another event loop thread. init returns without waiting for
      // it.
      new Thread(new Runnable() {
        @Override public void run () {
          eventLoop();
        }
      }, "TP::EventLoop").start();
    }  
    return bStatus;
  }

  /**
   * Enable FIPS
   *
   * @param enabled the flag reflecting if FIPS must be set
   */
  public static native boolean enableFIPS(boolean enabled);

  /**
   * Tell if FIPS is enabled
   *
   * @return true if FIPS is enabled, false otherwise.
   */
  public static native boolean isFIPSEnabled();
  
  /**
   * Tell is TP2 is initialized
   *
   * @return true if initialized, false otherwise.
   */
  public static native boolean isInitialised();
  
  /**
   * Uninitialises the TP2 platform.
   */
  public static native void uninit();

  /**
   * JNI Interface that initialises the TP2 platform library.
   *
   * @param wakeLock the wake lock
   * @return true, if successful
   */
  private static native boolean internalInit(PowerManager.WakeLock wakeLock);

  /**
   * JNI Interface to enter the TP2 platform event loop.
   */
  private static native void eventLoop();

  /**
   * Add a certificate to the TP in the DER format.
   *
   * @param certificate in DER format
   * @return true, if successful
   */
  private static native boolean addCertificate(byte[] certificate);    

  /**
   * Load system CA certificates to be used for all new SSL sessions
   */
  private static void loadCertificates() {
    Log.d(TAG, "Start certificate loading");
    try {
      final KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
      if (null != keyStore) {
        // The store must be loaded, here with no parameters, before its aliases can be listed.
        keyStore.load(null);

        for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
          final X509Certificate cert = (X509Certificate) keyStore.getCertificate((String) aliases.nextElement());
          addCertificate(cert.getEncoded());
        }  
      }
    } catch (Exception e) {
      Log.e(TAG, "Loading certificates exception", e);
    }
    Log.d(TAG, "Finished certificate loading");
  }
}
