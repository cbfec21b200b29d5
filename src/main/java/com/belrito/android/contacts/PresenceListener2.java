/*
 * Callback contract for a chat bean's status update and for roster changes.
 */
package com.belrito.android.contacts;

import com.belrito.android.common.chat.ChatBean;

public interface PresenceListener2
{
    void onStatusUpdate(ChatBean bean);

    void onRosterChanged();
}
