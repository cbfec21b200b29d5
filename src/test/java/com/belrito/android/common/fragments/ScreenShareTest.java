package com.belrito.android.common.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.hihi.connect.R;

/**
 * Bob (plain Smack) shares his screen with Alice: the offer comes in a chat, and her tablet shows
 * it in the chat's viewer (the app shows shares on tablets only, with web collaboration enabled in
 * its configuration and the sharing licence).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ScreenShareTest {

    private SignedIn session;
    private Activity main;
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        session = ContactsSession.start(xsi -> xsi.setConfigValue("webcollab", "true"),
                "Basic Call Logs", "Collaborate - Sharing");
        main = Screens.openMain(session);
        bob = ContactsSession.login("bob", "desk");
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob);
    }

    @Test
    public void shareOfferAfterASkippedOneOpensViewer() throws Exception {
        // Bob writes to Alice's device (her presence would name it; the app's priority is below
        // zero, so the server hands it nothing sent to her bare address). His first offer names
        // no room: the app takes up the conversation (a chat with Bob, who is not her contact)
        // and skips the offer. His next offer in the same conversation names the sharing
        // server's address and the room.
        Message skipped = new Message(ContactsSession.device(), Message.Type.chat);
        skipped.setThread("share-1");
        skipped.setBody("<uss-share><room-ip>wss://127.0.0.1:4443</room-ip></uss-share>");
        bob.sendPacket(skipped);
        assertTrue("the app takes up Bob's conversation", Screens.await(() ->
                com.belrito.android.common.chat.ChatManager.getInstance().findChatByXmppUri2(ContactsSession.BOB) != null, 20000));
        Message offer = new Message(ContactsSession.device(), Message.Type.chat);
        offer.setThread("share-1");
        offer.setBody("<uss-share><room-ip>wss://127.0.0.1:4443</room-ip><room-id>room-7</room-id>"
                + "<room-address>room-7@conference." + ContactsSession.DOMAIN + "</room-address></uss-share>");
        bob.sendPacket(offer);

        // Alice's chat tab lists the chat with the share's notice (the list writes spaces as
        // no-break spaces); she opens the chat: its page shows the shared screen
        Screens.showTab(main, "im");
        ListView chats = main.findViewById(R.id.chat_tab_listview);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> chats.getCount() == 1
                && Screens.byText(chats, "Share\u00a0started") != null, 20000));
        chats.performItemClick(chats.getChildAt(0), 0, chats.getItemIdAtPosition(0));
        AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.shown(main, R.id.screen_sharing) != null, 20000));
    }
}
