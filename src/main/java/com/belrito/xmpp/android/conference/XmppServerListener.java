/*
 * Callback contract for results coming back from the server. Roster changes arrive as collections
 * of JIDs, lookups report by JID or as a list of contacts, and the remaining methods deliver
 * profile, room, presence-rule and session changes.
 */
package com.belrito.xmpp.android.conference;

import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.model.ServiceInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Roster, vCard, profile, room, contact storage and presence-rule results from the server.
 */
public interface XmppServerListener {
    void onContactsAdded(Collection<String> jids);

    void onContactsRemoved(Collection<String> jids);

    void onContactsUpdated(Collection<String> jids);

    void onResultsReceived(ArrayList<ServiceInfo> contacts);

    void onVCardRetrieved(String jid);

    void onProfileLoaded(String mood, byte[] avatarHash, String sipAccount, CallAddress conferenceAccess);

    void onRoomChanged(Collection<org.jivesoftware.a.b.b> rooms);

    void onExtendedData(ExtendedPresenceManager data);

    void onStatusUpdate(ArrayList<CprItem> rules);

    void onSessionEnded();

    void onAvatarUpdated();
}
