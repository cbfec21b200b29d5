// Stand-in for the renamed Smack 3 Roster (org.jivesoftware.smack.p): holds the real Smack roster.
// The two static presence calls are not stock Smack:
//  - b(presence): the project rewrites a presence the roster handed to its listener and gives it
//    back; h is a view over the very Presence object the roster keeps, so the rewritten fields are
//    already what the roster returns and nothing more has to be stored.
//  - a(presence): the project's copy of its own presence as last set; the roster then answers with
//    it (addressed from the account) when asked for the account's own bare address.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class p {

    private static volatile org.jivesoftware.smack.c.h own;

    private final Roster roster;
    private final Connection connection;

    p(Roster roster, Connection connection) {
        this.roster = roster;
        this.connection = connection;
    }

    /** getEntries */
    public Collection<q> b() {
        Collection<q> entries = new ArrayList<q>();
        for (RosterEntry entry : roster.getEntries()) {
            entries.add(new q(entry));
        }
        return entries;
    }

    /** getEntry */
    public q b(String user) {
        RosterEntry entry = roster.getEntry(user);
        return entry == null ? null : new q(entry);
    }

    /** getPresence */
    public org.jivesoftware.smack.c.h d(String user) {
        org.jivesoftware.smack.c.h ownPresence = own;
        String self = connection.getUser();
        if (ownPresence != null && user != null && self != null
                && StringUtils.parseBareAddress(user).equalsIgnoreCase(StringUtils.parseBareAddress(self))) {
            org.jivesoftware.smack.c.h copy = new org.jivesoftware.smack.c.h(ownPresence.c(),
                    ownPresence.d(), ownPresence.e(), ownPresence.f());
            copy.a_(user);
            return copy;
        }
        Presence presence = roster.getPresence(user);
        return (org.jivesoftware.smack.c.h) org.jivesoftware.smack.c.f.of(presence);
    }

    /** createEntry, with no groups */
    public void a(String user, String name) throws XMPPException {
        roster.createEntry(user, name, null);
    }

    /** removeEntry */
    public void a(q entry) throws XMPPException {
        roster.removeEntry(entry.entry);
    }

    /** addRosterListener */
    public void a(s listener) {
        roster.addRosterListener(listener);
    }

    /** removeRosterListener */
    public void b(s listener) {
        roster.removeRosterListener(listener);
    }

    /** setDefaultSubscriptionMode */
    public static void a(c mode) {
        Roster.setDefaultSubscriptionMode(mode.mode);
    }

    public static void a(org.jivesoftware.smack.c.h ownPresence) {
        own = ownPresence;
    }

    public static void b(org.jivesoftware.smack.c.h presence) {
        // see the class comment: the roster already holds this presence object
    }

    /** Roster.SubscriptionMode: c = manual. */
    public static final class c {
        public static final c c = new c(Roster.SubscriptionMode.manual);

        final Roster.SubscriptionMode mode;

        private c(Roster.SubscriptionMode mode) {
            this.mode = mode;
        }
    }
}
