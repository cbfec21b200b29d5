package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.base.SortableItem;

/**
 * Removal of a contact (started, finished).
 */
public interface ContactRemovalListener
{
    void onContactRemoved(SortableItem contact);

    default void onContactRemoving(SortableItem contact)
    {
    }
}
