package com.belrito.android.common.conference;

import com.belrito.xmpp.android.conference.PresenceUpdate;

/**
 * A chat the conference controller keeps track of, found by its id (a jid or a room join id).
 */
public interface ChatSession {
    String getId();

    boolean isActive();

    void handlePresence(PresenceUpdate presence);
}
