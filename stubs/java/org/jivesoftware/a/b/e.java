// Stand-in for the renamed smackx MultiUserChat (org.jivesoftware.a.b.e): holds a real Smack 3.2.1
// MultiUserChat. Not in stock Smack: the join and create forms that take the account resource and
// avatar; these add the user-info element (x in urn:xmpp:belrito:userinfo, firstname = resource,
// lastname = avatar URL) to every presence the room object sends. Errors from the room carry the
// old numeric code (see smack.c.o), e.g. "registration-required(407)".
package org.jivesoftware.a.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.a.b_2;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.m;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class e {

    private final MultiUserChat chat;
    private PacketInterceptor userInfo;

    public e(org.jivesoftware.smack.e_2 connection, String room) {
        chat = new MultiUserChat(connection.unwrap(), room);
    }

    /** getRoom */
    public String a() {
        return chat.getRoom();
    }

    /** isJoined */
    public boolean b() {
        return chat.isJoined();
    }

    /** leave */
    public void c() {
        chat.leave();
    }

    /** getConfigurationForm */
    public b_2 d() throws XMPPException {
        try {
            return new b_2(chat.getConfigurationForm());
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /** sendConfigurationForm */
    public void a(b_2 form) throws XMPPException {
        try {
            chat.sendConfigurationForm(form.unwrap());
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /** getOccupants */
    public Iterator<String> e() {
        return chat.getOccupants();
    }

    /** getParticipants */
    public Collection<f> f() throws XMPPException {
        Collection<f> occupants = new ArrayList<f>();
        try {
            for (Occupant occupant : chat.getParticipants()) {
                occupants.add(new f(occupant));
            }
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
        return occupants;
    }

    /** getOccupantPresence */
    public org.jivesoftware.smack.c.h a(String user) {
        return (org.jivesoftware.smack.c.h) org.jivesoftware.smack.c.f.of(chat.getOccupantPresence(user));
    }

    /** destroy */
    public void a(String reason, String alternateRoom) throws XMPPException {
        try {
            chat.destroy(reason, alternateRoom);
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /** join */
    public void b(String nickname, String reason) throws XMPPException {
        chat.kickParticipant(nickname, reason);
    }

    public void a(String nickname, String password, long timeout) throws XMPPException {
        try {
            chat.join(nickname, password, null, timeout);
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /**
     * create, with the user-info element. Entering a room that does not exist creates it (the room
     * stays locked until its configuration form is sent). Smack 3.2.1's own create() is not used: it
     * keeps one status code per presence and misses 201 when the server also sends 110.
     */
    public void a(String nickname, String resource, String avatarUrl) throws XMPPException {
        sendUserInfo(resource, avatarUrl);
        try {
            chat.join(nickname, null, null, SmackConfiguration.getPacketReplyTimeout());
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /** join, with the user-info element */
    public void a(String nickname, String resource, String avatarUrl, long timeout) throws XMPPException {
        sendUserInfo(resource, avatarUrl);
        try {
            chat.join(nickname, null, null, timeout);
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /** sendMessage */
    public void a(org.jivesoftware.smack.c.e message) throws XMPPException {
        chat.sendMessage((Message) message.unwrap());
    }

    /** addParticipantListener */
    public void a(m listener) {
        chat.addParticipantListener(listener);
    }

    /** removeParticipantListener */
    public void b(m listener) {
        chat.removeParticipantListener(listener);
    }

    /** addMessageListener */
    public void c(m listener) {
        chat.addMessageListener(listener);
    }

    /** removeMessageListener */
    public void d(m listener) {
        chat.removeMessageListener(listener);
    }

    /** addInvitationRejectionListener; the listener type has no callbacks, so nothing is delivered */
    public void a(d listener) {
    }

    /** removeInvitationRejectionListener */
    public void b(d listener) {
    }

    /** addParticipantStatusListener; the listener type has no callbacks, so nothing is delivered */
    public void a(h listener) {
    }

    /** removeParticipantStatusListener */
    public void b(h listener) {
    }

    /** addSubjectUpdatedListener; the listener type has no callbacks, so nothing is delivered */
    public void a(k listener) {
    }

    /** removeSubjectUpdatedListener */
    public void b(k listener) {
    }

    /** getRoomInfo, from the room's service discovery answer */
    public static i a(org.jivesoftware.smack.e_2 connection, String room) throws XMPPException {
        try {
            DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(connection.unwrap()).discoverInfo(room);
            return new i(info);
        } catch (XMPPException ex) {
            throw withCode(ex);
        }
    }

    /** getServiceNames */
    public static Collection<String> a(org.jivesoftware.smack.e_2 connection) throws XMPPException {
        return MultiUserChat.getServiceNames(connection.unwrap());
    }

    /** getHostedRooms */
    public static Collection<b> b(org.jivesoftware.smack.e_2 connection, String service) throws XMPPException {
        Collection<b> rooms = new ArrayList<b>();
        for (HostedRoom room : MultiUserChat.getHostedRooms(connection.unwrap(), service)) {
            rooms.add(new b(room));
        }
        return rooms;
    }

    /** addInvitationListener */
    public static void a(org.jivesoftware.smack.e_2 connection, c listener) {
        MultiUserChat.addInvitationListener(connection.unwrap(), listener);
    }

    /** decline */
    public static void a(org.jivesoftware.smack.e_2 connection, String room, String inviter, String reason) {
        MultiUserChat.decline(connection.unwrap(), room, inviter, reason);
    }

    private synchronized void sendUserInfo(String resource, String avatarUrl) {
        if (userInfo != null) {
            chat.removePresenceInterceptor(userInfo);
        }
        final org.jivesoftware.smack.c.c info =
                new org.jivesoftware.smack.c.c("x", "urn:xmpp:belrito:userinfo");
        info.a("firstname", resource);
        info.a("lastname", avatarUrl);
        userInfo = new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                packet.addExtension(info);
            }
        };
        chat.addPresenceInterceptor(userInfo);
    }

    private static XMPPException withCode(XMPPException ex) {
        XMPPError error = ex.getXMPPError();
        if (error == null) {
            return ex;
        }
        String message = ex.getMessage().equals(error.toString()) ? null : ex.getMessage();
        return new XMPPException(message, org.jivesoftware.smack.c.o.of(error), ex);
    }
}
