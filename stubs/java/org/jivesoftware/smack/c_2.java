// Stand-in for the renamed Smack 3 ChatManager (org.jivesoftware.smack.c_2).
package org.jivesoftware.smack;

public class c_2 {

    private final ChatManager manager;

    c_2(ChatManager manager) {
        this.manager = manager;
    }

    /** createChat */
    public b_2 a(String participant, i listener) {
        return new b_2(manager.createChat(participant, listener));
    }

    /** addChatListener */
    public void a(d_2 listener) {
        manager.addChatListener(listener);
    }

    /** removeChatListener */
    public void b(d_2 listener) {
        manager.removeChatListener(listener);
    }
}
