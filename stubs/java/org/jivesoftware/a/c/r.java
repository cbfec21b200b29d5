// Stand-in for the renamed smackx OfflineMessageRequest (org.jivesoftware.a.c.r); the project only
// registers its provider b.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.OfflineMessageRequest;

public class r {

    private r() {
    }

    public static class b extends OfflineMessageRequest.Provider {
    }
}
