// Stand-in for the renamed Smack 3 PacketFilter (org.jivesoftware.smack.b.f): a(packet) = accept.
// Every f is a real Smack PacketFilter that sees the renamed view of each packet.
package org.jivesoftware.smack.b;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public interface f extends PacketFilter {

    boolean a(org.jivesoftware.smack.c.f packet);

    @Override
    default boolean accept(Packet packet) {
        return a(org.jivesoftware.smack.c.f.of(packet));
    }
}
