// Stand-in for the renamed Smack 3 PacketIDFilter (org.jivesoftware.smack.b.g).
package org.jivesoftware.smack.b;

import org.jivesoftware.smack.filter.PacketIDFilter;

public class g extends PacketIDFilter implements f {

    public g(String packetId) {
        super(packetId);
    }

    @Override
    public boolean a(org.jivesoftware.smack.c.f packet) {
        return accept(packet.unwrap());
    }
}
