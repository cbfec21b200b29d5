/*
 * Holds a ring splash push: caller fields read from the payload, with the calling number reduced
 * to its user part or replaced by a localized unknown-caller text.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.UiUtils;

import org.belrito.client.common.R;

import java.util.HashMap;

/**
 * This class implements the Ring Splash mechanism.
 *
 */
public final class RingSplashNotification extends PushNotification {
    private String user;
    private String sender;
    private String passertedIdentity;
    private boolean isPrivate;
    private String callingNumber;

    public RingSplashNotification() {
        super(PushNotification.ringSplashType);
    }

    /**
     * This method set the notification pushed data.
     *
     * @param data the pushed data.
     */
    public final void populate(HashMap<String, String> data) {
        user = getValueOrDefault(data, "user", "");
        sender = getValueOrDefault(data, "sender", "");
        passertedIdentity = getValueOrDefault(data, "passertedIdentity", "");
        // privacy is true only for "true", ignoring case; a missing or other value gives false.
        isPrivate = Boolean.parseBoolean(getValueOrDefault(data, "privacy", "false"));
        callingNumber = getValueOrDefault(data, "callingNumber", "");
        // An empty calling number becomes the call_unknown string, which needs the call
        // controller's context at populate time; otherwise UiUtils.getUserPart is applied to the
        // number.
        if (TextUtils.isEmpty(callingNumber)) {
            Context context = CallController.getInstance().getContext();
            callingNumber = context.getString(R.string.call_unknown);
        } else {
            callingNumber = UiUtils.getUserPart(callingNumber);
        }
    }
}
