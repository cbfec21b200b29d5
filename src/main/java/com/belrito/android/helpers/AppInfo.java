/*
 * Static helpers that assemble identifying strings for the running app: a user-agent text, a
 * device id, version text and a resource URI. Values are read from CallController and DeviceInfo
 * on every call and nothing is cached, so results follow their current state.
 */
package com.belrito.android.helpers;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.DeviceInfo;
import org.belrito.common.resources.ResourceIds;

public final class AppInfo {

    public static String getUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder();
        // Result shape: "bc-uc - <app name> (<version>  Android Mobile)", or "Android Tablet" when
        // the controller reports a tablet.
        userAgent.append("bc-uc").append(" - ").append(CallController.getInstance().getApplicationName());
        userAgent.append(" (").append(DeviceInfo.getVersionName(context)).append(" ");
        if (CallController.getInstance().isTablet()) {
            userAgent.append(" Android Tablet");
        } else {
            userAgent.append(" Android Mobile");
        }
        userAgent.append(")");
        return userAgent.toString();
    }

    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String applicationPackage = CallController.getInstance().getContext().getPackageName();
        String username = CallController.getInstance().getCurrentUsername();
        // Example: id "x", package "a.b" and user "u@d" give "xa-b-Android-u-d" after the
        // replacements below; a null part becomes the text "null".
        String deviceId = androidId + applicationPackage + "-Android-" + username;
        return deviceId.replace(".", "-").replace("@", "-");
    }

    public static String getVersionName(Context context) {
        return DeviceInfo.getVersionName(context);
    }

    /**
     * The version name with the build number, for log reports.
     */
    public static String getVersionInfo(Context context) {
        return DeviceInfo.getVersionName(context) + " (" + DeviceInfo.getBuildNumber(context) + ")";
    }

    public static Uri getResourceUri(Context context) {
        // The path ends in the decimal integer id of the string resource, not the string's text.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + ResourceIds.Strings.message);
    }

}
