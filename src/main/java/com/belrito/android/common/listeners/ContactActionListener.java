package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

/**
 * Callbacks for chat actions from a contact list. onListChanged carries no detail of what changed.
 */
public interface ContactActionListener {
    void onChatSelected(ChatBean chat);
    void onGroupChatSelected(GroupChatBean chat);
    void onGroupChatLeft(GroupChatBean chat);
    void onChatDeleted(ChatBean chat);
    void onChatMarkedUnread(ChatBean chat);
	void onListChanged();
}
