// Stand-in for the renamed Smack 3 RosterEntry (org.jivesoftware.smack.q).
package org.jivesoftware.smack;

import org.jivesoftware.smack.c.l;

public class q {

    final RosterEntry entry;

    q(RosterEntry entry) {
        this.entry = entry;
    }

    /** getUser */
    public String a() {
        return entry.getUser();
    }

    /** getName */
    public String b() {
        return entry.getName();
    }

    /** getType */
    public l.c d() {
        return entry.getType() == null ? null : l.c.valueOf(entry.getType().name());
    }

    /** getStatus */
    public l.b e() {
        return l.b.of(entry.getStatus());
    }
}
