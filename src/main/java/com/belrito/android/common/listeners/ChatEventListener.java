package com.belrito.android.common.listeners;

import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.extended.Contact;

/**
 * Changes of one roster contact (its data, its presence).
 */
public interface ChatEventListener extends ContactListener
{
    default void onContactChanged(XmppContact contact)
    {
    }

    default void onPresenceChanged(Contact contact)
    {
    }
}
