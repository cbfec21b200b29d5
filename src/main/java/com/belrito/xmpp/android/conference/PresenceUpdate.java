package com.belrito.xmpp.android.conference;

/**
 * A presence change in a room: the occupant's address and the room it was seen in.
 */
public final class PresenceUpdate {
    private final String jid;
    private final org.jivesoftware.a.b.e room;

    public PresenceUpdate(String jid, org.jivesoftware.a.b.e room) {
        this.jid = jid;
        this.room = room;
    }

    public String getJid() {
        return jid;
    }

    public org.jivesoftware.a.b.e getPresence() {
        return room;
    }
}
