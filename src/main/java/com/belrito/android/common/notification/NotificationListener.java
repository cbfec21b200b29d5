package com.belrito.android.common.notification;

/** 
 * Listener interface for onReset, onActivated, onDeactivated, onCountChanged
 */
public interface NotificationListener
{
    void onReset();

    void onActivated();

    void onDeactivated();

    /**
     * Receives the updated count value.
     */
    void onCountChanged(int count);
}
