/*
 * Completes a new push registration on its own thread. On code 0 it saves the token and device id,
 * which later serve as the registration id to delete, reports success, and syncs call locations;
 * any other code reports failure.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.support.Logger2;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.Map;

final class PushRegisterCallback implements IResultCallback{
    /**
     * Captured when the request is made, so the values saved are the ones that were sent.
     */
    final String pushToken;
    final String deviceId;

    PushRegisterCallback(String pushToken, String deviceId) {
        this.pushToken = pushToken;
        this.deviceId = deviceId;
    }

    @Override
    public final void onRequestFinished(final int code, final Variant variant, final int timeTaken, Map<String, String> headers) {
        new Thread() {
            @Override
            public final void run() {
                if (code == 0) {
                    PushPreferences.setPushToken(pushToken);
                    PushPreferences.setPushRegistrationId(deviceId);
                    CallController.getInstance().onPNRegisterSuccesfull();
                    PushNotificationHelper.updateNotificationStatus();
                } else {
                    CallController.getInstance().onPNRegisterFailed();
                }
                Logger2.log(PushRegistration.TAG, "Request: newPushNotificationRegistration Code: " + code + "--->" + variant);
            }
        }.start();
    }
}
