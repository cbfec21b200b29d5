package com.belrito.android.common.listeners;

/**
 * Participants chosen in the group chat chooser.
 */
public interface GroupChatChooserListener extends ParticipantsChosenListener
{
}
