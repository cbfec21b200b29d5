package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;

/**
 * Changes of the list of chats.
 */
public interface ChatListListener
{
    void onChatListChanged();

    void onChatBeanUpdated(ChatBean chat);

    void onChatUpdated();
}
