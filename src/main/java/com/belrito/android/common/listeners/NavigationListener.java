package com.belrito.android.common.listeners;

/**
 * Entries of the navigation drawer.
 */
public interface NavigationListener
{
    void onOpenSettings();

    void onOpenAbout();
}
