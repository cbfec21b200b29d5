// Stand-in for the renamed smackx ChatStateExtension (org.jivesoftware.a.c.c); the project only
// registers its provider a_2.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.ChatStateExtension;

public class c {

    private c() {
    }

    public static class a_2 extends ChatStateExtension.Provider {
    }
}
