/*
 * Registers this device for push events with the XSI server and removes that registration.
 * refreshPushRegistration and unregisterPushRegistration each start their own thread.
 * registerPushNotifications runs on its caller's thread, both from the refresh and from
 * PushRefreshDeregisterCallback after a delete. The callback classes own updating PushPreferences
 * and telling the controller about success or failure.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.support.Logger2;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushRegistration {
    static final String TAG = Logger2.getTag(PushRegistration.class);

    /**
     * Refresh push notification registration.
     */
    public static void refreshPushRegistration() {
        new Thread() {
            @Override
            public final void run() {
                String pushRegistrationId = PushPreferences.getPushRegistrationId();
                // No stored id means nothing to delete, so it registers directly. With an id, the
                // old registration is deleted first and its callback registers again.
                if (TextUtils.isEmpty(pushRegistrationId)) {
                    registerPushNotifications();
                } else {
                    try {
                        // The token is only checked here; an empty one reports failure and keeps
                        // the old registration.
                        final String firebaseToken = CallController.getInstance().getCallPushToken();
                        if (TextUtils.isEmpty(firebaseToken)) {
                            CallController.getInstance().onPNRegisterFailed();
                            return;
                        }

                        XsiManager xsiManager = CallController.getInstance().getXsiManager();
                        xsiManager.deletePushNotificationRegistration(pushRegistrationId, null,
                                new PushRefreshDeregisterCallback());
                    } catch (Exception e) {
                        Logger2.logError(TAG, "sendDeregistrationToServer failed.", e);
                        CallController.getInstance().onPNRegisterFailed();
                    }
                }
            }
        }.start();
    }

    public static void unregisterPushRegistration() {
        new Thread() {
            @Override
            public final void run() {
                try {
                    XsiManager xsiManager = CallController.getInstance().getXsiManager();
                    final String pushRegistrationId = PushPreferences.getPushRegistrationId();
                    // Without a stored id there is nothing to delete, so the local state
                    // PushDeregisterCallback would clear is cleared at once.
                    if (pushRegistrationId == null) {
                        PushPreferences.setPushToken(null);
                        CallController.getInstance().clearXsiManager();
                        return;
                    }
                    // Uses id as the registration id
                    xsiManager.deletePushNotificationRegistration(pushRegistrationId, null, new PushDeregisterCallback());
                } catch (Exception e) {
                    Logger2.logError(TAG, "sendDeregistrationToServer failed.", e);
                }
            }
        }.start();
    }

    static void registerPushNotifications() {
        try {
            final String firebaseToken = CallController.getInstance().getCallPushToken();
            if (TextUtils.isEmpty(firebaseToken)) {
                CallController.getInstance().onPNRegisterFailed();
                return;
            }
            XsiManager.PushNotificationToken token = new XsiManager.PushNotificationToken();
            List<String> notRegisterEventList = new ArrayList<String>();
            CallController callController = CallController.getInstance();
            // Call events are requested when audio is enabled and either non-VoIP calling is off
            // or VoIP mode is active. Otherwise the list holds at most MWI, or nothing.
            if(callController.isAudioEnabled()
                    && (!callController.getUCConfiguration().isNonVoipCallingEnabled()
                    || AppSettings.isVoipModeActive())) {
                notRegisterEventList.addAll(Arrays.asList("NEW_CALL", "CALL_UPD", "RNG_SPLSH"));
            }

            // Skip voicemails if configuration is disabled.
            if (callController.getUCConfiguration().isVoicemailPushEnabled()
                    && callController.getCachedCallSettingsData() != null
                    && callController.getCachedCallSettingsData().hasVoicemailService()) {
                notRegisterEventList.add("MWI");
            }
            token.m_name = firebaseToken;
            token.m_notificationEvents = notRegisterEventList;
            XsiManager.PushNotificationToken[] tokens = {token};

            Context context = CallController.getInstance().getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String versionName = pInfo.versionName;
            final String context_pkg = pInfo.packageName;
            // ANDROID_ID, package name, "-Android-" and the current user name are joined without
            // separators, e.g. "abc" + "com.example.app" + "-Android-" + "user" gives
            // "abccom.example.app-Android-user". Each user of the app on a device thus gets its
            // own id.
            String deviceId = Settings.Secure.getString(CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                    + CallController.getInstance().getContext().getPackageName() + "-Android-" +
                    CallController.getInstance().getCurrentUsername();
            XsiManager xsiManager = callController.getXsiManager();
            xsiManager.newPushNotificationRegistration(context_pkg, versionName, deviceId,
                    "Android", String.valueOf(Build.VERSION.SDK_INT), tokens,
                    new PushRegisterCallback(firebaseToken, deviceId));
        } catch (Exception e) {
            // Any failure here, such as a missing package entry or XSI manager error, is reported
            // as a failed registration.
            Logger2.logError(TAG, "Failed to complete token refresh", e);
            CallController.getInstance().onPNRegisterFailed();
        }
    }
}
