package com.belrito.android.common.calls.history;

import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * Receives the result of a call history download.
 */
public interface CallHistoryFetchListener {

    void onCallLogsFetched(CallLog callLog);

    void onCallLogsFetchFailed(XsiException e);
}
