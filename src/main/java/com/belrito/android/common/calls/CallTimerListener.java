package com.belrito.android.common.calls;

/**
 * Receives each tick of a call clock.
 */
public interface CallTimerListener {

    /**
     * @param timeNow the call age formatted as m:ss, or h:mm:ss from one hour on
     */
    void onTimeChanged(String timeNow);
}
