/*
 * Stores user switches and a few values in the app's default SharedPreferences, with a static
 * setter and getter for each key. Every method looks the preferences up again through the shared
 * static context, so a getter always sees the latest value in memory. Setters use apply(), which
 * updates memory at once and writes to disk in the background. Each getter supplies its own
 * default for a key that was never written.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;

public class AppSettings {

    protected static final String LOG_TAG = Logger2.getLogTag(AppSettings.class);
    /**
     * Taken once, when the class is first initialized, from the CallController singleton. That
     * controller must already hold a context before any setting here is first touched.
     */
    protected static final Context context = CallController.getInstance().getContext();

    public static void setCallQualityInfoEnabled(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();

        // The key is a repeated literal, not a shared constant, so it must match the string read
        // in isCallQualityInfoEnabled exactly.
        editor.putBoolean("is_call_quality_info_enabled", value);
        editor.apply();
    }

    public static boolean isCallQualityInfoEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false, so quality info stays off until the setter has run.
        return preferences.getBoolean("is_call_quality_info_enabled", false);
    }

    public static void setLoggingEnabled(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("is_logging_enabled", value);
        editor.apply();
    }

    public static boolean isLoggingEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Like the other diagnostic flags here, logging reads as off until it is explicitly
        // enabled.
        return preferences.getBoolean("is_logging_enabled", false);
    }

    public static void setLogWritingEnabled(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("is_log_writing_enabled", value);
        editor.apply();
    }

    public static boolean isLogWritingEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("is_log_writing_enabled", false);
    }

    public static void setPacketLoggingEnabled(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("is_packet_logging_enabled", value);
        editor.apply();
    }

    public static boolean isPacketLoggingEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("is_packet_logging_enabled", false);
    }

    public static void setCrashReportingEnabled(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("is_crash_reporting_enabled", value);
        editor.apply();
    }

    public static boolean isCrashReportingEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("is_crash_reporting_enabled", false);
    }

    public static void setPersonaManagement(int persona) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putInt("persona_management", persona);
        editor.apply();
    }

    public static int getPersonaManagement() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A value that was never written reads as 3, not as a sentinel, so callers cannot tell an
        // unset value from a stored 3.
        return preferences.getInt("persona_management", 3);
    }

    public static void setVoipModeActive(boolean active) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        // Written under the same key that isVoipModeActive reads, and that getter defaults to true
        // when this has never been called.
        editor.putBoolean("key_voip_mode_active", active);
        editor.apply();
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        // The key must match the one read in isVoipOverCellularEnabled letter for letter, or
        // stored values would not be found.
        editor.putBoolean("key_voip_over_celluar_enabled", enabled);
        editor.apply();
    }

    public static boolean isVoipOverCellularEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Unlike the diagnostic flags, this defaults to true, so VoIP over cellular is allowed
        // until it is disabled.
        return preferences.getBoolean("key_voip_over_celluar_enabled", true);
    }

    public static void setOwnPhoneNumber(String phoneNumber) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        // Per the SharedPreferences contract, putting null removes the key, so a later read gets
        // the default again.
        editor.putString("own_phone_number", phoneNumber);
        editor.apply();
    }

    public static String getOwnPhoneNumber() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns an empty string rather than null when no number is stored, so callers can test
        // isEmpty without a null check.
        return preferences.getString("own_phone_number", "");
    }

    public static boolean isVoipModeActive() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true when setVoipModeActive has never been called.
        return preferences.getBoolean("key_voip_mode_active", true);
    }
}
