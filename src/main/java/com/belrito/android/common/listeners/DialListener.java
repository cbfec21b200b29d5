package com.belrito.android.common.listeners;

/**
 * A number to dial from a contact card.
 */
public interface DialListener
{
    void onDial(String number);
}
