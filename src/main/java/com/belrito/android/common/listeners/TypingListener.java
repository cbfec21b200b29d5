package com.belrito.android.common.listeners;

/**
 * Typing notifications of the remote party.
 */
public interface TypingListener
{
    void onTypingStarted(String remoteSessionID);

    void onTypingStopped(String remoteSessionID);
}
