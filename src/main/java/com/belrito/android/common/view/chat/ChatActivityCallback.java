package com.belrito.android.common.view.chat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.view.list.ListUpdateListener;

/**
 * Host of the chat and call pages (the main screen). Opening a chat or selecting one goes to requestOpenChat, a call update to onCallUpdated.
 */
public interface ChatActivityCallback extends ListUpdateListener
{
    void requestOpenChat(ChatBean chat);

    void onCallUpdated(Call call);

    default void showChat(ChatBean chat)
    {
        requestOpenChat(chat);
    }

    default void onChatSelected(ChatBean chat)
    {
        requestOpenChat(chat);
    }

    default void updateCall(Call call)
    {
        if (call != null) onCallUpdated(call);
    }

    default void refreshHeader()
    {
    }

    default void onChatPageSelected()
    {
    }

    default void onCallPageSelected()
    {
    }
}
