package com.belrito.xmpp.android.conference;

import com.belrito.xmpp.android.extended.ExtendedPresenceManager;

import java.util.ArrayList;

/**
 * Receives the conference-side events of AccountManager2: room joins, guest queries, custom
 * presence rules and contact storage changes. As a roster listener it also gets presence updates.
 */
public interface ConferenceListener extends org.jivesoftware.smack.s {
    void onRoomJoinFailed(String roomName, boolean registrationRequired);

    void onGuestQuery(GuestQueryExtension query);

    void onGuestDeclined(GuestQueryExtension query);

    void onServerDeclined(String roomName);

    void onCprError();

    void onCprReceived(ArrayList<CprItem> rules);

    void onSessionChanged(ExtendedPresenceManager session);
}
