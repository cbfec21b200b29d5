package com.belrito.android.common.view.listeners;

/**
 * A setting row was toggled.
 */
public interface ItemToggleListener
{
    void onItemToggled(int position);
}
