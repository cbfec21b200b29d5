package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.extended.ContactGroup;

/**
 * Actions of the contact group popup menu.
 */
public interface GroupActionListener
{
    void onStartGroupChat(ContactGroup group);

    void onEditGroup(ContactGroup group);

    void onRemoveGroup(ContactGroup group);
}
