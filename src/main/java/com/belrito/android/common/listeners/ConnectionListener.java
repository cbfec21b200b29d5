/*
 * Callbacks for network changes, chat connection state, downloaded configuration and call
 * availability. Each method has an empty default body, so an implementer overrides only the events
 * it reacts to. A listener that overrides nothing ignores every event.
 */
package com.belrito.android.common.listeners;

/**
 * Connection events of the login/connection managers (network changes, chat connection state, configuration, call availability). All optional.
 */
public interface ConnectionListener
{
    default void onConnectionStateChanged()
    {
    }

    default void onSuspend()
    {
    }

    default void onNetworkChangePending()
    {
    }

    default void onNetworkChangeConnected()
    {
    }

    default void onNetworkChangeFailed()
    {
    }

    default void onConfigurationDownloaded()
    {
    }

    default void onCallAvailabilityChanged()
    {
    }

    default void onConnecting()
    {
    }

    default void onConnected()
    {
    }

    default void onConnectFailed()
    {
    }

    default void onReconnecting()
    {
    }

    default void onDisconnecting()
    {
    }

    default void onDisconnected()
    {
    }
}
