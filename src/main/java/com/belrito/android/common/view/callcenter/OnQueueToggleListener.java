package com.belrito.android.common.view.callcenter;

/**
 * A call centre queue row was toggled (joined/left).
 */
public interface OnQueueToggleListener
{
    void onQueueToggled(int position);
}
