// Stand-in for the renamed Smack 3 Connection (org.jivesoftware.smack.e_2): holds the real Smack
// connection and hands each call on. The readable createPacketCollector/sendPacket(IQ) are the ones
// PrivateStorageThread calls by their real names.
package org.jivesoftware.smack;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;

public class e_2 {

    private static final Map<Connection, WeakReference<e_2>> LIVE =
            new WeakHashMap<Connection, WeakReference<e_2>>();

    final Connection connection;

    e_2(Connection connection) {
        this.connection = connection;
        synchronized (LIVE) {
            LIVE.put(connection, new WeakReference<e_2>(this));
        }
    }

    /** The Smack connection (glue for the other stand-ins). */
    public final Connection unwrap() {
        return connection;
    }

    static e_2 of(Connection connection) {
        synchronized (LIVE) {
            WeakReference<e_2> known = LIVE.get(connection);
            e_2 wrapper = known == null ? null : known.get();
            return wrapper != null ? wrapper : new e_2(connection);
        }
    }

    /** addConnectionCreationListener */
    public static void a(g listener) {
        Connection.addConnectionCreationListener(listener);
    }

    /** removeConnectionCreationListener */
    public static void b(g listener) {
        Connection.removeConnectionCreationListener(listener);
    }

    /** sendPacket */
    public void a(org.jivesoftware.smack.c.f packet) {
        connection.sendPacket(packet.unwrap());
    }

    /** createPacketCollector */
    public k a(org.jivesoftware.smack.b.f filter) {
        return new k(connection.createPacketCollector(filter));
    }

    /** getServiceName */
    public String b() {
        return connection.getServiceName();
    }

    /** isConnected */
    public boolean g() {
        return connection.isConnected();
    }

    /** getRoster */
    public p l() {
        Roster roster = connection.getRoster();
        return roster == null ? null : new p(roster, connection);
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        return connection.createPacketCollector(filter);
    }

    public void sendPacket(IQ packet) {
        connection.sendPacket(packet);
    }
}
