/*
 * Network availability callback: onNetworkStateChanged just forwards to onAvailabilityChanged, so
 * implementers write only that one method.
 */
package com.belrito.android.common.listeners;

/**
 * Network availability.
 */
public interface AvailabilityListener
{
    void onAvailabilityChanged(boolean availability);

    default void onNetworkStateChanged(boolean isConnected)
    {
        onAvailabilityChanged(isConnected);
    }
}
