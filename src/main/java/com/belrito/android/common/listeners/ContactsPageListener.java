package com.belrito.android.common.listeners;

/**
 * Entry chosen in the add-contact menu of the contacts page (0 contact, 1 conference, 2 local, 3 group).
 */
public interface ContactsPageListener
{
    void onAddContactItemSelected(int actionId);

    default void onMenuItemSelected(int actionId)
    {
        onAddContactItemSelected(actionId);
    }
}
