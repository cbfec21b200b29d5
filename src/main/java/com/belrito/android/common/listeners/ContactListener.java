package com.belrito.android.common.listeners;

/**
 * Roster events: onContactsReloaded when the contact data was cleared and is reloaded, onContactsChanged when the roster changed. Both optional.
 */
public interface ContactListener
{
    default void onContactsReloaded()
    {
    }

    default void onContactsChanged()
    {
    }
}
