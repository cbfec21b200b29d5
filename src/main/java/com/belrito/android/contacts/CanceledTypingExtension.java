/*
 * Builds the chat-state "paused" element in the same namespace as ChatAddressHelper's "composing"
 * element.
 */
package com.belrito.android.contacts;

/**
 * Chat-state extension "paused" (XEP-0085) sent when the user stops typing.
 */
public final class CanceledTypingExtension implements org.jivesoftware.smack.c.g {
    @Override
    public String a() {
        return "paused";
    }

    @Override
    public String b() {
        return ChatAddressHelper.NAMESPACE;
    }

    @Override
    public String c() {
        // Returns the same serialized element as getExtension.
        return getExtension();
    }

    public String getExtension() {
        return "<paused xmlns=\"" + ChatAddressHelper.NAMESPACE + "\"/>";
    }
}
