// Stand-in for the renamed Smack 3 RosterListener (org.jivesoftware.smack.s): a/c/b(addresses) =
// entriesAdded/Updated/Deleted, a(presence) = presenceChanged.
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface s extends RosterListener {

    void a(Collection<String> addresses);

    void c(Collection<String> addresses);

    void b(Collection<String> addresses);

    void a(org.jivesoftware.smack.c.h presence);

    @Override
    default void entriesAdded(Collection<String> addresses) {
        a(addresses);
    }

    @Override
    default void entriesUpdated(Collection<String> addresses) {
        c(addresses);
    }

    @Override
    default void entriesDeleted(Collection<String> addresses) {
        b(addresses);
    }

    @Override
    default void presenceChanged(Presence presence) {
        a((org.jivesoftware.smack.c.h) org.jivesoftware.smack.c.f.of(presence));
    }
}
