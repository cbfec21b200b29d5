/*
 * Holds a partial wake lock and a full Wi-Fi lock as a pair, plus an optional proximity screen-off
 * wake lock, all created once in the constructor. None of the locks are reference counted, so a
 * single release undoes any number of acquires. requestPartialWakeLock and releaseWakeLocks toggle
 * the pair using lockState, and releaseWakeLocks drops the proximity lock as well. The proximity
 * lock exists only when the device reports that level supported; otherwise its acquire and release
 * do nothing.
 */
package com.belrito.android.common.contact;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.belrito.android.support.Logger2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WakeLockManager {

	private static String TAG = "com.belrito.android.common.j.b";

	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock proximityWakeLock;
	/**
	 * 1 once the pair has been requested, 0 after release; requestPartialWakeLock does nothing
	 * while it is 1.
	 */
	private int lockState = 0;
	
	public WakeLockManager(Context context) {
		PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | 0x20000000, TAG);
		wakeLock.setReferenceCounted(false);

		final WifiManager wMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		wifiLock.setReferenceCounted(false);

		try {
			// The level constant is read by reflection; on API 21 and later the public constant
			// and isWakeLockLevelSupported are used directly, and before that the support check is
			// invoked reflectively.
			final Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			final int proximityScreenOffWakeLock = (Integer) f.get(null);
			int powerManagerProximityScreenOffWakeLock = proximityScreenOffWakeLock;
			boolean lockSupported = false;
			if (Build.VERSION.SDK_INT >= 21) {
				powerManagerProximityScreenOffWakeLock = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
				lockSupported = pMgr.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
			} else {
				final Method m = pMgr.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
				lockSupported = (Boolean) m.invoke(pMgr, proximityScreenOffWakeLock);
			}
			if (lockSupported) {
				proximityWakeLock = pMgr.newWakeLock(powerManagerProximityScreenOffWakeLock, TAG);
				proximityWakeLock.setReferenceCounted(false);
			}
		} catch (RuntimeException e) {
			// Runtime exceptions propagate to the caller; only checked reflection failures are
			// logged, leaving the proximity lock null.
			throw e;
		} catch (Exception e) {
			Logger2.debug(TAG, "[wake-lock] Impossible to get power manager supported wake lock flags");
		}
	}
	
	public final void requestPartialWakeLock() {
		Logger2.debug(TAG, "[wake-lock] requestPartialWakeLock");
		if (lockState != 1) {
			if (wakeLock != null && wakeLock.isHeld() == false) wakeLock.acquire();
			if (wifiLock != null && wifiLock.isHeld() == false) wifiLock.acquire();
			lockState = 1;
		}
	}

	public final void releaseWakeLocks() {
		Logger2.debug(TAG, "[wake-lock] releaseWakeLocks");
		releaseProximityWakeLock2();
		if (wakeLock != null && wakeLock.isHeld() == true) wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld() == true) wifiLock.release();
		lockState = 0;
	}
	
	public final void acquireProximityWakeLock2() {
		Logger2.debug(TAG, "[wake-lock] acquireProximityWakeLock()");
        if (proximityWakeLock != null && proximityWakeLock.isHeld() == false) {
                proximityWakeLock.acquire();
        }
	}

	public final void releaseProximityWakeLock2() {
		Logger2.debug(TAG, "[wake-lock] releaseProximityWakeLock()");
        if (proximityWakeLock != null && proximityWakeLock.isHeld() == true) {
                proximityWakeLock.release();
        }
	}
	
}
