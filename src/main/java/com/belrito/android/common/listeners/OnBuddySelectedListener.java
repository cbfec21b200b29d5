package com.belrito.android.common.listeners;

/**
 * A buddy (jid) chosen for a one-to-one chat; receives the choice of the new-chat list.
 */
public interface OnBuddySelectedListener extends ContactSelectionListener
{
    void onBuddySelected(String buddy);

    default void onContactSelected(String jid)
    {
        onBuddySelected(jid);
    }
}
