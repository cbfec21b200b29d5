package com.belrito.android.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/** The other account (bob@localhost), driven by the test with plain Smack 3.2.1 over the local server. */
public final class OtherAccount implements AutoCloseable {

    public final XMPPConnection connection;
    /** Every packet bob received, in order. */
    public final List<Packet> received = Collections.synchronizedList(new ArrayList<Packet>());

    public OtherAccount(String user, String password) throws Exception {
        this(user, password, "test");
    }

    public OtherAccount(String user, String password, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setRosterLoadedAtLogin(true);
        config.setSendPresence(false);
        discoveryFirst();
        connection = new XMPPConnection(config);
        connection.connect();
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add(packet);
            }
        }, new PacketTypeFilter(Packet.class));
        connection.login(user, password, resource);
    }

    /**
     * smackx's managers hook each new connection in the order their classes were loaded; the app
     * loaded the XHTML manager (which looks up the connection's discovery manager) before the
     * discovery manager, so a second connection in the same process fails in connect(). The
     * discovery manager's hook is put first, as Smack's own start-up list has it.
     */
    @SuppressWarnings("unchecked")
    private static void discoveryFirst() throws Exception {
        Class.forName(org.jivesoftware.smackx.ServiceDiscoveryManager.class.getName());
        java.lang.reflect.Field field = org.jivesoftware.smack.Connection.class.getDeclaredField("connectionEstablishedListeners");
        field.setAccessible(true);
        java.util.Set<Object> hooks = (java.util.Set<Object>) field.get(null);
        List<Object> ordered = new ArrayList<>();
        for (Object hook : hooks) {
            if (hook.getClass().getName().startsWith(org.jivesoftware.smackx.ServiceDiscoveryManager.class.getName())) {
                ordered.add(0, hook);
            } else {
                ordered.add(hook);
            }
        }
        hooks.clear();
        hooks.addAll(ordered);
    }

    public static OtherAccount bob() throws Exception {
        return new OtherAccount("bob", "secret");
    }

    public static OtherAccount login(String user, String resource) throws Exception {
        return new OtherAccount(user, "secret", resource);
    }

    /**
     * Makes two accounts mutual buddies on the server (roster items and both presence
     * subscriptions), as two users who added each other would leave it.
     */
    public static void befriend(OtherAccount one, OtherAccount other) throws Exception {
        String oneJid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(one.connection.getUser());
        String otherJid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(other.connection.getUser());
        one.connection.getRoster().createEntry(otherJid, null, new String[0]);
        other.presenceTo(oneJid, Presence.Type.subscribed);
        other.connection.getRoster().createEntry(oneJid, null, new String[0]);
        one.presenceTo(otherJid, Presence.Type.subscribed);
    }

    public void send(Packet packet) {
        connection.sendPacket(packet);
    }

    public void presence(Presence.Type type, Presence.Mode mode, String status) {
        Presence presence = new Presence(type);
        if (mode != null) {
            presence.setMode(mode);
        }
        if (status != null) {
            presence.setStatus(status);
        }
        connection.sendPacket(presence);
    }

    public void presenceTo(String to, Presence.Type type) {
        Presence presence = new Presence(type);
        presence.setTo(to);
        connection.sendPacket(presence);
    }

    public void chat(String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        connection.sendPacket(message);
    }

    /** The packets of the type bob received so far. */
    public <T extends Packet> List<T> received(Class<T> type) {
        List<T> out = new ArrayList<>();
        synchronized (received) {
            for (Packet p : received) {
                if (type.isInstance(p)) {
                    out.add(type.cast(p));
                }
            }
        }
        return out;
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
