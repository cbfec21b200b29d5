package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * A screen that shows the ringing or active calls (the incoming-call screen) and follows their
 * changes.
 */
public interface ActiveCallsUpdateListener {

    void onIncomingCallTerminated();

    void onWaitingCallTerminated();

    void updateCurrentCalls();

    void onCallInfoUpdated(Call call);

    void showDialpadTab();

    void hideDialpadTab();

    void showChatTab();

    void onAnswerCallViaBluetooth();

    void onDeclineCallViaBluetooth();
}
