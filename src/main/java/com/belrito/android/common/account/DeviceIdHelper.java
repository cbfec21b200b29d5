package com.belrito.android.common.account;

import android.content.Context;
import android.provider.Settings;

/**
 * Helper class to get client device unique identification 
 *
 */
public final class DeviceIdHelper {

	/**
	 * Returns the first 12 characters of the {@link Settings.Secure#ANDROID_ID Android ID}
	 * 
	 * @param context
	 * @return {@link String} shortened Android Id
	 */
	public static String getDeviceId(Context context) {
	    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    // Needs an ID of at least 12 characters; a shorter string makes substring throw
	    // StringIndexOutOfBoundsException.
	    return androidId.substring(0,12);
	}

}
