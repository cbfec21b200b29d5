// Stand-in for the renamed smackx InvitationRejectionListener (org.jivesoftware.a.b.d). The project registers its
// group chat on a room under this type but implements none of its callbacks, so it has no members.
package org.jivesoftware.a.b;

public interface d {
}
