package com.belrito.android.common.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** A group chat started from the chat tab's menu, with Bob (plain Smack) invited. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private SignedIn session;
    private Activity main;
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        session = ContactsSession.start();
        main = Screens.openMain(session);
        bob = ContactsSession.login("bob", "desk");
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob);
    }

    /** The room invitation in a message, as XML, or null. */
    private static String invitation(Packet packet) {
        String xml = packet.toXML();
        return xml.contains("http://jabber.org/protocol/muc#user") && xml.contains("<invite")
                || xml.contains("jabber:x:conference") ? xml : null;
    }

    /**
     * Bob added, a new group chat from the chat tab's menu with Bob chosen: returns Bob's
     * invitation to the new room, as XML.
     */
    private String newGroupChatWithBob() throws Exception {
        // Bob added through the contacts tab's form
        ContactsSession.showContacts(main);
        Activity form = ContactsSession.addContact(main, "Bob Baker", ContactsSession.BOB);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> ContactsSession.row(main, "Bob Baker") != null, 20000));
        form.findViewById(R.id.cancel).performClick();
        AndroidHost.idle();

        // chat tab, menu "new group chat": Bob's row chosen, Done
        Screens.showTab(main, "im");
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.new_chat_group);
        Activity chooser = AndroidHost.follow();
        ListView list = (ListView) Screens.shown(chooser, R.id.list);
        assertTrue(AndroidHost.screen(chooser), Screens.await(() -> Screens.byText(list, "Bob Baker") != null, 5000));
        View text = Screens.byText(list, "Bob Baker");
        View row = text;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        PacketCollector inbox = bob.createPacketCollector(new PacketTypeFilter(Message.class));
        Toolbar toolbar = chooser.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.done).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        // the chooser's result goes back to the main screen, as Android hands it on
        org.robolectric.shadows.ShadowActivity chosen = org.robolectric.Shadows.shadowOf(chooser);
        assertTrue(chooser.isFinishing());
        org.robolectric.Shadows.shadowOf(main).receiveResult(chooser.getIntent(), chosen.getResultCode(), chosen.getResultIntent());
        AndroidHost.follow();

        // Bob gets the invitation to the new room
        String got = null;
        for (long end = System.currentTimeMillis() + 20000; got == null && System.currentTimeMillis() < end; ) {
            Screens.await(() -> false, 200);
            Packet next = inbox.pollResult();
            if (next != null) {
                got = invitation(next);
            }
        }
        assertNotNull("Bob gets an invitation to the room", got);
        return got;
    }

    @Test
    public void newGroupChatInvitesTheChosenContactAndOpens() throws Exception {
        String got = newGroupChatWithBob();
        assertTrue(got, got.contains("from=\"" + ContactsSession.ALICE + "/") && got.contains("@conference." + ContactsSession.DOMAIN + "\""));

        // the new group chat opens on the main screen (its title: the group chat string)
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.shown(main, R.id.edit_chat_msg) != null, 20000));
        assertNotNull(AndroidHost.screen(main), Screens.byText(main, "Group chat string"));
    }

    @Test
    public void leavingTheGroupChatTakesAliceOutOfTheRoom() throws Exception {
        String invitation = newGroupChatWithBob();
        java.util.regex.Matcher jid = java.util.regex.Pattern.compile("[^\"/ ]+@conference\\." + ContactsSession.DOMAIN + "(?=\")").matcher(invitation);
        assertTrue(invitation, jid.find());
        String room = jid.group();
        // Bob enters the room and finds Alice in it
        MultiUserChat muc = new MultiUserChat(bob, room);
        muc.join("Bob");
        assertTrue("Alice is in the room", Screens.await(() -> muc.getOccupantsCount() == 2, 20000));

        // back to the tabs; the chat tab's long-press menu on the group chat: "Leave conversation"
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.shown(main, R.id.edit_chat_msg) != null, 20000));
        main.onBackPressed();
        Screens.showTab(main, "im");
        ListView chats = main.findViewById(R.id.chat_tab_listview);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> chats.getChildCount() == 1, 10000));
        chats.getChildAt(0).performLongClick();
        AndroidHost.idle();
        View leave = Screens.inDialog("Leave conversation");
        assertNotNull(AndroidHost.screen(main), leave);
        while (!(leave.getParent() instanceof ListView)) {
            leave = (View) leave.getParent();
        }
        ListView menu = (ListView) leave.getParent();
        menu.performItemClick(leave, menu.getPositionForView(leave), 0);
        AndroidHost.idle();

        // Bob sees Alice go
        assertTrue("Alice left the room", Screens.await(() -> muc.getOccupantsCount() == 1, 20000));
    }
}
