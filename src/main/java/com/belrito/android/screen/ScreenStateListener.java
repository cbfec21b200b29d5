package com.belrito.android.screen;

/**
 * Screen on/off listener registered through the call controller.
 */
public interface ScreenStateListener extends ScreenListener
{
}
