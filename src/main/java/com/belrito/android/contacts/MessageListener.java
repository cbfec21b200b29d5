package com.belrito.android.contacts;

/**
 * The chat screen's side of incoming typing notifications (see MessageProcessor).
 */
public interface MessageListener {
    void onTyping(String from);

    void onTypingCanceled(String from);
}
