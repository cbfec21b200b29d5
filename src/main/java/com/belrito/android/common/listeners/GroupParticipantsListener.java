package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;

/**
 * Request to add participants to a chat.
 */
public interface GroupParticipantsListener
{
    void onAddParticipants(ChatBean chat);
}
