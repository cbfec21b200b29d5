/*
 * Holds one string and writes it as the text of a unique element in the MUC unique namespace; the
 * default empty string gives an element with no content.
 */
package com.belrito.xmpp.android.conference;

import org.jivesoftware.smack.c.d;

/** Unique Extension */
public final class UniqueExtension extends d {
    private String unique = "";

    @Override
    public final String a() {
        return "<unique xmlns='http://jabber.org/protocol/muc#unique'>" + unique + "</unique>";
    }

    public final String getUnique() {
        return unique;
    }

    public final void setUnique(String unique) {
        this.unique = unique;
    }
}
