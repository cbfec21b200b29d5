/*
 * Static pass-through between the settings screens and AppPreferences: each getter or setter
 * forwards to one AppPreferences call and keeps no state of its own. getRememberPasswordSetting is
 * the only member that reads SharedPreferences directly.
 */
package com.belrito.android.common.settings;

import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;

/**
 * The user's own settings as the settings screens read and write them. Each one is kept under the
 * AppSettings/AppPreferences key of the same meaning, so the rest of the app sees the same value.
 */
public final class UserPreferences {

    /**
     * Has no instances; every member is static.
     */
    private UserPreferences() {
    }

    public static boolean isLoggingEnabled() {
        return AppPreferences.isLoggingEnabled();
    }

    public static void setLoggingEnabled(boolean value) {
        AppPreferences.setLoggingEnabled(value);
    }

    public static boolean isLogWritingEnabled() {
        return AppPreferences.isLogWritingEnabled();
    }

    public static void setLogWritingEnabled(boolean value) {
        AppPreferences.setLogWritingEnabled(value);
    }

    public static boolean isPacketLoggingEnabled() {
        return AppPreferences.isPacketLoggingEnabled();
    }

    public static void setPacketLoggingEnabled(boolean value) {
        AppPreferences.setPacketLoggingEnabled(value);
    }

    public static boolean isCrashReportingEnabled() {
        return AppPreferences.isCrashReportingEnabled();
    }

    public static void setCrashReportingEnabled(boolean value) {
        AppPreferences.setCrashReportingEnabled(value);
    }

    /**
     * Write-only from here: no getter for this value is offered in this class.
     */
    public static void setCallQualityInfoEnabled(boolean value) {
        AppPreferences.setCallQualityInfoEnabled(value);
    }

    public static boolean isRememberPassword() {
        return AppPreferences.isRememberPassword();
    }

    public static void setRememberPassword(boolean value) {
        AppPreferences.setRememberPassword(value);
    }

    /**
     * -1 leaves remember-password to the user; 0 and 1 are a fixed off/on set for the device.
     */
    public static int getRememberPasswordSetting() {
        // Needs CallController.getInstance() to be non-null and hold a context, so calling this
        // before the controller exists fails. It reads the app's default SharedPreferences; when
        // the key was never written the result is -1, so the user chooses.
        return PreferenceManager.getDefaultSharedPreferences(CallController.getInstance().getContext())
                .getInt("remember_password_setting", -1);
    }

    public static String getUsername() {
        // The name comes from the last logged-in user record, so it may be set while nobody is
        // signed in.
        return AppPreferences.getLastLoggedInUser();
    }

    /**
     * Comes from the session password, not from a remembered one.
     */
    public static String getPassword() {
        return AppPreferences.getSessionPassword();
    }

    public static String getNameDisplayOrder() {
        return AppPreferences.getDisplayNameOrder();
    }

    public static void setNameDisplayOrder(String order) {
        AppPreferences.setDisplayNameOrder(order);
    }

    public static String getNameSortOrder() {
        return AppPreferences.getSortNameOrder();
    }

    public static void setNameSortOrder(String order) {
        AppPreferences.setSortNameOrder(order);
    }

    public static String getShortNameFormat() {
        return AppPreferences.getShortName();
    }

    public static void setShortNameFormat(String format) {
        AppPreferences.setShortName(format);
    }

    public static String getHelpUrl() {
        return AppPreferences.getConfigHelpUrl();
    }
}
