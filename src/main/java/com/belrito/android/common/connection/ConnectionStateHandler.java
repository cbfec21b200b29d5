package com.belrito.android.common.connection;

/**
 * The SIP sign-in as the sign-in orchestrator drives it.
 */
public interface ConnectionStateHandler {

    void addListener(SipConnectionListener listener);

    void removeListener(SipConnectionListener listener);

    /** Signs in again with the given SIP configuration. */
    void reconnectSip(String sipConfig);

    void requestLogout();

    boolean isSipConnecting();

    boolean isSipDisconnected();

    void initXsi();

    boolean isPushAvailable();

    boolean isPushUnavailable();

    void logout();
}
