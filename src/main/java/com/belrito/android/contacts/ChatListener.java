/*
 * Keeps one shared listener that reacts when an XMPP chat is created. It resolves the chat's peer
 * address to a contact, creating one from that address when the contact list has none. It skips
 * chats whose contact already has a chat bean with a session. Otherwise it hands each participant
 * back to the chat and attaches the shared MessageProcessor to it.
 */
package com.belrito.android.contacts;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.support.Logger2;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.b_2;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.i;

/**
 * The Class ChatListener.
 *
 */
public final class ChatListener implements d_2 {

    /** Singleton instance */
    private static ChatListener instance;

    /**
     * Instantiates a new chat listener.
     */
    private ChatListener() {
    }

    /**
     * Gets the single instance of ChatListener.
     *
     * @return single instance of ChatListener
     */
    public static synchronized ChatListener getInstance() {
        // The instance is created lazily on the first call, and the synchronized modifier keeps
        // two threads from each creating one.
        if (instance == null) {
            instance = new ChatListener();
        }
        Logger2.log("XMPPChatManagerUIListener", "getInstance# instance = " + instance);
        return instance;
    }

    /**
     * Called when an XMPP chat has been created.
     */
    @Override
    public void a(b_2 chat, boolean createdLocally) {
        Logger2.log("XMPPChatManagerUIListener", "chatCreated# createdLocally = " + createdLocally);
        // A null chat is only logged and ignored, before any lookup touches it.
        if (chat == null) {
            Logger2.log("XMPPChatManagerUIListener", "chatCreated# xmpp chat is null, skipping...");
            return;
        }

        // The peer address chat.a() is looked up in the contact list first; if no contact can be
        // found or built from that address, the method returns and leaves the chat untouched.
        XmppContact contact = ClientCommonApplication.getInstance().getRingManager().findContact(chat.a());
        if (contact == null) {
            Logger2.log("XMPPChatManagerUIListener",
                    String.format("chatCreated# there is no contact in a contacts list with uri = %s, " +
                                "try to create contact from chat participant ...", chat.a()));
            ClientCommonApplication.getInstance().getRingManager();
            contact = XmppContactManager.createContactByJid(chat.a());
            if (contact == null) {
                Logger2.log("XMPPChatManagerUIListener",
                        String.format("chatCreated# create contact from participant with uri = %s failed ...", chat.a()));
                return;
            }
        }

        // An existing bean counts as already handled only when it has a chat session; a bean
        // without a session lets the setup below continue.
        ChatBean chatBean = ChatManager.getInstance().findChatByXmppUri2(contact.getUri());
        if ((chatBean != null) && (chatBean.getChatSession() != null)) {
            Logger2.log("XMPPChatManagerUIListener",
                    String.format("chatCreated# chat bean for contact with uri = %s already exists, skipping...", chat.a()));
            return;
        }

        // Participants are copied into a separate list, so the second loop calls
        // chat.b(participant) over this snapshot rather than while iterating the chat's own
        // collection.
        ArrayList<i> participantsList = new ArrayList<i>();
        for (i participant : chat.b()) {
            participantsList.add(participant);
        }

        for (i participant : participantsList) {
            chat.b(participant);
        }

        ClientCommonApplication.getInstance().getSipManager();
        // Runs last, after the participant handling, binding the shared MessageProcessor instance
        // to this chat.
        XmppManager.resetListeners(chat, MessageProcessor.getInstance());
    }
}
