// Stand-in for the renamed Smack 3 XMPPConnection (org.jivesoftware.smack.w): builds and holds a real
// Smack 3.2.1 XMPPConnection; listeners, filters and packets are the renamed types, which are real
// Smack listeners, filters and packets, so they are handed on as they are.
package org.jivesoftware.smack;

import org.jivesoftware.smack.c.f;

public class w extends e_2 {

    /** Connection listeners added before connect; Smack 3.2.1 takes them only once connected. */
    private final java.util.List<h> earlyListeners = new java.util.ArrayList<h>();

    public w(f_2 config) {
        super(new XMPPConnection(config));
    }

    /** connect */
    public void w() throws XMPPException {
        connection.connect();
        for (h listener : earlyListeners) {
            connection.addConnectionListener(listener);
        }
        earlyListeners.clear();
    }

    /** login */
    public void a(String username, String password, String resource) throws XMPPException {
        connection.login(username, password, resource);
    }

    /** disconnect */
    public void x() {
        connection.disconnect();
    }

    /** isAuthenticated */
    public boolean h() {
        return connection.isAuthenticated();
    }

    /** getChatManager */
    public c_2 k() {
        return new c_2(connection.getChatManager());
    }

    /** addConnectionListener; the project adds its listener before connecting */
    public void a(h listener) {
        if (connection.isConnected()) {
            connection.addConnectionListener(listener);
        } else {
            earlyListeners.add(listener);
        }
    }

    /** removeConnectionListener */
    public void b(h listener) {
        connection.removeConnectionListener(listener);
    }

    /** addPacketListener */
    public void a(m listener, org.jivesoftware.smack.b.f filter) {
        connection.addPacketListener(listener, filter);
    }

    /** removePacketListener */
    public void a(m listener) {
        connection.removePacketListener(listener);
    }

    /**
     * Registers the outgoing-packet hook: b(packet) before each packet is queued for writing, f()
     * once it is queued. Smack 3.2.1 has no hook around reading, so g() and h() are not called.
     */
    public void a(final u hook) {
        connection.addPacketInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(org.jivesoftware.smack.packet.Packet packet) {
                hook.b(f.of(packet));
            }
        }, null);
        connection.addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
                hook.f();
            }
        }, null);
    }
}
