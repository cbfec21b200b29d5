// Stand-in for the renamed Smack 3 Presence (org.jivesoftware.smack.c.h): a view over a real Smack
// Presence. The project also uses priorities outside XMPP's -128..128 (e.g. -500 for invisible);
// Smack refuses those, so such a value is kept here and not written to the packet.
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class h implements f {

    private final Presence presence;
    private Integer outOfRangePriority;

    public h(b type) {
        this(new Presence(Presence.Type.valueOf(type.name())));
    }

    public h(b type, String status, int priority, a_2 mode) {
        this(type);
        b(status);
        a(priority);
        a(mode);
    }

    h(Presence presence) {
        this.presence = presence;
    }

    @Override
    public Packet unwrap() {
        return presence;
    }

    /** isAvailable */
    public boolean a() {
        return presence.isAvailable();
    }

    /** setType */
    public void a(b type) {
        presence.setType(Presence.Type.valueOf(type.name()));
    }

    /** setMode */
    public void a(a_2 mode) {
        presence.setMode(mode == null ? null : Presence.Mode.valueOf(mode.name()));
    }

    /** setPriority */
    public void a(int priority) {
        if (priority < -128 || priority > 128) {
            outOfRangePriority = priority;
        } else {
            outOfRangePriority = null;
            presence.setPriority(priority);
        }
    }

    /** setStatus */
    public void b(String status) {
        presence.setStatus(status);
    }

    /** getType */
    public b c() {
        return b.valueOf(presence.getType().name());
    }

    /** getStatus */
    public String d() {
        return presence.getStatus();
    }

    /** getPriority */
    public int e() {
        return outOfRangePriority != null ? outOfRangePriority : presence.getPriority();
    }

    /** getMode */
    public a_2 f() {
        Presence.Mode mode = presence.getMode();
        return mode == null ? null : a_2.valueOf(mode.name());
    }

    /** Presence.Type */
    public enum b {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    /** Presence.Mode, in Smack's order (the project uses the ordinal). */
    public enum a_2 {
        chat, available, away, xa, dnd
    }
}
