package com.belrito.call911;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native emergency-location (911) module. Plain: a verification hands the
 * session page to the listeners as the page where the location is confirmed, waits for the
 * status and reports the location verified. No server is asked.
 */
public class Call911 {

    private final Call911Configuration configuration;
    private final CopyOnWriteArrayList<ICall911EventsListener> listeners =
            new CopyOnWriteArrayList<ICall911EventsListener>();
    private volatile boolean verifying;

    /**
     * The native module's start-up hook; nothing to load here.
     */
    public static void debugHelper() {
    }

    public Call911(Call911Configuration configuration) {
        this.configuration = configuration;
    }

    public void addEventsListener(ICall911EventsListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts a verification on its own thread.
     *
     * @return false without a session address
     */
    public boolean startVerifyLocation() {
        final String url = configuration.sessionRequestURL;
        if (url == null || url.isEmpty()) {
            return false;
        }
        verifying = true;
        new Thread("Call911") {
            @Override
            public void run() {
                for (ICall911EventsListener listener : listeners) {
                    listener.onRedirectUrl(url);
                }
                if (!verifying) {
                    return;
                }
                for (ICall911EventsListener listener : listeners) {
                    listener.onWaitingForStatus();
                }
                if (!verifying) {
                    return;
                }
                verifying = false;
                for (ICall911EventsListener listener : listeners) {
                    listener.onVerificationSuccessful();
                }
            }
        }.start();
        return true;
    }

    /**
     * Stops a running verification; no further events are reported for it.
     */
    public void stopVerifyLocation(int cause) {
        verifying = false;
    }

    public void release() {
        verifying = false;
        listeners.clear();
    }
}
