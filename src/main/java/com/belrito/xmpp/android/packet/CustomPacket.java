package com.belrito.xmpp.android.packet;

/**
 * An IQ whose child element is given as ready XML.
 */
public class CustomPacket extends org.jivesoftware.smack.c.d {
    private final String childXml;

    public CustomPacket(String to, String childXml) {
        this.childXml = childXml;
        q(to);
    }

    @Override
    public String a() {
        return childXml;
    }
}
