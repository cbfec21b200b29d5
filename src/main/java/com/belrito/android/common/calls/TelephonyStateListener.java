package com.belrito.android.common.calls;

/**
 * Receives the mobile phone's call state changes.
 */
public interface TelephonyStateListener {

    /**
     * @param state one of the TelephonyManager.CALL_STATE_ values
     * @param incomingNumber the ringing number, if known
     */
    void onCallStateChanged(int state, String incomingNumber);
}
