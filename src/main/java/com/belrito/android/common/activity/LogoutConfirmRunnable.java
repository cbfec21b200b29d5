/*
 * Builds and shows the sign-out confirmation once the service check has finished. It hides the
 * progress screen, builds a message naming the services the check flagged, and shows a dialog
 * titled for sign-out. With nothing flagged it asks a plain OK or cancel. Otherwise it offers
 * three choices: switch the flagged services on and then sign out, sign out without them, or
 * cancel. Switching on runs on a new thread that updates each flagged service on the server, then
 * signs out.
 */
package com.belrito.android.common.activity;

import android.content.DialogInterface;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.support.Logger2;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Holds the three flags and the objects fetched by the service check; each object is used only
 * when its flag is set.
 */
final class LogoutConfirmRunnable implements Runnable {
    final com.belrito.android.common.activity.MainActivity activity;
    final boolean anywhereEnabled;
    final boolean mobilityEnabled;
    final boolean remoteOfficeEnabled;
    final CallAppearance anywhereAppearance;
    final MobileIdentity identity;
    final UserProfile mobilityProfile;
    final CallForwarding remoteOffice;

    LogoutConfirmRunnable(MainActivity activity1, boolean anywhere, boolean mobility, boolean remoteOfficeEnabled1, CallAppearance appearance, MobileIdentity identity1, UserProfile profile, CallForwarding remoteOfficeForwarding) {
        activity = activity1;
        anywhereEnabled = anywhere;
        mobilityEnabled = mobility;
        remoteOfficeEnabled = remoteOfficeEnabled1;
        anywhereAppearance = appearance;
        identity = identity1;
        mobilityProfile = profile;
        remoteOffice = remoteOfficeForwarding;
    }

    @Override
    public final void run() {
        ProgressActivity.hideProgress(activity);
        StringBuilder builder = new StringBuilder();

        // Cases are tried from most to fewest, first all three and then the pairs in a fixed
        // order, then single services, so the first match picks the message.
        if (anywhereEnabled && mobilityEnabled && remoteOfficeEnabled) {
            // If formatting with the service names throws, the resource text is used unformatted;
            // the same fallback repeats in every case.
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_all, activity.getString(R.string.callsettings_broadworks_anywhere), activity.getString(R.string.mobility_enabled), activity.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_all));
            }
        } else if (anywhereEnabled && mobilityEnabled) {
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_both, activity.getString(R.string.callsettings_broadworks_anywhere), activity.getString(R.string.mobility_enabled)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_both));
            }
        } else if (anywhereEnabled && remoteOfficeEnabled) {
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_both, activity.getString(R.string.callsettings_broadworks_anywhere), activity.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_both));
            }
        } else if (mobilityEnabled && remoteOfficeEnabled) {
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_both, activity.getString(R.string.mobility_enabled), activity.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_both));
            }
        } else if (anywhereEnabled) {
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_one, activity.getString(R.string.callsettings_broadworks_anywhere)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_one));
            }
        } else if (mobilityEnabled) {
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_one, activity.getString(R.string.mobility_enabled)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_one));
            }
        } else if (remoteOfficeEnabled) {
            try {
                builder.append(activity.getString(R.string.push_notification_logout_enable_one, activity.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                builder.append(activity.getString(R.string.push_notification_logout_enable_one));
            }
        } else {
            // With no flags set, the ordinary exit confirmation is shown.
            builder.append(activity.getString(R.string.exitconfirm));
        }

        CustomDialog.DialogBuilder builder1 = new CustomDialog.DialogBuilder(activity);

        // Signs out without touching any service; the plain OK button and the decline button both
        // use it.
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.performLogout();
            }
        };

        if (!anywhereEnabled && !mobilityEnabled && !remoteOfficeEnabled) {
            builder1.setPositiveButton(R.string.call_ok, ok).setNegativeButton(R.string.call_cancel, null);
        } else {
            builder1.setPositiveButton(R.string.push_notification_enable_confirm, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Server updates run on a new thread so the click handler returns at once; the
                    // dialog is dismissed right after the thread starts.
                    new Thread() {
                        @Override
                        public final void run() {
                            XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiManager();

                            if (anywhereEnabled) {
                                try {
                                    // Setting the appearance primary on the object fetched earlier
                                    // is how the anywhere service is switched back on.
                                    anywhereAppearance.setPrimary(true);
                                    xsiClient.setDirectoryEntry(anywhereAppearance.getName(), anywhereAppearance);
                                } catch (Exception e) {
                                    Logger2.error(MainActivity.TAG, "", e);
                                }
                            }

                            if (mobilityEnabled) {
                                try {
                                    // Uses the same version split as the check: newer servers
                                    // re-enable alerting for the fetched identity, older ones save
                                    // the profile with enabled set.
                                    if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                        xsiClient.setIdentityAlertingEnabled(identity.getIdentity(), true);
                                    } else {
                                        mobilityProfile.setEnabled(true);
                                        xsiClient.updateCallPreferencesWithFlag(mobilityProfile, CallSettings.getInstance().isBroadWorksVersionAbove20());
                                    }
                                } catch (Exception e) {
                                    Logger2.error(MainActivity.TAG, "", e);
                                }
                            }

                            if (remoteOfficeEnabled) {
                                try {
                                    // A new forwarding object is built with the flag true and the
                                    // stored number, mode and options.
                                    xsiClient.updateServiceSettings(205, new CallForwarding(true, remoteOffice.getPhoneNumber(), remoteOffice.getForwardingMode(), remoteOffice.getForwardingOptions()));
                                } catch (XsiException e) {
                                    Logger2.error(MainActivity.TAG, "Can't handle remote office data", e);
                                }
                            }

                            // Each update has its own catch, so a failed update is logged and
                            // sign-out still happens.
                            activity.performLogout();
                        }
                    }.start();
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.push_notification_enable_deny, ok).setNeutralButton(R.string.call_cancel, null);
        }

        builder1.setMessage(builder.toString()).setTitle(R.string.signout);

        // Skipped while the activity is finishing, so no dialog is attached to an activity that is
        // closing.
        if (!activity.isFinishing()) {
            builder1.create().show();
        }
    }
}
