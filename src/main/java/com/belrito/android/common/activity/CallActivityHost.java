package com.belrito.android.common.activity;

/**
 * Activity that hosts the call screen (handles call park and the dialer overflow actions).
 */
public interface CallActivityHost
{
    void showCall(com.belrito.android.common.calls.Call call, boolean isSingleCall);
}
