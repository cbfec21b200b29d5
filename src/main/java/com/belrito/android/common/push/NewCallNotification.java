/*
 * Holds a new-call push: sender and calling number for the missed-call path, plus the whole
 * payload as extras for the SIP call manager.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * This class implements the functionality of the new call notifications.
 */

public final class NewCallNotification extends PushNotification {
    private String sender;
    private String callingNumber;
    private HashMap<String, String> extras;

    public NewCallNotification() {
        super(PushNotification.newCallType);
    }


    public final String getSender() {
        return sender;
    }


    public final String getCallingNumber() {
        return callingNumber;
    }

    public final HashMap<String, String> getExtras() {
        return extras;
    }


    public final void populate(HashMap<String, String> data) {
        sender = getValueOrDefault(data, "sender", "");
        callingNumber = getValueOrDefault(data, "callingNumber", "");
        // The payload map itself is stored, not a copy, so later changes to it show through
        // getExtras.
        extras = data;
    }
}
