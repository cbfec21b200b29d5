/*
 * Stores push-related values and a one-time dialog flag in the default SharedPreferences through
 * static setter/getter pairs. They use the context taken from the CallController singleton when
 * the class is initialized, so that controller must be ready first. Setters use apply(), so a
 * getter called right afterwards sees the new value in memory before the disk write finishes.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

public final class PushPreferences {

    protected static final Context context = CallController.getInstance().getContext();

    public static void setOutgoingCallOption(int value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt("outgoing_call_option", value);
        editor.apply();
    }

    public static int getOutgoingCallOption() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns -1 when no option has been stored.
        return preferences.getInt("outgoing_call_option", -1);
    }

    public static void setPushToken(String token) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("push_token", token);
        editor.apply();
    }

    public static String getPushToken() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns null when no token has been stored. getStoredToken returns this same value.
        return prefs.getString("push_token",
                null);
    }

    public static String getStoredToken() {
        return getPushToken();
    }

    public static void setPushRegistrationId(String token) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("push_registration_id", token);
        editor.apply();
    }

    public static String getPushRegistrationId() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns null until a registration id has been stored.
        return prefs.getString("push_registration_id",
                null);
    }

    public static void dismissEmergencyLocationDialog() {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Writing false makes shouldShowEmergencyLocationDialog return false from then on, and
        // nothing here writes true back.
        editor.putBoolean("one_time_emergency_location_dialog", false);
        editor.apply();
    }

    public static boolean shouldShowEmergencyLocationDialog() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Defaults to true, so the dialog counts as due until dismissEmergencyLocationDialog runs.
        return prefs.getBoolean("one_time_emergency_location_dialog", true);
    }

    public static void setEmergencyRedirectUrl(String token) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("emergency_redirect_url", token);
        editor.apply();
    }

    public static String getEmergencyRedirectUrl() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns an empty string rather than null when no URL is stored.
        return prefs.getString("emergency_redirect_url",
                "");
    }
}
