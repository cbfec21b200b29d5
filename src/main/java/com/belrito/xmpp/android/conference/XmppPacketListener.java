package com.belrito.xmpp.android.conference;

/**
 * Chats, room presences, typing, invitations and guest requests; a(Presence) gets every roster
 * presence packet.
 */
public interface XmppPacketListener {
    void onIncomingChat(String jid);

    void onChatEnded(String jid);

    void onPresenceReceived(PresenceUpdate presence);

    void onPresenceUnavailable(PresenceUpdate presence);

    void onChatInvite(String from, String room, String inviter);

    void onTyping(String contact, boolean isTyping);

    void onJoinInvite(String profileUrl, String proposedPassword, int messageId);

    void onGuestRequest(GuestQueryExtension guest);

    void a(org.jivesoftware.smack.c.h presence);
}
