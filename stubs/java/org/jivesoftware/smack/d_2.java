// Stand-in for the renamed Smack 3 ChatManagerListener (org.jivesoftware.smack.d_2): a(chat,
// createdLocally) = chatCreated.
package org.jivesoftware.smack;

public interface d_2 extends ChatManagerListener {

    void a(b_2 chat, boolean createdLocally);

    @Override
    default void chatCreated(Chat chat, boolean createdLocally) {
        a(new b_2(chat), createdLocally);
    }
}
