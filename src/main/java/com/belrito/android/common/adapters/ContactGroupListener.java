/*
 * Three callbacks, each handed the ContactGroup concerned: one for selection, one for opening, one
 * for an update.
 */
package com.belrito.android.common.adapters;

import com.belrito.xmpp.android.extended.ContactGroup;

/**
 * Contact group chosen, opened or edited.
 */
public interface ContactGroupListener
{
    void onContactGroupSelected(ContactGroup contactGroup);

    void openContactGroup(ContactGroup contactGroup);

    void onContactGroupUpdated(ContactGroup contactGroup);
}
