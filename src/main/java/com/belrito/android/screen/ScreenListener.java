package com.belrito.android.screen;

/**
 * Screen switched on or off (ScreenStateReceiver).
 */
public interface ScreenListener
{
    void onScreenOn();

    void onScreenOff();
}
