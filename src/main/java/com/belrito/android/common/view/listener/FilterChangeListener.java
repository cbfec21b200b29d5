package com.belrito.android.common.view.listener;

/**
 * The filter (call type, room type) chosen in a switcher bar.
 */
public interface FilterChangeListener
{
    void onFilterChanged(int filter);
}
