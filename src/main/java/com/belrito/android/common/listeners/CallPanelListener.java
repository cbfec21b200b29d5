package com.belrito.android.common.listeners;

import com.belrito.android.common.calls.Call;

/**
 * Opening and closing of the call panel on the main screen.
 */
public interface CallPanelListener
{
    void showCall(Call call, boolean isSingleCall);

    void showCallTab();

    void onCallPanelOpened();

    void onCallPanelClosed();
}
