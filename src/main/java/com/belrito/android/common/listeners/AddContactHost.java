package com.belrito.android.common.listeners;

/**
 * Host of the contact list that opens the add-contact screen for an action (ContactAddFragment.ACTION_*).
 */
public interface AddContactHost
{
    void openContactAdd(String action);

    default void showAddContact(String action)
    {
        openContactAdd(action);
    }
}
