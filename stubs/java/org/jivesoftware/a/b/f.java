// Stand-in for the renamed smackx Occupant (org.jivesoftware.a.b.f): a() = getJid.
package org.jivesoftware.a.b;

import org.jivesoftware.smackx.muc.Occupant;

public class f {

    private final Occupant occupant;

    f(Occupant occupant) {
        this.occupant = occupant;
    }

    public String a() {
        return occupant.getJid();
    }
}
