package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.model.QueryOptions;

/**
 * A message was added to or changed in a chat history.
 */
public interface ChatHistoryListener
{
    void onChatHistoryChanged2(ChatBean changedChat, QueryOptions message);
}
