package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallRecord;

/**
 * A call history record was removed.
 */
public interface CallRecordRemovedListener
{
    void onCallRecordRemoved(CallRecord callRecord);
}
