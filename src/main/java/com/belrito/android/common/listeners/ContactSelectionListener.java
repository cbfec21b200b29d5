package com.belrito.android.common.listeners;

/**
 * A contact (jid) chosen in the new-chat list.
 */
public interface ContactSelectionListener
{
    void onContactSelected(String jid);
}
