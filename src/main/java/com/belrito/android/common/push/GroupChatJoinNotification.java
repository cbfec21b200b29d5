/*
 * Holds a group chat join push as a GuestQueryExtension filled from the payload, together with the
 * alertEnabled flag given at construction.
 */
package com.belrito.android.common.push;

import com.belrito.xmpp.android.conference.GuestQueryExtension;

import java.util.HashMap;

/**
 * This class holds the data of a group chat join push notification
 */

public final class GroupChatJoinNotification extends PushNotification {
    /**
     * Created eagerly, so getRoom never returns null, even before populate.
     */
    private GuestQueryExtension mucRoom = new GuestQueryExtension();
    private boolean alertEnabled;

    public GroupChatJoinNotification(boolean alertEnabled) {
        super(PushNotification.gcJoinType);
        this.alertEnabled = alertEnabled;
    }

    public final GuestQueryExtension getRoom() {
        return mucRoom;
    }

    public final void populate(HashMap<String, String> data) {
        mucRoom.setMucRoom(getValueOrDefault(data, "mucroom", ""));
        // A missing or empty timeout becomes "0"; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of populate.
        String timeout = getValueOrDefault(data, "timeout", "0");
        mucRoom.setTimeout(Integer.parseInt(timeout));
        mucRoom.setDisplayName(getValueOrDefault(data, "displayName", ""));
        // The push's sender key supplies the room's jid.
        mucRoom.setJid(getValueOrDefault(data, "sender", ""));
    }

    public final boolean getAlertEnabled() {
        return alertEnabled;
    }
}
