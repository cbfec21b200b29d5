/*
 * Runs on a background thread before sign-out to check which of three call services should be
 * offered for switching on, then hands the results to the activity. The checks run only when push
 * notifications are on and the own phone number is known. Push counts as on when the user
 * configuration forces it, or when it is user-selectable and selected. Each lookup gets its own
 * connection check and its own catch, so one failure is logged without stopping the others. The
 * activity always receives the three flags and the fetched objects; they stay false and null for
 * anything not checked.
 */
package com.belrito.android.common.activity;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.push.PushServiceHelper;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

final class ActiveServicesThread extends Thread {
    final MainActivity activity;

    ActiveServicesThread(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        CallAppearance anywhereCallForwarding = null;
        MobileIdentity mobilityScreeningConfiguration = null;
        UserProfile callProfile = null;
        CallForwarding remoteOfficeCallForwarding = null;

        boolean isAnywhereEnabled = false;
        boolean isMobilityEnabled = false;
        boolean isRemoteOfficeEnabled = false;


        String phoneNumber = null;
        // Java precedence groups this as enabled || (selectable && selected), so a forced push
        // setting skips the user-preference check.
        if (activity.app.getUserConfig().isPushNotificationEnabled() || (activity.app.getUserConfig().isPushNotificationUserSelectable()) && AppPreferences.isPushNotificationSelected()) {
            phoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                // The connection state is read again before each lookup, so a lookup is skipped if
                // the connection has dropped by then.
                if (activity.app.getConnectionManager().isConnected()) {
                    try {
                        anywhereCallForwarding = PushServiceHelper.fetchAnywhereAppearance(phoneNumber);
                        // A non-primary appearance counts as a service to offer; a null result
                        // leaves the flag false.
                        if ((anywhereCallForwarding != null) && (!anywhereCallForwarding.isPrimary())) {
                            isAnywhereEnabled = true;
                        }
                    } catch (XsiException e) {
                        Logger2.error(MainActivity.TAG, "", e);
                    }
                }

                if (activity.app.getConnectionManager().isConnected()) {
                    try {
                        // Newer servers are queried through the call preferences and then the
                        // mobility settings, older ones through the user profile alone.
                        if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                            callProfile = ClientCommonApplication.getInstance().getXsiManager().getCallPreferences(CallSettings.getInstance().isBroadWorksVersionAbove20());
                            // mobility is only checked while the call preferences are absent or enabled
                            if ((callProfile == null) || (callProfile.isEnabled())) {
                                mobilityScreeningConfiguration = PushServiceHelper.fetchMobilitySettings(phoneNumber);
                                if ((mobilityScreeningConfiguration != null) && (!mobilityScreeningConfiguration.isEnabled())) {
                                    isMobilityEnabled = true;
                                }
                            }
                        } else {
                            callProfile = PushServiceHelper.fetchUserProfile(phoneNumber);
                            if ((callProfile != null) && (!callProfile.isEnabled())) {
                                isMobilityEnabled = true;
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(MainActivity.TAG, "", e);
                    }
                }

                if (activity.app.getConnectionManager().isConnected()) {
                    try {
                        remoteOfficeCallForwarding = PushServiceHelper.fetchRemoteOffice(phoneNumber);
                        // Remote office is offered only when it is currently off and a forwarding
                        // number is stored to switch back on.
                        if ((remoteOfficeCallForwarding != null) && (!remoteOfficeCallForwarding.isEnabled()) && (!TextUtils.isEmpty(remoteOfficeCallForwarding.getPhoneNumber()))) {
                            isRemoteOfficeEnabled = true;
                        }
                    } catch (XsiException e) {
                        Logger2.error(MainActivity.TAG, "", e);
                    }
                }
            }
        }

        // Called from this worker thread; the fetched objects are passed on so the confirmation
        // can later re-enable exactly these settings.
        activity.showLogoutConfirmation(isAnywhereEnabled, isMobilityEnabled, isRemoteOfficeEnabled, anywhereCallForwarding, callProfile, mobilityScreeningConfiguration, remoteOfficeCallForwarding);
    }
}
