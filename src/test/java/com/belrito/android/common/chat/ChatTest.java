package com.belrito.android.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** Chats on the main screen, with Bob on the other side through plain Smack. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String ALICE = "alice@localhost";
    private static final String BOB = "bob@localhost";

    private SignedIn session;
    private Activity main;
    private XMPPConnection bob;
    private XMPPConnection aliceDesk;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        main = Screens.openMain(session);
        assertTrue("the app's XMPP session is up",
                AndroidHost.waitFor(() -> ClientCommonApplication.getInstance().isConnected(), 20000));
        bob = login("bob", "desk");
    }

    @After
    public void stop() throws Exception {
        for (XMPPConnection connection : new XMPPConnection[] {bob, aliceDesk}) {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Screens.closeAll();
        session.stop();
    }

    private static XMPPConnection login(String user, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", SignedIn.XMPP_PORT, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, SignedIn.PASSWORD, resource);
        return connection;
    }

    /** Bob is one of Alice's contacts: added from another of Alice's devices; the app hears the roster change. */
    private void bobIsAContact() throws Exception {
        aliceDesk = login("alice", "other-device");
        aliceDesk.getRoster().createEntry(BOB, "Bob Baker", null);
        com.belrito.android.contacts.XmppContactManager contacts = ClientCommonApplication.getInstance().getRingManager();
        assertTrue("the app lists Bob among its contacts", Screens.await(
                () -> contacts.getContact(BOB) != null && !contacts.getContacts().isEmpty(), 10000));
    }

    /** The texts shown under a view, one a line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void oneToOneChatSendsAndReceivesInOrder() throws Exception {
        bobIsAContact();
        PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        // the chat tab's menu: new chat, then Bob from the contacts offered
        EditText input = Screens.openNewChat(main, "Bob Baker");

        // Alice writes; Bob gets it and answers
        input.setText("hello Bob");
        Screens.shown(main, R.id.btn_chat_send).performClick();
        Message got = (Message) inbox.nextResult(10000);
        assertNotNull("Bob gets Alice's message", got);
        assertEquals("hello Bob", got.getBody());
        Message answer = new Message(got.getFrom(), Message.Type.chat);
        answer.setThread(got.getThread());
        answer.setBody("hi Alice");
        bob.sendPacket(answer);

        ListView messages = (ListView) Screens.shown(main, R.id.list);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> texts(messages).contains("hi Alice"), 10000));
        String shown = texts(messages);
        assertTrue(shown, shown.indexOf("hello Bob") < shown.indexOf("hi Alice"));

        // the chat tab lists the chat with Bob
        main.onBackPressed();
        AndroidHost.idle();
        Screens.showTab(main, "im");
        ListView chats = main.findViewById(R.id.chat_tab_listview);
        assertTrue(texts(chats), Screens.await(() -> chats.getCount() == 1 && texts(chats).contains("Bob Baker"), 5000));
    }
}
