package com.belrito.android.common.connection;

/**
 * The sign-in orchestrator's view of its parts: the SIP sign-in (SipConnectionManager) and the
 * chat sign-in (ConnectionManager).
 */
public interface SipListener extends SipConnectionListener, ConnectionStateListener {
}
