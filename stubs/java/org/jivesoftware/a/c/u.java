// Stand-in for the renamed smackx SharedGroupsInfo (org.jivesoftware.a.c.u); the project only
// registers its provider a_2.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.SharedGroupsInfo;

public class u {

    private u() {
    }

    public static class a_2 extends SharedGroupsInfo.Provider {
    }
}
