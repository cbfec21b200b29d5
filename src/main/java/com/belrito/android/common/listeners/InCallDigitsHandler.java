package com.belrito.android.common.listeners;

/**
 * Receives the digits typed on the dialer in chooser mode (DTMF during a call goes to the call manager).
 */
public interface InCallDigitsHandler
{
    void sendDigits(String digits);
}
