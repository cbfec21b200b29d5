/*
 * Callback interface for server events; implementers receive room details, configuration values
 * with an integer checksum, and login state as plain arguments.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.conference.RoomDetails;

public interface ServerListener {
    void onServerReset();
    void onRoomUpdated(RoomDetails roomDetails);
    void onServerConfigured(String url, String user, String password, int crc);
    void onLoginStateChanged(boolean loggedIn);
    void onServerUnreachable();
}
