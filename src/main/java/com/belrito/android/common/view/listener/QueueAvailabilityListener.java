package com.belrito.android.common.view.listener;

import com.belrito.android.common.view.callcenter.OnQueueToggleListener;

/**
 * Availability chosen for the call centre queue at a position.
 */
public interface QueueAvailabilityListener extends OnQueueToggleListener
{
    void onAvailabilityChanged(int item);

    default void onQueueToggled(int position)
    {
        onAvailabilityChanged(position);
    }
}
