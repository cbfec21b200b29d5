/*
 * Relays the service's connection, roster, vCard, room and guest events to the listeners in the
 * shared registry, or to the SIP manager for room creation, guest links and declines. Each event
 * looks up the registry again and keeps no state of its own. The only state it writes is the
 * account's connected flag, which it sets before telling the connection listeners.
 */
package com.belrito.android.contacts;

import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.conference.ConferenceListener;
import com.belrito.xmpp.android.conference.ConnectionListener;
import com.belrito.xmpp.android.conference.CprItem;
import com.belrito.xmpp.android.conference.GuestQueryExtension;
import com.belrito.xmpp.android.conference.XmppPacketListener;
import com.belrito.xmpp.android.conference.MessageListener;
import com.belrito.xmpp.android.conference.RoomDetails;
import com.belrito.xmpp.android.conference.XmppServerListener;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.model.ServiceInfo;
import com.belrito.xmpp.android.state.ListenerRegistry;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registered on the service's listener registry by XmppManager.startXmpp: turns the service's
 * message, conference and roster events into the connection, server and packet callbacks of the
 * listeners XmppManager put on the same registry.
 */
public final class XmppLoginHandler implements MessageListener, ConferenceListener {
    /**
     * Created eagerly, so every caller gets the same instance that is registered on the registry.
     */
    private static final XmppLoginHandler instance = new XmppLoginHandler();

    private XmppLoginHandler() {
    }

    public static XmppLoginHandler getInstance() {
        return instance;
    }

    private static ListenerRegistry hub() {
        // The registry is fetched on every call, so listeners added or removed between events take
        // part in the next one.
        return AccountManager2.getInstance(ClientCommonApplication.getInstance()).getListeners();
    }

    /** The account's connection state, which XmppManager.isConnected reports. */
    private static void setConnected(boolean connected) {
        // Goes through the application-wide AccountManager2 singleton, so the flag is shared with
        // every caller of that account.
        AccountManager2.getInstance(ClientCommonApplication.getInstance()).getAccount().setConnected(connected);
    }

    @Override
    public void onConnectionChanged(boolean reconnected) {
        // The flag is set before the loop, so a listener that checks the connection state inside
        // its callback already sees it as connected.
        setConnected(true);
        // The listeners are told true here whatever the reconnected argument holds.
        for (ConnectionListener listener : hub().getConnectionListeners()) {
            listener.onConnectionChanged(true);
        }
    }

    @Override
    public void onConnectFailed() {
        // The flag is cleared first, so listeners that query the state during the callback see it
        // as disconnected.
        setConnected(false);
        for (ConnectionListener listener : hub().getConnectionListeners()) {
            // No exception object exists for this failure, so listeners get null and must allow
            // for a null cause.
            listener.onConnectionError(null);
        }
    }

    @Override
    public void onConnectionError(Exception e) {
        // Same order as the other connection events: the flag is cleared, then every connection
        // listener gets the exception.
        setConnected(false);
        for (ConnectionListener listener : hub().getConnectionListeners()) {
            listener.onConnectionError(e);
        }
    }

    @Override
    public void onDisconnected() {
        // This path is also reached from onStopped, so listeners hear a plain disconnect either
        // way.
        setConnected(false);
        for (ConnectionListener listener : hub().getConnectionListeners()) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onStopped() {
        // the service stopped on request (stopXmpp): the service reports no onDisconnected on this
        // path, so the connection listeners hear it here (ConnectionManager moves on from it)
        onDisconnected();
    }

    @Override
    public void onContactsLoaded(ArrayList<ServiceInfo> contacts) {
        // The service's loaded contact list is handed to every server listener as the same list
        // object.
        for (XmppServerListener listener : hub().getServerListeners()) {
            listener.onResultsReceived(contacts);
        }
    }

    @Override
    public void onVCardLoaded(String user) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            listener.onVCardRetrieved(user);
        }
    }

    @Override
    public void onOwnVCardLoaded(String name, byte[] photo, String ownRoomId, CallAddress callAddress) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            // The own profile goes to every server listener with the name, photo bytes, own room
            // id and call address unchanged.
            listener.onProfileLoaded(name, photo, ownRoomId, callAddress);
        }
    }

    @Override
    public void onAvatarChanged() {
        for (XmppServerListener listener : hub().getServerListeners()) {
            listener.onAvatarUpdated();
        }
    }

    @Override
    public void onMultichatInvitation(String roomJid, String inviter, String reason) {
        for (XmppPacketListener listener : hub().getPacketListeners()) {
            // Only the packet listeners in the registry hear of the invitation.
            listener.onChatInvite(inviter, roomJid, inviter);
        }
    }

    @Override
    public void onRoomCreated(RoomDetails room) {
        // Room creation goes straight to the SIP manager; no registry listener is told.
        ClientCommonApplication.getInstance().getSipManager().onRoomCreated(room);
    }

    @Override
    public void onRoomUpdated(RoomDetails room) {
    }

    @Override
    public void onRoomClosed(String room, boolean byOwner) {
    }

    @Override
    public void onRoomsLoaded(Collection<org.jivesoftware.a.b.b> rooms) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            listener.onRoomChanged(rooms);
        }
    }

    @Override
    public void onGuestLinkChanged(String inviterName, String room, int eventType) {
        // the room's guest link and guest number, as "link,number" (null when the room has none)
        String[] parts = inviterName == null ? new String[2] : inviterName.split(",", 2);
        // Splitting with a limit of 2 keeps any later commas in the second part: "a,b,c" gives "a"
        // and "b,c". A null value gives two nulls.
        ClientCommonApplication.getInstance().getSipManager().onGuestLinkChanged(parts[0], parts[1], room, eventType);
    }

    // ---- conference events ----

    @Override
    public void onRoomJoinFailed(String roomName, boolean registrationRequired) {
        // A failed room join is reported as a connection error. For room "r1" with registration
        // required, the message reads "cannot join r1: registration-required(407)".
        for (ConnectionListener listener : hub().getConnectionListeners()) {
            listener.onConnectionError(new Exception("cannot join " + roomName
                    + (registrationRequired ? ": registration-required(407)" : "")));
        }
    }

    @Override
    public void onGuestQuery(GuestQueryExtension query) {
        for (XmppPacketListener listener : hub().getPacketListeners()) {
            listener.onGuestRequest(query);
        }
    }

    @Override
    public void onGuestDeclined(GuestQueryExtension query) {
        // Declined guests are handled by the SIP manager, not by registry listeners.
        ClientCommonApplication.getInstance().getSipManager().removeGuestsFrom(query.d_());
    }

    @Override
    public void onServerDeclined(String roomName) {
        // The SIP manager cancels the pending invite for the room the server declined.
        ClientCommonApplication.getInstance().getSipManager().cancelInvite(roomName);
    }

    @Override
    public void onCprError() {
        // A custom presence rule error reaches server listeners as onSessionEnded.
        for (XmppServerListener listener : hub().getServerListeners()) {
            listener.onSessionEnded();
        }
    }

    @Override
    public void onCprReceived(ArrayList<CprItem> rules) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            // Received custom presence rules reach server listeners as onStatusUpdate, with the
            // same list.
            listener.onStatusUpdate(rules);
        }
    }

    @Override
    public void onSessionChanged(ExtendedPresenceManager session) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            listener.onExtendedData(session);
        }
    }

    // ---- roster events ----

    @Override
    public void a(Collection<String> addresses) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            // New roster addresses go to every server listener as onContactsAdded.
            listener.onContactsAdded(addresses);
        }
    }

    // b = entries deleted, c = entries updated (as AccountManager2 hands them on)
    @Override
    public void b(Collection<String> addresses) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            // Passed on unchanged as onContactsRemoved.
            listener.onContactsRemoved(addresses);
        }
    }

    @Override
    public void c(Collection<String> addresses) {
        for (XmppServerListener listener : hub().getServerListeners()) {
            // Passed on unchanged as onContactsUpdated.
            listener.onContactsUpdated(addresses);
        }
    }

    @Override
    public void a(org.jivesoftware.smack.c.h presence) {
        for (XmppPacketListener listener : hub().getPacketListeners()) {
            // Each packet listener gets the same presence object through its own a method.
            listener.a(presence);
        }
    }
}
