// Stand-in for the renamed Smack 3 Chat (org.jivesoftware.smack.b_2): holds the real Smack Chat.
// setMessageProcessor (not in stock Smack) makes the given listener the chat's only listener.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.c.e;
import org.jivesoftware.smack.packet.Message;

public class b_2 {

    private final Chat chat;

    b_2(Chat chat) {
        this.chat = chat;
    }

    /** getParticipant */
    public String a() {
        return chat.getParticipant();
    }

    /** sendMessage */
    public void a(e message) throws XMPPException {
        chat.sendMessage((Message) message.unwrap());
    }

    /** addMessageListener */
    public void a(i listener) {
        chat.addMessageListener(listener);
    }

    /** removeMessageListener */
    public void b(i listener) {
        chat.removeMessageListener(listener);
    }

    /** getListeners */
    public Collection<i> b() {
        Collection<i> listeners = new ArrayList<i>();
        for (MessageListener listener : chat.getListeners()) {
            if (listener instanceof i) {
                listeners.add((i) listener);
            }
        }
        return listeners;
    }

    public void setMessageProcessor(i processor) {
        for (MessageListener listener : new ArrayList<MessageListener>(chat.getListeners())) {
            chat.removeMessageListener(listener);
        }
        chat.addMessageListener(processor);
    }
}
