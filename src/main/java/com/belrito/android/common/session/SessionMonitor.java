package com.belrito.android.common.session;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Tells whether a signed-in session exists, so a lost connection is only reported while one does.
 */
public final class SessionMonitor {

    private static final SessionMonitor instance = new SessionMonitor();

    private SessionMonitor() {
    }

    public static SessionMonitor getInstance() {
        return instance;
    }

    public static boolean isActive() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        return app != null && app.isLoggedIn();
    }
}
