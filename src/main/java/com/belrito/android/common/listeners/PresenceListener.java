package com.belrito.android.common.listeners;

/**
 * Room/session state seen by the room screens. All optional.
 */
public interface PresenceListener
{
    default void onSessionClosed()
    {
    }

    default void onSessionReset()
    {
    }

    default void onRoomStateChanged()
    {
    }

    default void onSearchFinished()
    {
    }
}
