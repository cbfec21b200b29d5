package com.belrito.android.common.listeners;

/**
 * Result handed back by a detail screen.
 */
public interface DetailResultListener
{
    void onDetailResult(Object result);
}
