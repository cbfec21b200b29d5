package com.belrito.android.common.listeners;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.CallRecord;

/**
 * Changes of the call history and of the current calls.
 */
public interface CallLogUpdateListener
{
    void onCallLogAdded(CallRecord callLogEntry);

    void onHistoryUpdated();

    void onHistoryChanged();

    void onCallUpdated(Call call);

    void onCallsCleared();
}
