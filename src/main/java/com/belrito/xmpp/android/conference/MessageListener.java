package com.belrito.xmpp.android.conference;

import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.model.ServiceInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Told by AccountManager2 about the connection, the roster, vCards and rooms.
 */
public interface MessageListener {
    /** The session is up: after a login (false) or an automatic reconnection (true). */
    void onConnectionChanged(boolean reconnected);

    void onConnectFailed();

    void onConnectionError(Exception e);

    void onDisconnected();

    void onStopped();

    void onContactsLoaded(ArrayList<ServiceInfo> contacts);

    void onVCardLoaded(String user);

    void onOwnVCardLoaded(String name, byte[] photo, String ownRoomId, CallAddress callAddress);

    void onAvatarChanged();

    void onMultichatInvitation(String roomJid, String inviter, String reason);

    void onRoomCreated(RoomDetails room);

    void onRoomUpdated(RoomDetails room);

    void onRoomClosed(String room, boolean byOwner);

    void onRoomsLoaded(Collection<org.jivesoftware.a.b.b> rooms);

    void onGuestLinkChanged(String inviterName, String room, int eventType);
}
