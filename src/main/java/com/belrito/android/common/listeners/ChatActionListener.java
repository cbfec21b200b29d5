/*
 * Declares the chat and room actions a host screen carries out for the chat screens. These are
 * opening choosers and screens, sending to or leaving a chat or room, refreshing, and reporting a
 * failed room join. None of the thirteen methods has a default, so a host must implement every
 * one.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import java.util.ArrayList;

/**
 * Host actions on chats and rooms requested from the chat screens.
 */
public interface ChatActionListener
{
    void openSingleChatChooser();

    void openContactGroupScreen();

    void openGroupChatChooser(ChatBean persistentChat);

    void openGroupChooser(ChatBean chat);

    void sendScreenSharingInfo(ChatBean chat);

    void showChatChooser(String sipUri);

    void showGroupChatJoinError(boolean isPrivate);

    void refreshChatAndRooms();

    void sendToChat(String sessionId, ArrayList<String> selectedBuddies);

    void leaveChat(ChatBean persistentChat);

    void leaveGroup(GroupChatBean persistentChat);

    void requestOpenChat(ChatBean chat);

    void openCommunicationFragment();
}
