// Stand-in for the renamed smackx ParticipantStatusListener (org.jivesoftware.a.b.h). The project registers its
// group chat on a room under this type but implements none of its callbacks, so it has no members.
package org.jivesoftware.a.b;

public interface h {
}
