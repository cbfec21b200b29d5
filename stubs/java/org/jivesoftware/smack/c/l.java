// Stand-in for the renamed Smack 3 RosterPacket (org.jivesoftware.smack.c.l); the project uses only
// its two nested types, as returned by RosterEntry (q).
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.RosterPacket;

public class l {

    /** RosterPacket.ItemStatus: a = subscription pending, b = unsubscription pending. */
    public enum b {
        a, b;

        public static b of(RosterPacket.ItemStatus status) {
            if (status == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                return a;
            }
            return status == RosterPacket.ItemStatus.UNSUBSCRIPTION_PENDING ? b : null;
        }
    }

    /** RosterPacket.ItemType */
    public enum c {
        none, to, from, both, remove
    }
}
