package com.belrito.android.common.listeners;

/**
 * Outcome of a login or logout run by the connection manager. The older success/failure names are kept as defaults the new events fall back on.
 */
public interface LoginCallback
{
    default void onLoggedIn()
    {
        onLoginSuccess();
    }

    default void onLoginFailed(String message)
    {
        onLoginFailed();
    }

    default void onLoggedOut()
    {
        onLogoutSuccess();
    }

    default void onPermissionsRequired()
    {
    }

    default void onOfflineLoginAvailable()
    {
    }

    default void onFallbackRequired()
    {
    }

    default void onUnauthorised()
    {
    }

    default void onLoginSuccess()
    {
    }

    default void onLoginFailed()
    {
    }

    default void onLogoutSuccess()
    {
    }

    default void onLoginProgress(String message)
    {
    }

    default void onLoginCancelled()
    {
    }

    default void onLoginTimeout()
    {
    }

    default void onLogoutFailed()
    {
    }
}
