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
        session = ContactsSession.start(xsi -> xsi.setConfigValue("guestClient", "true"), "Basic Call Logs");
        main = Screens.openMain(session);
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob);
    }

    /** Rooms tab, My Room (made for the user at sign-in), "Join room": the screen shows "Leave room". */
    static String joinMyRoom(Activity main) throws Exception {
        Screens.showTab(main, "rooms");
        assertTrue("the own room is known", Screens.await(() -> !TextUtils.isEmpty(ChatManager.getInstance().getMyRoomChatGroupId()), 20000));
        View button = Screens.shown(main, R.id.roomLabel);
        assertNotNull(AndroidHost.screen(main), Screens.byText(main, "Join room"));
        button.performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Leave room") != null, 20000));
        return ChatManager.getInstance().getMyRoomChatGroupId();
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
        String room = joinMyRoom(main);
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
        String room = joinMyRoom(main);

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
}
