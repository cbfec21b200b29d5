package com.belrito.android.common.view.listener;

/**
 * Outcome of adding a contact (AddContactTask). All optional.
 */
public interface ContactAddListener
{
    default void onContactAdded()
    {
    }

    default void onCancelRequested()
    {
    }

    default void hideAddToImLayout()
    {
    }
}
