// Stand-in for the renamed smackx LastActivity (org.jivesoftware.a.c.j); the project only registers
// its provider a_2.
package org.jivesoftware.a.c;

import org.jivesoftware.smackx.packet.LastActivity;

public class j {

    private j() {
    }

    public static class a_2 extends LastActivity.Provider {
    }
}
