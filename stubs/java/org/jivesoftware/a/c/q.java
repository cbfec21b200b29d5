// Stand-in for the renamed smackx OfflineMessageInfo (org.jivesoftware.a.c.q); the project only
// registers its provider a_2.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.OfflineMessageInfo;

public class q {

    private q() {
    }

    public static class a_2 extends OfflineMessageInfo.Provider {
    }
}
