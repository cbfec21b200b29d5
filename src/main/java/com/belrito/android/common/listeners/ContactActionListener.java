package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

/**
 * Callbacks for chat actions from a contact list, the chat list and the chat screens. The host (the
 * main screen) implements the ChatActionListener methods; the names used by the lists map onto
 * them. onListChanged carries no detail of what changed.
 */
public interface ContactActionListener extends ChatActionListener {
    default void onChatSelected(ChatBean chat) {
        requestOpenChat(chat);
    }

    default void onGroupChatSelected(GroupChatBean chat) {
        requestOpenChat(chat);
    }

    default void onGroupChatLeft(GroupChatBean chat) {
        leaveGroup(chat);
    }

    default void onChatDeleted(ChatBean chat) {
        leaveChat(chat);
    }

    default void onChatMarkedUnread(ChatBean chat) {
        refreshChatAndRooms();
    }

    default void onListChanged() {
        refreshChatAndRooms();
    }

    default void openChat(ChatBean chat) {
        requestOpenChat(chat);
    }

    default void showGroupChat(GroupChatBean chat) {
        requestOpenChat(chat);
    }

    default void openGroupChat(GroupChatBean chat) {
        requestOpenChat(chat);
    }

    default void startNewChat() {
        openSingleChatChooser();
    }

    default void startGroupChat(ChatBean chat) {
        openGroupChatChooser(chat);
    }

    default void deleteChat(ChatBean chat) {
        leaveChat(chat);
    }

    default void leaveConversation(GroupChatBean chat) {
        leaveGroup(chat);
    }

    default void onLeaveGroupChat(GroupChatBean chat) {
        leaveGroup(chat);
    }

    default void onGroupChatRemoved(GroupChatBean chat) {
        refreshChatAndRooms();
    }
}
