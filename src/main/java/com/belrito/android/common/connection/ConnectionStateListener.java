package com.belrito.android.common.connection;

/**
 * Told when the chat (XMPP) sign-in or sign-out of ConnectionManager has finished, whether it
 * succeeded or not.
 */
public interface ConnectionStateListener {

    void onLoginCompleted();

    void onLogoutCompleted();
}
