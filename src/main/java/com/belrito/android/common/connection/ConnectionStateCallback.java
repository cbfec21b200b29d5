package com.belrito.android.common.connection;

/**
 * Receives the state changes of the XMPP connection.
 */
public interface ConnectionStateCallback {

    void onConnected();

    void onReconnected();

    /** The connection attempt failed. */
    void onConnectionFailed();

    /** The server refused the credentials or the certificate. */
    void onUnauthorised();

    /** An established connection broke. */
    void onConnectionLost();

    void onDisconnected();
}
