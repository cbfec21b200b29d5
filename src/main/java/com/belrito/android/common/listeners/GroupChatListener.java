/*
 * Group chat change callbacks: one room bean updated, one room's details changed, or the room list
 * as a whole changed.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.xmpp.android.conference.RoomDetails;

/**
 * Changes of group chats (rooms).
 */
public interface GroupChatListener
{
    void onGroupChatUpdated(GroupChatBean chatBean);

    void onRoomDetailsChanged(RoomDetails room);

    void onRoomsChanged();
}
