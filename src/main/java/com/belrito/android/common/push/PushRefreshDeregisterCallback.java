/*
 * Finishes the delete step of a refresh on its own thread. It clears the stored token and
 * registration id whatever the result code, then registers afresh, so even a failed delete is
 * followed by a new registration.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.support.Logger2;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.Map;

final class PushRefreshDeregisterCallback implements IResultCallback{
    @Override
    public final void onRequestFinished(final int code, final Variant variant, final int timeTaken, Map<String, String> headers) {
        new Thread() {
            @Override
            public final void run() {
                PushPreferences.setPushToken(null);
                PushPreferences.setPushRegistrationId(null);
                Logger2.log(PushRegistration.TAG, "Request: deletePushNotificationRegistration (as part of refreshXsiToken) Code: " + code + "--->" + variant);
                PushRegistration.registerPushNotifications();
            }
        }.start();
    }
}
