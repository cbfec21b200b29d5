package com.belrito.android.contacts;

/**
 * Chat-state extension "composing" (XEP-0085) sent while the user types; MessageProcessor looks
 * for its XML in incoming messages.
 */
public final class ChatAddressHelper implements org.jivesoftware.smack.c.g {
    static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    @Override
    public String a() {
        return "composing";
    }

    @Override
    public String b() {
        return NAMESPACE;
    }

    @Override
    public String c() {
        return getExtension();
    }

    public String getExtension() {
        return "<composing xmlns=\"" + NAMESPACE + "\"/>";
    }
}
