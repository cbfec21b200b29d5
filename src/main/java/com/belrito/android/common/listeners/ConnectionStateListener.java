package com.belrito.android.common.listeners;

/**
 * State of the chat (XMPP) connection as shown by the main screen.
 */
public interface ConnectionStateListener extends ConnectionListener
{
    void onConnected();

    void onConnectionFailed();

    void onConnectionRestored();
}
