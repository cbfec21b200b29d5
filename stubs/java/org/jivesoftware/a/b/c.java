// Stand-in for the renamed smackx InvitationListener (org.jivesoftware.a.b.c); the project's form
// takes b(room, inviter, reason).
package org.jivesoftware.a.b;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

public interface c extends InvitationListener {

    void b(String room, String inviter, String reason);

    @Override
    default void invitationReceived(Connection connection, String room, String inviter, String reason,
            String password, Message message) {
        b(room, inviter, reason);
    }
}
