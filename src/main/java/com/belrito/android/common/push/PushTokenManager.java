/*
 * Registers the device's FCM token with the UMS server and removes that registration, through the
 * shared client from the push manager. The saved registration id records whether a registration
 * exists. refreshPushToken saves the token and id on success, then pauses SIP and syncs chat; on
 * failure it resumes SIP. sendDeregistrationAsync unregisters and then registers again, while
 * sendDeregistrationIfRegisteredAsync only unregisters and releases the client it detached. Each
 * UMS callback moves its work onto a new thread.
 */
package com.belrito.android.common.push;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.Logger2;
import com.belrito.ums.UmsClient;
import com.google.firebase.iid.FirebaseInstanceId;

import org.belrito.common.application.ClientCommonApplication;

/**
 *  This class registers and deregisters the FCM push token with the UMS server.
 */
public class PushTokenManager {
    static final String TAG = Logger2.getTag(PushTokenManager.class);

    /**
     * Re-registration: with no saved registration id it only registers; with one, it unregisters
     * that id first and registers again in the callback, whatever the result code.
     */
    public static void sendDeregistrationAsync() {
        (new Thread() {
            @Override
            public final void run() {
                String umsRegId = AppPreferences.getPushUmsRegistrationId();
                if (TextUtils.isEmpty(umsRegId)) {
                    refreshPushToken();
                } else {
                    try {
                        final String token = FirebaseInstanceId.getInstance().getToken();
                        // With no FCM token there is nothing to register, so SIP is resumed and
                        // nothing is sent.
                        if (TextUtils.isEmpty(token)) {
                            ClientCommonApplication.getInstance().getConnectionManager().resumeSip();
                        } else {
                            UmsClient restClient = ClientCommonApplication.getInstance().
                                    getPushManager().getRestClient();
                            restClient.unregisterDevice(
                                    ClientCommonApplication.getInstance().getSipManager().getChatId(),
                                    umsRegId, new UmsClient.UmsCallback() {
                                        @Override
                                        public void onResult(final int code, UmsClient.UmsStatus status, Object data) {
                                            (new Thread() {
                                                @Override
                                                public final void run() {
                                                    // The saved token and id are cleared whatever the
                                                    // code, so a failed unregister still leads to a
                                                    // fresh registration.
                                                    AppPreferences.setPushUmsToken(null);
                                                    AppPreferences.setPushUmsRegistrationId(null);

                                                    Logger2.debug(TAG, "Code: " + code + "--->" + status);

                                                    // register again once the old registration is gone
                                                    refreshPushToken();
                                                }
                                            }).start();
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        // Any exception on this path, such as from building the client, is logged
                        // and SIP is resumed.
                        Logger2.error(TAG, "sendDeregistrationToServer failed.", e);
                        ClientCommonApplication.getInstance().getConnectionManager().resumeSip();
                    }
                }
            }
        }).start();
    }

    public static void sendDeregistrationIfRegisteredAsync() {
        // Returns at once, on the calling thread, when nothing is registered.
        if (TextUtils.isEmpty(AppPreferences.getPushUmsRegistrationId())) {
            return;
        }

        (new Thread() {
            @Override
            public final void run() {
                try {
                    final UmsClient restClient = ClientCommonApplication.getInstance().
                        getPushManager().getRestClient();
                    // detach the shared client; this call releases it when done
                    ClientCommonApplication.getInstance().getPushManager().clearRestClient();
                    final String umsRegistrationId = AppPreferences.getPushUmsRegistrationId();

                    // The id is read again on the worker thread; if it is null by now, only the
                    // token is cleared and the detached client released.
                    if (umsRegistrationId == null) {
                        AppPreferences.setPushUmsToken(null);
                        restClient.release();
                    } else {
                        restClient.unregisterDevice(
                                ClientCommonApplication.getInstance().getSipManager().getChatId(),
                                umsRegistrationId,
                                new UmsClient.UmsCallback() {
                                    @Override
                                    public void onResult(final int code, UmsClient.UmsStatus status, Object data) {
                                        (new Thread() {
                                            @Override
                                            public final void run() {
                                                AppPreferences.setPushUmsToken(null);
                                                // The registration id is cleared only on code 0, so
                                                // after a failure it stays saved and a later call
                                                // tries again; the token is cleared either way.
                                                if (code == 0) {
                                                    AppPreferences.setPushUmsRegistrationId(null);
                                                }
                                                // Released here because clearRestClient dropped the
                                                // shared reference without releasing it.
                                                restClient.release();

                                                Logger2.debug(TAG, "Code: " + code + "--->" + status);
                                            }
                                        }).start();
                                    }
                                });
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "sendDeregistrationToServer failed.", e);
                }
            }
        }).start();
    }

    /**
     * Runs synchronously up to registerDevice; both callers in this class call it from worker
     * threads.
     */
    static void refreshPushToken() {
        try {
            final String token = FirebaseInstanceId.getInstance().getToken();

            final ClientCommonApplication application = ClientCommonApplication.getInstance();
            // Package info supplies the version name and the package name, the latter held in
            // platformVersion; the SDK level is sent as a string, so 30 becomes "30".
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            final String appVersion = pInfo.versionName;
            final String platformVersion = pInfo.packageName;
            final String deviceId = AppInfo.getDeviceId();

            UmsClient restClient = application.getPushManager().getRestClient();
            restClient.registerDevice(
                    application.getSipManager().getChatId(), deviceId,
                    platformVersion, "Android", Build.VERSION.SDK_INT + "",
                    appVersion, token, new UmsClient.UmsCallback() {
                @Override
                public void onResult(final int code, UmsClient.UmsStatus status, Object data) {
                    (new Thread() {
                        @Override
                        public final void run() {
                            // Code 0 is taken as success: the token and device id are saved as the
                            // registration, SIP is paused and chat changes are synced. Any other
                            // code resumes SIP.
                            if (code == 0) {
                                AppPreferences.setPushUmsToken(token);
                                AppPreferences.setPushUmsRegistrationId(deviceId);

                                application.getConnectionManager().pauseSip();
                                ChatManager.getInstance().syncChangeLog();
                            } else {
                                application.getConnectionManager().resumeSip();
                            }

                            Logger2.debug(TAG, "Code chat: " + code + "--->" + status);
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            // Failures before the request is sent are logged and SIP is resumed.
            Logger2.error(TAG, "Failed to complete token refresh", e);
            ClientCommonApplication.getInstance().getConnectionManager().resumeSip();
        }
    }
}
