package com.belrito.android.common.connection;

/**
 * Follows the SIP sign-in of SipConnectionManager.
 */
public interface SipConnectionListener extends CallAvailabilityListener {

    void onSipLoginCompleted();

    /** Signed in again quickly from a stored registration (e.g. after a push). */
    void onSipQuickLoginCompleted();

    void onSipLogoutCompleted();
}
