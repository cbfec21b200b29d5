package com.belrito.android.common.fragments;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.view.list.ListUpdateListener;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.base.SortableItem;

/**
 * Base fragment that forwards chat, contact and call events to a listener.
 */
public abstract class ChatAwareFragment extends FocusFragment {

    /** Listener that interested clients can hook into. */
    private ListUpdateListener listener;

    /**
     * Set the provided listener to listen for updates about data.
     */
    public final void setListener(ListUpdateListener listener) {
        // Holds a single listener: a later call replaces the earlier one, and null stops all
        // forwarding.
        this.listener = listener;
    }

    /**
     * Forward an XMPP event to our listener and notify it that data changed.
     *
     * @param item A change item
     */
    public final void forwardXmppEvent(SortableItem item) {
        // onDataChanged always follows the event callback. The three forward methods share this
        // order.
        if (listener != null) {
            listener.onXmppEvent(item);
            listener.onDataChanged();
        }
    }

    /**
     * Forward a CMS contact event to our listener and notify it that data changed.
     */
    public final void forwardContactEvent(Contact contact) {
        if (listener != null) {
            listener.onContactEvent(contact);
            listener.onDataChanged();
        }
    }

    /** Forward a call event to our listener. */
    public final void forwardEvent(CallRecord call) {
        if (listener != null) {
            listener.onCallEvent(call);
            listener.onDataChanged();
        }
    }

    /** Refresh our listener's view. */
    public final void refreshView() {
        // refreshView and clearView do not call onDataChanged.
        if (listener != null) {
            listener.onViewRefresh();
        }
    }

    /** Clear our listener's view. */
    public final void clearView() {
        if (listener != null) {
            listener.onViewClear();
        }
    }
}
