package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.xmpp.android.base.SortableItem;

/**
 * Changes of single contacts and of the contact list.
 */
public interface ContactUpdateListener
{
    void onContactUpdated(SortableItem contact);

    void onXsiContactUpdated(Contact contact);

    void onContactsChanged();

    void onContactRemoved(SortableItem contact);
}
