/*
 * Host contract for opening contact views from lists, chats and the call log. Four abstract
 * methods do the work. The defaults showContactCard, showProfile and onContactAction all send an
 * XmppContact to showContact, and showDirectoryContact sends a directory contact to
 * showXsiContact.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.contacts.XmppContact;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.base.SortableItem;

/**
 * Host that opens contact cards for contacts picked in the lists and chats.
 */
public interface ContactActionHandler
{
    void showContact(SortableItem contact);

    void showXsiContact(Contact contact);

    void showCallLogContact(CallLogListener listener, CallRecord callLogEntry);

    void openContactByName(String uri);

    /**
     * Passing an XmppContact to showContact compiles, so XmppContact is a SortableItem. Overriding
     * showContact changes the behaviour of all three XmppContact defaults at once.
     */
    default void showContactCard(XmppContact contact)
    {
        showContact(contact);
    }

    default void showProfile(XmppContact contact)
    {
        showContact(contact);
    }

    default void onContactAction(XmppContact contact)
    {
        showContact(contact);
    }

    default void showDirectoryContact(Contact contact)
    {
        showXsiContact(contact);
    }
}
