package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallRecord;
import com.welmelin.android.common.calllog.CallLogView;

/**
 * A call history row was chosen: the host opens the contact card of the record, with the call log view handling deletes.
 */
public interface CallRecordSelectedListener
{
    void showCallLogContact(CallLogListener listener, CallRecord callLogEntry);

    default void onCallRecordSelected(CallLogView view, CallRecord callRecord)
    {
        showCallLogContact(view, callRecord);
    }
}
