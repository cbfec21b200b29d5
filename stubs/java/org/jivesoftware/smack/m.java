// Stand-in for the renamed Smack 3 PacketListener (org.jivesoftware.smack.m): a(packet) =
// processPacket, given the renamed view of each packet.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface m extends PacketListener {

    void a(org.jivesoftware.smack.c.f packet);

    @Override
    default void processPacket(Packet packet) {
        a(org.jivesoftware.smack.c.f.of(packet));
    }
}
