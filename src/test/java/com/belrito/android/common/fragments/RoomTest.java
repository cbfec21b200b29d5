package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.xmpp.android.conference.GuestQueryExtension;

import java.util.Iterator;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** The user's own room (My Room) on the rooms tab: joined, and a guest who asks to join admitted. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private SignedIn session;
    private Activity main;
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        // the account's config lets guests (people with the room's guest link) ask to join My Room
        // and lets the user search the server's rooms (projectrooms)
        session = ContactsSession.start(xsi -> {
            xsi.setConfigValue("guestClient", "true");
            xsi.setConfigValue("projectRooms", "true");
        }, "Basic Call Logs");
        main = Screens.openMain(session);
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob);
    }

    /** Rooms tab, My Room (made for the user at sign-in), "Join room": the screen shows "Leave room". */
    private String joinMyRoom() throws Exception {
        Screens.showTab(main, "rooms");
        assertTrue("the own room is known", Screens.await(() -> !TextUtils.isEmpty(ChatManager.getInstance().getSearchFilter()), 20000));
        View button = Screens.shown(main, R.id.roomLabel);
        assertNotNull(AndroidHost.screen(main), Screens.byText(main, "Join room"));
        button.performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Leave room") != null, 20000));
        return ChatManager.getInstance().getSearchFilter();
    }

    /** My Room's row of the guest waiting, or null. */
    private View guestRow() {
        View list = Screens.shown(main, R.id.participantList);
        View row = Screens.byText(list, "Gail Guest");
        while (row != null && row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void myRoomJoinedFromItsTab() throws Exception {
        String room = joinMyRoom();
        assertTrue(room, room.contains("-myroom-") && room.endsWith("@conference." + ContactsSession.DOMAIN));

        // Bob, entering the room, finds Alice in it (with her real address: the room is non-anonymous)
        bob = ContactsSession.login("bob", "desk");
        MultiUserChat muc = new MultiUserChat(bob, room);
        muc.join("Bob");
        assertTrue("Alice is in her room", Screens.await(() -> {
            for (Iterator<String> it = muc.getOccupants(); it.hasNext(); ) {
                org.jivesoftware.smackx.muc.Occupant occupant = muc.getOccupant(it.next());
                if (occupant != null && occupant.getJid() != null && occupant.getJid().startsWith(ContactsSession.ALICE + "/")) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // the rooms tab tells the room is joined
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        View roomsTab = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("rooms".equals(tabs.getTabAt(i).getTag())) {
                roomsTab = tabs.getTabAt(i).getCustomView();
            }
        }
        View shownTab = roomsTab;
        String joined = main.getString(R.string.accessibility_myroom_joined);
        assertTrue(String.valueOf(shownTab.getContentDescription()),
                Screens.await(() -> String.valueOf(shownTab.getContentDescription()).contains(joined), 5000));
    }

    @Test
    public void guestAdmitted() throws Exception {
        String room = joinMyRoom();

        // a guest asks to join: the request goes to the owner's address and the server hands it on
        bob = ContactsSession.login("bob", "guest");
        PacketCollector answers = bob.createPacketCollector(new PacketTypeFilter(IQ.class));
        IQ request = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns='urn:xmpp:belrito:guestclient:query'><firstname>Gail</firstname>"
                        + "<lastname>Guest</lastname><mucroom>" + room + "</mucroom><timeout>120</timeout></query>";
            }
        };
        request.setType(IQ.Type.SET);
        request.setTo(ContactsSession.ALICE);
        bob.sendPacket(request);

        // My Room lists the guest waiting (the rooms tab counts one), and the user accepts
        assertTrue(AndroidHost.screen(main), Screens.await(() -> guestRow() != null, 20000));
        guestRow().findViewById(R.id.guest_accept).performClick();

        // the guest is told: admitted to the room
        Packet answer = null;
        for (long end = System.currentTimeMillis() + 20000; answer == null && System.currentTimeMillis() < end; ) {
            Screens.await(() -> false, 200);
            Packet next = answers.pollResult();
            if (next instanceof GuestQueryExtension && ((IQ) next).getType() == IQ.Type.RESULT) {
                answer = next;
            }
        }
        assertNotNull("the guest gets the owner's answer", answer);
        assertTrue(answer.getFrom(), answer.getFrom().startsWith(ContactsSession.ALICE + "/"));
        assertEquals(room, ((GuestQueryExtension) answer).getMucRoom());
        assertNull("admitted, not refused", answer.getError());
        // and no longer waits on the screen
        assertTrue(AndroidHost.screen(main), Screens.await(() -> guestRow() == null, 5000));
    }

    @Test
    public void roomSearchListsTheMatchingRooms() throws Exception {
        // Bob has made two named public rooms on the server
        bob = ContactsSession.login("bob", "desk");
        for (String name : new String[] {"ops-weekly", "design-review"}) {
            MultiUserChat muc = new MultiUserChat(bob, name + "@conference." + ContactsSession.DOMAIN);
            muc.join("Bob");
            org.jivesoftware.smackx.Form form = muc.getConfigurationForm().createAnswerForm();
            form.setAnswer("muc#roomconfig_roomname", name);
            form.setAnswer("muc#roomconfig_publicroom", true);
            muc.sendConfigurationForm(form);
        }

        // rooms tab, "Rooms": the search
        Screens.showTab(main, "rooms");
        Screens.byText(main.findViewById(R.id.room_type_switcher_bar), "Rooms").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.shown(main, R.id.search_chat_rooms_editfield) != null, 5000));
        android.widget.EditText field = (android.widget.EditText) Screens.shown(main, R.id.search_chat_rooms_editfield);
        View list = main.findViewById(R.id.roomsList);
        field.setText("ops");
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(list, "ops-weekly") != null
                && Screens.shown(main, R.id.rooms_progressbar) == null, 20000));
        assertNull(AndroidHost.screen(main), Screens.byText(list, "design-review"));
        assertNull(AndroidHost.screen(main), Screens.byText(main, "No matches"));

        // a name that matches no room
        field.setText("budget");
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "No matches") != null, 10000));
        assertNull(AndroidHost.screen(main), Screens.byText(list, "ops-weekly"));
    }

    /** My Room's menu entry, shown with its label, chosen; returns what is on the clipboard after. */
    private String guestLinkMenu(int item, String label, String before) throws Exception {
        androidx.appcompat.widget.Toolbar bar = main.findViewById(R.id.main_tool_bar);
        assertTrue(label, Screens.await(() -> bar.getMenu().findItem(item) != null && bar.getMenu().findItem(item).isVisible(), 10000));
        assertEquals(label, String.valueOf(bar.getMenu().findItem(item).getTitle()));
        bar.getMenu().performIdentifierAction(item, 0);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        Screens.await(() -> clipboard.getText() != null && !String.valueOf(clipboard.getText()).equals(before), 10000);
        return clipboard.getText() == null ? null : clipboard.getText().toString();
    }

    @Test
    public void guestLinkCopiedAndReset() throws Exception {
        joinMyRoom();
        String link = guestLinkMenu(R.id.copy_guest_link, "Copy guest link", null);
        assertNotNull("the guest link is on the clipboard", link);
        assertTrue(link, link.startsWith("https://") && link.contains("/guest/"));
        assertEquals("Copied guest link to clipboard", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // a reset: the next copy gives a new link
        guestLinkMenu(R.id.reset_guest_link, "Reset guest link", null);
        assertEquals("Guest link reset", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // (the reset is sent on a thread of its own: a moment for it to leave before the copy)
        Screens.await(() -> false, 1000);
        String next = guestLinkMenu(R.id.copy_guest_link, "Copy guest link", link);
        assertTrue(next, next.startsWith("https://") && !next.equals(link));
    }
}
