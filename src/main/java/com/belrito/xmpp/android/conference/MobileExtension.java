/*
 * Builds a mobile element in the mobile v2 namespace whose enable attribute is the string form of
 * enabled, either "true" or "false", with false as the default.
 */
package com.belrito.xmpp.android.conference;

import org.jivesoftware.smack.c.d;

/** Mobile Extension */
public final class MobileExtension extends d {
    private boolean enabled = false;
    
    @Override
    public final String a() {
        return "<mobile xmlns=\"http://tigase.org/protocol/mobile#v2\" enable=\"" + enabled + "\"/>";
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
