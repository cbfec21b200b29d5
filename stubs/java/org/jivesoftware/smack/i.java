// Stand-in for the renamed Smack 3 MessageListener (org.jivesoftware.smack.i): a(chat, message) =
// processMessage.
package org.jivesoftware.smack;

import org.jivesoftware.smack.c.e;
import org.jivesoftware.smack.packet.Message;

public interface i extends MessageListener {

    void a(b_2 chat, e message);

    @Override
    default void processMessage(Chat chat, Message message) {
        a(new b_2(chat), (e) org.jivesoftware.smack.c.f.of(message));
    }
}
