package com.belrito.call911;

/**
 * Stand-in for the native emergency-location (911) module: the events it reports while a
 * location is verified.
 */
public interface ICall911EventsListener {

    void onVerificationSuccessful();

    void onVerificationFailed(int cause);

    /** The user has to confirm the location on this page. */
    void onRedirectUrl(String redirectUrl);

    /** The module waits for the location status. */
    void onWaitingForStatus();
}
