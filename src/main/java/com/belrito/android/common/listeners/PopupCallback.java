package com.belrito.android.common.listeners;

/**
 * Gets the back key first while a popup (e.g. the smiley panel of a chat) is shown; true when it was handled.
 */
public interface PopupCallback
{
    boolean handleBackPress();

    default boolean handleBackPressed()
    {
        return handleBackPress();
    }
}
