/*
 * Single callback for observers told that the screen changed.
 */
package com.belrito.android.contacts;

public interface ScreenListener
{
    void onScreenChanged();
}
