package com.belrito.android.contacts;

import com.belrito.xmpp.android.conference.CprItem;

import java.util.ArrayList;

/**
 * Receives the custom presence rules relayed by XmppManager (load result or save failure).
 */
public interface PresenceListener {
    void onRulesLoaded(ArrayList<CprItem> rules);

    void onSaveFailed();
}
