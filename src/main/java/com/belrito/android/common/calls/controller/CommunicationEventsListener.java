package com.belrito.android.common.calls.controller;

/**
 * The screen that holds the call pages; told when the set of calls changes.
 */
public interface CommunicationEventsListener {

    void onCallsUpdated();

    void onCallEnded();
}
