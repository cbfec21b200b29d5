/*
 * Group-chat participant callback: the default onParticipantsChosen passes both arguments
 * unchanged to onGroupChatChosen, the only method implementers must write.
 */
package com.belrito.android.common.listeners;

import java.util.ArrayList;

/**
 * Participants chosen for a group chat.
 */
public interface ParticipantsChosenListener
{
    void onGroupChatChosen(String sessionId, ArrayList<String> buddies);

    default void onParticipantsChosen(String sessionId, ArrayList<String> jids)
    {
        onGroupChatChosen(sessionId, jids);
    }
}
