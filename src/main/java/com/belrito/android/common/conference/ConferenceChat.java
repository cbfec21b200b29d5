/*
 * Tracks one room chat: its id, the chat object it runs on (null means inactive), a duplicate-free
 * occupant list built from presence updates, and a typing timestamp that counts as typing for 5
 * seconds.
 */
package com.belrito.android.common.conference;

import com.belrito.xmpp.android.conference.PresenceUpdate;

import java.util.ArrayList;

/**
 * A conference (room) chat: the XMPP chat it runs on, the occupants seen in it and the time the
 * other side was last seen typing.
 */
public class ConferenceChat implements ChatSession {
    private static final long TYPING_SHOWN_MS = 5000;

    private final String id;
    private final org.jivesoftware.smack.b_2 chat;
    private final ArrayList<String> occupants = new ArrayList<String>();
    private long typingSince;

    public ConferenceChat(String id, org.jivesoftware.smack.b_2 chat) {
        this.id = id;
        this.chat = chat;
    }

    @Override
    public String getId() {
        return id;
    }

    public org.jivesoftware.smack.b_2 getChat() {
        return chat;
    }

    @Override
    public boolean isActive() {
        return chat != null;
    }

    @Override
    public synchronized void handlePresence(PresenceUpdate presence) {
        // The contains check keeps each jid only once; a second presence from the same jid changes
        // nothing.
        if (!occupants.contains(presence.getJid())) {
            occupants.add(presence.getJid());
        }
    }

    public synchronized ArrayList<String> getOccupants() {
        // Returns a copy made under the lock, so callers can iterate over it while presences keep
        // arriving.
        return new ArrayList<String>(occupants);
    }

    public void showTypingIndicator() {
        typingSince = System.currentTimeMillis();
    }

    public boolean isTyping() {
        // For example, typing is shown at t=10000 ms: at 14999 the difference of 4999 is below
        // 5000, giving true, and at 15000 it gives false.
        return System.currentTimeMillis() - typingSince < TYPING_SHOWN_MS;
    }
}
