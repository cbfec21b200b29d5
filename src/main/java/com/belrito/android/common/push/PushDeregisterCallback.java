/*
 * Handles the server's answer to deleting the push registration, on its own thread so the callback
 * returns at once. The stored push token is cleared and the XSI manager dropped whatever the
 * result.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.support.Logger2;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.Map;

final class PushDeregisterCallback implements IResultCallback{
    @Override
    public final void onRequestFinished(final int code, final Variant variant, final int timeTaken, Map<String, String> headers) {
        new Thread() {
            @Override
            public final void run() {
                PushPreferences.setPushToken(null);
                // Only a success code of 0 forgets the registration id.
                if (code == 0) {
                    PushPreferences.setPushRegistrationId(null);
                }
                CallController.getInstance().clearXsiManager();
                Logger2.log(PushRegistration.TAG, "Request: deletePushNotificationRegistration Code: " + code + "--->" + variant);
            }
        }.start();
    }
}
