package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * This class implements the functionality of the invite notification mechanism.
 *
 */
public final class MucInviteNotification extends PushNotification {
    private String jid;
    private String inviter;
    private String inviterJid;
    private boolean notifyOnly;

    /**
     * The caller passes whether the SIP profile was active on arrival. When true, the handler does
     * not call notifyChat.
     */
    public MucInviteNotification(boolean notifyOnly) {
        super(PushNotification.mucInviteType);
        this.notifyOnly = notifyOnly;
    }

    /**
     * This method returns the JID.
     *
     * @return the JID
     */
    public final String getJid() {
        return jid;
    }

    /**
     * This method returns the inviter.
     *
     * @return the inviter
     */
    public final String getInviter() {
        return inviter;
    }

    /**
     * This method returns the inviter JID
     *
     * @return the inviter JID
     */
    public final String getInviterJid() {
        return inviterJid;
    }

    public final boolean getNotifyOnly() {
        return notifyOnly;
    }

    /**
     * This method set the notification pushed data.
     *
     * @param data the pushed data.
     */
    public final void populate(HashMap<String, String> data) {
        jid = getValueOrDefault(data, "jid", "");
        // The "jid" key takes precedence and "room-jid" is the fallback. If both are missing, jid
        // stays an empty string.
        if (TextUtils.isEmpty(jid)) {
            jid = getValueOrDefault(data, "room-jid", "");
        }
        inviter = getValueOrDefault(data, "room-inviter", "");
        inviterJid = getValueOrDefault(data, "room-inviter-jid", "");
    }
}
