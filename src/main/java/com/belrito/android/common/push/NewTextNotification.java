/*
 * Holds a new-text push; of its fields only jid and the silent-alert flag are read back.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
* this class implements the new Text messages push notifications.
*/


public final class NewTextNotification extends PushNotification {
    private String msgId;
    private String content;
    private String sender;
    private String jid;
    private boolean silentAlert;

    public NewTextNotification() {
        super(PushNotification.newTextType);
    }

    public final String getJid() {
        return jid;
    }

    public final boolean isSilentAlert() {
        return silentAlert;
    }

    public final void populate(HashMap<String, String> data) {
        msgId = getValueOrDefault(data, "msgId", "");
        content = getValueOrDefault(data, "content", "");
        sender = getValueOrDefault(data, "sender", "");
        jid = getValueOrDefault(data, "jid", "");
        // Boolean.parseBoolean is true only for "true", ignoring case, so a missing, empty or
        // other value such as "yes" gives false.
        silentAlert = Boolean.parseBoolean(getValueOrDefault(data, "silent-alert", Boolean.FALSE.toString()));
    }
}
