package com.belrito.xmpp.android.conference;

/**
 * Connection state of the XMPP session, as relayed by XmppLoginHandler.
 */
public interface ConnectionListener {
    void onConnectionChanged(boolean connected);

    void onConnected();

    void onConnectionError(Exception e);

    void onDisconnected();

    void onReconnecting();
}
