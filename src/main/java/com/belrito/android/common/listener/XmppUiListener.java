package com.belrito.android.common.listener;

import com.belrito.xmpp.android.conference.PresenceUpdate;

/**
 * Chat (XMPP) events shown by the screens: guests, session loss, presence, typing, room invitations. All optional.
 */
public interface XmppUiListener
{
    default void onGuestsChanged()
    {
    }

    default void onSessionLost()
    {
    }

    default void onPresenceChanged(PresenceUpdate presence)
    {
    }

    default void onTypingChanged(boolean isTyping)
    {
    }

    default void onJoinInvite(String profileUrl, String username, String proposedPassword, int messageId)
    {
    }
}
