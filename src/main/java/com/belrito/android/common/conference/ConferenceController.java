package com.belrito.android.common.conference;

import com.belrito.xmpp.android.conference.PresenceUpdate;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Keeps the conference chats by id, the join id waiting for a connection and the list of hosted
 * rooms last reported by the server.
 */
public final class ConferenceController {
    private static final ConferenceController instance = new ConferenceController();

    private final HashMap<String, ChatSession> sessions = new HashMap<String, ChatSession>();
    private final ArrayList<org.jivesoftware.a.b.b> rooms = new ArrayList<org.jivesoftware.a.b.b>();
    private String pendingJoinId;

    private ConferenceController() {
    }

    public static ConferenceController getInstance() {
        return instance;
    }

    public static boolean isActive(ChatSession session) {
        return session != null && session.isActive();
    }

    public synchronized void addSession(ChatSession session) {
        sessions.put(session.getId(), session);
    }

    public synchronized void removeSession(String id) {
        sessions.remove(id);
    }

    public synchronized ChatSession findSession(String id) {
        return id == null ? null : sessions.get(id);
    }

    /**
     * The session of the room the presence was seen in; a new conference chat is kept for a room
     * not known yet.
     */
    public synchronized ChatSession findSessionFor(PresenceUpdate presence) {
        String roomId = presence.getPresence() != null ? presence.getPresence().a() : presence.getJid();
        ChatSession session = sessions.get(roomId);
        if (session == null) {
            session = new ConferenceChat(roomId, null);
            sessions.put(roomId, session);
        }
        return session;
    }

    public synchronized boolean isInConference() {
        for (ChatSession session : sessions.values()) {
            if (session instanceof ConferenceChat && session.isActive()) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getPendingJoinId() {
        return pendingJoinId;
    }

    public synchronized void setPendingJoinId(String joinId) {
        pendingJoinId = joinId;
    }

    public synchronized void updateRooms(Collection<org.jivesoftware.a.b.b> hostedRooms) {
        rooms.clear();
        if (hostedRooms != null) {
            rooms.addAll(hostedRooms);
        }
    }

    public synchronized ArrayList<org.jivesoftware.a.b.b> getRooms() {
        return new ArrayList<org.jivesoftware.a.b.b>(rooms);
    }

    /** Drops sessions whose chat has ended. */
    public synchronized void refresh() {
        ArrayList<String> ended = new ArrayList<String>();
        for (ChatSession session : sessions.values()) {
            if (session instanceof ConferenceChat && !session.isActive() && ((ConferenceChat) session).getOccupants().isEmpty()) {
                ended.add(session.getId());
            }
        }
        for (String id : ended) {
            sessions.remove(id);
        }
    }

    /** Logs in to chat again; the pending join runs once the connection is up. */
    public void reconnect() {
        ClientCommonApplication.getInstance().getConnectionManager().loginXmpp();
    }
}
