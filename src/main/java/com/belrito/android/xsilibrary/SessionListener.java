package com.belrito.android.xsilibrary;

/**
 * Told when the server no longer accepts the session's credentials.
 */
public interface SessionListener {

    void onSessionLost();
}
