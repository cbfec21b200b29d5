package com.belrito.android.common.view.list;

import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.base.SortableItem;

/**
 * Data events a chat-aware fragment passes on to its host list (contact, directory contact, call record), then asks it to redraw. All optional.
 */
public interface ListUpdateListener
{
    default void onXmppEvent(SortableItem item)
    {
    }

    default void onContactEvent(Contact contact)
    {
    }

    default void onCallEvent(CallRecord call)
    {
    }

    default void onDataChanged()
    {
    }

    default void onViewRefresh()
    {
    }

    default void onViewClear()
    {
    }
}
