/*
 * Switches the user's server-side call locations (mobility, Anywhere entries, Remote Office) on or
 * off to match the app's calling mode, and tells the user with a toast what changed.
 * updateNotificationStatus decides the target state and checks each location kind in turn. Each
 * kind is found by a finder method that asks the XSI server and compares numbers, and any location
 * whose state differs is flipped. The shared static noLocationsNotified flag stops the "no
 * locations" toast from repeating across calls.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.belrito.client.resources.R;

public class PushNotificationHelper {
    private static final String TAG = Logger2.getTag(PushNotificationHelper.class);

    /**
     * Set after the "no locations" toast is shown. Cleared once a later update changes a location,
     * finds an active one, or disables.
     */
    private static boolean noLocationsNotified = false;

    // Shows a toast when the given number matches the user's own number
    public static void showLocationEnabledIfOwnNumber(String callerId) {
        String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
        // An empty own number skips the check. Any libphonenumber result other than NO_MATCH or
        // NOT_A_NUMBER counts as the same number.
        if (!TextUtils.isEmpty(ownNumber)) {
            PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, callerId);
            boolean numberMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(match) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match);

            if (numberMatch) {
                ToastHelper.show(CallController.getInstance().getContext(), CallController.getInstance().getContext().getString(R.string.push_notification_location_enabled));
            }
        }
    }

    /**
     * Makes blocking XSI requests; PushRegisterCallback calls it from its own thread.
     */
    public static void updateNotificationStatus() {
        CallController callController = CallController.getInstance();
        Context context = callController.getContext();

        // Nothing is changed when audio is off, or when push is not connected and non-VoIP calling
        // is disabled.
        if (!callController.isAudioEnabled()
                || (!callController.arePNConnected()
                && !callController.getUCConfiguration().isNonVoipCallingEnabled())) {
            return;
        }

        // Once the guard has passed, the first clause holds only if the controller's state changes
        // between reads. So enable normally means "not in VoIP mode": locations go on outside VoIP
        // mode and off inside it.
        boolean enable = (!callController.arePNConnected()
                && !callController.getUCConfiguration().isNonVoipCallingEnabled())
                || !AppSettings.isVoipModeActive();
        String userName = CallSettings.getInstance().getOwnPhoneNumber();

        // Without an own number nothing can be matched, so when enabling the user is told once
        // that there are no locations.
        if (TextUtils.isEmpty(userName)) {
            if (enable && !noLocationsNotified) {
                ToastHelper.show(context, context.getString(R.string.push_notification_no_locations));
                noLocationsNotified = true;
            }
            return;
        }

        XsiClient xsiClient = callController.getXsiRequestManager();
        boolean hasActiveLocations = false;

        boolean mobilityDirty = false;
        try {
            // The BroadWorks version is fetched once from the SIP settings when still unknown,
            // because the branch below depends on it.
            if (CallController.getInstance().getCallSettingsData().isDirty(208)) {
                if (!CallSettings.getInstance().hasBroadworksVersion()) {
                    CallSettings.getInstance().setBroadWorksVersion(xsiClient.getSipSettings());
                }

                // When the version is not above 21, mobility is one profile written with
                // updateCallPreferencesWithFlag. The key form depends on whether the version is
                // above 20, and the profile is re-read and cached after the write.
                if (!CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                    boolean newMobilityKey = CallSettings.getInstance().isBroadWorksVersionAbove20();

                    UserProfile mobilityData = findMatchingMobilityData(userName);

                    if (mobilityData != null) {
                        if (mobilityData.isEnabled() != enable) {
                            mobilityData.setEnabled(enable);
                            xsiClient.updateCallPreferencesWithFlag(mobilityData, newMobilityKey);
                            mobilityData = xsiClient.getCallPreferences(newMobilityKey);
                            CallSettings.getInstance().setMobilityData(mobilityData);
                            mobilityDirty = true;
                        } else if (enable) {
                            // Reached only when the state already equals enable, so this sets
                            // true.
                            hasActiveLocations = mobilityData.isEnabled();
                        }
                    }
                } else {
                    // Above 21, overall mobility must be on before identities are examined. A
                    // matching identity in the wrong state is switched, and when enabling, any
                    // enabled identity counts as an active location.
                    boolean mobilityEnabled = xsiClient.getCallPreferences(true).isEnabled();

                    if (mobilityEnabled) {
                        for (MobileIdentity identity : xsiClient.getMobileIdentities()) {
                            if (StringUtils.phoneNumbersMatch(identity.getPhoneNumber(), userName)
                                    && identity.isEnabled() != enable) {
                                xsiClient.setIdentityAlertingEnabled(identity.getId(), enable);
                                CallSettings.getInstance().setIdentityEnabled(enable);
                                mobilityDirty = true;
                            } else if (enable && identity.isEnabled()) {
                                // any enabled identity counts as an active location
                                hasActiveLocations = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catching every Exception lets the Anywhere and Remote Office steps still run after a
            // failed mobility step.
            Logger2.logError(TAG, "Can't handle mobility data", e);
        }

        boolean anywhereDirty = false;
        try {
            // The matching Anywhere entry is written back keyed by its number, then the call
            // criteria are re-read and cached; only XsiException is caught here.
            CallAppearance matchingAnywhere = findMatchingAnywhere(userName);

            if (matchingAnywhere != null) {
                if (matchingAnywhere.isActive() != enable) {
                    matchingAnywhere.setActive(enable);
                    xsiClient.setDirectoryEntry(matchingAnywhere.getPhoneNumber(), matchingAnywhere);
                    CallAppearanceState callCriteria = xsiClient.getCallCriteria();
                    CallSettings.getInstance().setAnywhereData(callCriteria);
                    anywhereDirty = true;
                } else if (enable) {
                    hasActiveLocations = matchingAnywhere.isActive();
                }
            }
        } catch (XsiException e) {
            Logger2.logError(TAG, "Can't handle anywhere data", e);
        }

        boolean rofDirty = false;
        // A new CallForwarding keeps the number, options and extras and changes only the active
        // state. It is written under the same key 205 it was read with.
        if (!callController.ignoreRemoteOffice()) {
            try {
                CallForwarding matchingRemoteOffice = findMatchingRemoteOffice(userName);

                if (matchingRemoteOffice != null) {
                    if (matchingRemoteOffice.isActive() != enable) {
                        try {
                            // The inner catch keeps a failed write from setting rofDirty; the
                            // outer one covers the lookup.
                            xsiClient.updateServiceSettings(205,
                                    new CallForwarding(enable, matchingRemoteOffice.getPhoneNumber(), matchingRemoteOffice.getOptions(),
                                            matchingRemoteOffice.getExtras()));
                            rofDirty = true;
                        } catch (XsiException e) {
                            Logger2.logError(TAG, "Can't handle remote office data", e);
                        }
                    } else if (enable) {
                        hasActiveLocations = matchingRemoteOffice.isActive();
                    }
                }
            } catch (XsiException e) {
                Logger2.logError(TAG, "Can't handle remote office data", e);
            }
        }

        // Each message has an enable and a disable form, filled with the changed features' names.
        int allResource;
        int twoResource;
        int singleResource;
        if (enable) {
            allResource = R.string.push_notification_enable_all;
            twoResource = R.string.push_notification_enable_both;
            singleResource = R.string.push_notification_enable_one;
        } else {
            allResource = R.string.push_notification_disable_all;
            twoResource = R.string.push_notification_disable_both;
            singleResource = R.string.push_notification_disable_one;
        }

        // Re-arms the "no locations" toast. Example: enabling with nothing matched toasts once; an
        // identical next call stays silent; a call that turns Anywhere on clears the flag.
        if (anywhereDirty || mobilityDirty || rofDirty
                || hasActiveLocations || !enable) {
            noLocationsNotified = false;
        }

        // At most one toast: all three first, then pairs, then singles. Example: Anywhere and
        // Remote Office changed but not mobility gives twoResource with those two names.
        if (anywhereDirty && mobilityDirty && rofDirty) {
            try {
                ToastHelper.show(context, context.getString(allResource,
                        context.getString(R.string.callsettings_broadworks_anywhere),
                        context.getString(R.string.mobility_enabled),
                        context.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                // If formatting with the names throws, the bare message is shown.
                ToastHelper.show(context, context.getString(allResource));
            }
        } else if (mobilityDirty && rofDirty) {
            try {
                ToastHelper.show(context, context.getString(twoResource,
                        context.getString(R.string.mobility_enabled),
                        context.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                ToastHelper.show(context, context.getString(twoResource));
            }
        } else if (anywhereDirty && rofDirty) {
            try {
                ToastHelper.show(context, context.getString(twoResource,
                        context.getString(R.string.callsettings_broadworks_anywhere),
                        context.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                ToastHelper.show(context, context.getString(twoResource));
            }
        } else if (anywhereDirty && mobilityDirty) {
            try {
                ToastHelper.show(context, context.getString(twoResource,
                        context.getString(R.string.callsettings_broadworks_anywhere),
                        context.getString(R.string.mobility_enabled)));
            } catch (Exception e) {
                ToastHelper.show(context, context.getString(twoResource));
            }
        } else if (anywhereDirty) {
            try {
                ToastHelper.show(context, context.getString(singleResource,
                        context.getString(R.string.callsettings_broadworks_anywhere)));
            } catch (Exception e) {
                ToastHelper.show(context, context.getString(singleResource));
            }
        } else if (mobilityDirty) {
            try {
                ToastHelper.show(context, context.getString(singleResource,
                        context.getString(R.string.mobility_enabled)));
            } catch (Exception e) {
                ToastHelper.show(context, context.getString(singleResource));
            }
        } else if (rofDirty) {
            try {
                ToastHelper.show(context, context.getString(singleResource,
                        context.getString(R.string.callsettings_remote_office)));
            } catch (Exception e) {
                ToastHelper.show(context, context.getString(singleResource));
            }
        } else if (enable && !hasActiveLocations
                && !noLocationsNotified) {
            ToastHelper.show(context, context.getString(R.string.push_notification_no_locations));
            noLocationsNotified = true;
        }
    }

    /**
     * Returns a profile only when the cached settings exist and isDirty(208) holds, and the
     * profile id matches userName under the same match rule as above; otherwise null.
     */
    public static UserProfile findMatchingMobilityData(String userName) throws XsiException, NullPointerException {
        CallController callController = CallController.getInstance();
        CallSettings2 cachedCallSettingsData = callController.getCachedCallSettingsData();

        if (cachedCallSettingsData != null && cachedCallSettingsData.isDirty(208)) {
            UserProfile mobilityData = callController.getXsiRequestManager()
                    .getCallPreferences(CallSettings.getInstance().isBroadWorksVersionAbove20());

            if (mobilityData != null) {
                PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(userName, mobilityData.getId());
                boolean numberMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(match)
                        && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match);

                if (numberMatch) {
                    return mobilityData;
                }
            }
        }

        return null;
    }

    /**
     * Same gate as the mobility lookup; returns the first identity whose number matches userName,
     * else null.
     */
    public static MobileIdentity findMatchingIdentity(String userName) throws XsiException, NullPointerException {
        CallController callController = CallController.getInstance();

        CallSettings2 cachedCallSettingsData = callController.getCachedCallSettingsData();

        if (cachedCallSettingsData != null && cachedCallSettingsData.isDirty(208)) {
            for (MobileIdentity identity : callController.getXsiRequestManager().getMobileIdentities()) {
                if (StringUtils.phoneNumbersMatch(identity.getPhoneNumber(), userName)) {
                    return identity;
                }
            }
        }

        return null;
    }

    /**
     * Scans the call-criteria locations in order and returns the first matching one, so the
     * earliest duplicate wins. Gives null with no cached settings, no criteria or no match.
     */
    public static CallAppearance findMatchingAnywhere(String number) throws XsiException {
        CallController callController = CallController.getInstance();

        CallSettings2 cachedCallSettingsData = callController.getCachedCallSettingsData();

        if (cachedCallSettingsData != null && cachedCallSettingsData.isDirty(207)) {
            CallAppearanceState callCriteria = callController.getXsiRequestManager().getCallCriteria();

            if (callCriteria != null) {
                for (CallAppearance anywhereEntry : callCriteria.getLocations()) {
                    PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number, anywhereEntry.getPhoneNumber());
                    boolean numberMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(match)
                            && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match);

                    if (numberMatch) {
                        return anywhereEntry;
                    }
                }
            }
        }

        return null;
    }

    /**
     * An empty remote-office number returns null before any number comparison.
     */
    public static CallForwarding findMatchingRemoteOffice(String number) throws XsiException {
        CallController callController = CallController.getInstance();

        CallSettings2 cachedCallSettingsData = callController.getCachedCallSettingsData();

        if (cachedCallSettingsData != null && cachedCallSettingsData.isDirty(205)) {
            CallForwarding remoteOffice = callController.getXsiRequestManager().getServiceSettings(205);

            if (remoteOffice != null) {
                String userName = remoteOffice.getPhoneNumber();
                if (!TextUtils.isEmpty(userName)) {
                    PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number, userName);
                    boolean numberMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(match)
                            && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match);

                    if (numberMatch) {
                        return remoteOffice;
                    }
                }
            }
        }

        return null;
    }
}
