package com.belrito.uss;

/**
 * Receives the screen-sharing engine's log lines.
 */
public interface IUssLoggingCallbackListener {

    void onLog(String message, String tag);
}
