// Stand-in for the XMPP ping manager (org.jivesoftware.a.d.b_2), which Smack 3.2.1 lacks: one per
// connection. It answers the server's urn:xmpp:ping requests, and pings the server at Smack's
// keep-alive interval while logged in; a ping with no answer within the reply timeout is reported to
// every registered a_2. An error answer still shows the server is there.
package org.jivesoftware.a.d;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class b_2 {

    private static final Map<Connection, b_2> MANAGERS = new WeakHashMap<Connection, b_2>();

    private final Connection connection;
    private final List<a_2> listeners = new CopyOnWriteArrayList<a_2>();
    private final Timer timer = new Timer("XMPP ping", true);

    private b_2(final Connection connection) {
        this.connection = connection;
        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) {
                return new Ping();
            }
        });
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                connection.sendPacket(IQ.createResultIQ((IQ) packet));
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
            }
        });
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                timer.cancel();
            }
        });
        long interval = SmackConfiguration.getKeepAliveInterval();
        if (interval > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pingServer();
                }
            }, interval, interval);
        }
    }

    /** getInstanceFor */
    public static b_2 a(org.jivesoftware.smack.e_2 connection) {
        synchronized (MANAGERS) {
            b_2 manager = MANAGERS.get(connection.unwrap());
            if (manager == null) {
                manager = new b_2(connection.unwrap());
                MANAGERS.put(connection.unwrap(), manager);
            }
            return manager;
        }
    }

    /** registerPingFailedListener */
    public void a(a_2 listener) {
        listeners.add(listener);
    }

    private void pingServer() {
        if (!connection.isAuthenticated()) {
            return;
        }
        Ping ping = new Ping();
        ping.setTo(connection.getServiceName());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        connection.sendPacket(ping);
        Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (answer == null) {
            for (a_2 listener : listeners) {
                listener.a();
            }
        }
    }

    private static final class Ping extends IQ {
        @Override
        public String getChildElementXML() {
            return "<ping xmlns=\"urn:xmpp:ping\"/>";
        }
    }
}
