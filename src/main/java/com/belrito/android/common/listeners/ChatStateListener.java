package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.GroupChatBean;

/**
 * Presence changes of rooms and refresh of the room list.
 */
public interface ChatStateListener
{
    void onPresenceUpdate(GroupChatBean roomBean);

    void onRefresh();
}
