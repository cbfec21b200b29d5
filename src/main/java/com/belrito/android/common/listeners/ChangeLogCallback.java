package com.belrito.android.common.listeners;

/**
 * Called once the pending chat change log has been applied.
 */
public interface ChangeLogCallback
{
    void onComplete();
}
