/*
 * Call-log deletion callbacks: the default onDeleteRequested and onDelete forward unchanged to
 * requestDeleteAll and deleteCallLog, so an implementation supplies only those two methods.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallRecord;

/**
 * Deleting call history entries (all, or one record).
 */
public interface CallLogDeleteListener
{
    void requestDeleteAll();

    void deleteCallLog(CallRecord callRecord);

    default void onDeleteRequested()
    {
        requestDeleteAll();
    }

    default void onDelete(CallRecord callRecord)
    {
        deleteCallLog(callRecord);
    }
}
