package com.belrito.android.common.listeners;

/**
 * Guest links of a room and guest requests.
 */
public interface GuestLinkListener
{
    void copyGuestLink(String guestLink, String guestNumber, String roomName, int type);

    void onGuestRequestDismissed();
}
