// Stand-in for the renamed smackx HostedRoom (org.jivesoftware.a.b.b): a() = getJid, b() = getName.
package org.jivesoftware.a.b;

import org.jivesoftware.smackx.muc.HostedRoom;

public class b {

    private final HostedRoom room;

    b(HostedRoom room) {
        this.room = room;
    }

    public String a() {
        return room.getJid();
    }

    public String b() {
        return room.getName();
    }
}
