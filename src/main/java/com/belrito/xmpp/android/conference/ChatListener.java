package com.belrito.xmpp.android.conference;

/**
 * Told about roster subscription traffic handled by AccountManager2.
 */
public interface ChatListener {
    void onSubscriptionRequest(String buddy);

    void onSubscribed(String buddy);
}
