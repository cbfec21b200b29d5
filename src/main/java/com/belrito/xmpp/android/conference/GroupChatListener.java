package com.belrito.xmpp.android.conference;

/**
 * Everything a group chat entry listens to on its room: participant status, own user status,
 * subject changes and the room's packets.
 */
public interface GroupChatListener extends org.jivesoftware.a.b.d, org.jivesoftware.a.b.h, org.jivesoftware.a.b.k,
        org.jivesoftware.smack.m {
}
