package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * This class implements the deregister to push notifications mechanism.
 *
 */
public final class DeregisterNotification extends PushNotification {
    private String user;
    private String reason;

    public DeregisterNotification() {
        super(PushNotification.deregisterType);
    }

    /**
     * This method returns the needed reason due to data.
     *
     * @return the needed reason due to data
     */
    public final String getReason() {
        return reason;
    }

    /**
     * This method set the notification pushed data.
     *
     * @param data the pushed data.
     */
    public final void populate(HashMap<String, String> data) {
        // Missing or empty keys become "", so after populate getReason never returns null and
        // matches neither reason the handler acts on.
        user = getValueOrDefault(data, "user", "");
        reason = getValueOrDefault(data, "reason", "");
    }
}
