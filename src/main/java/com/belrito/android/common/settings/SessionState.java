package com.belrito.android.common.settings;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Whether the user is actively using the app, i.e. it is in the foreground.
 */
public final class SessionState {

    private SessionState() {
    }

    public static boolean isActive() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        return app != null && !app.isInBackground();
    }
}
