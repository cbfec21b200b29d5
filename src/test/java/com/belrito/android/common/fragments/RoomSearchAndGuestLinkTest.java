package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/**
 * The rooms tab's room search and My Room's guest link. A class of its own: in a process where My
 * Room was joined before, RoomTest's check that Bob sees Alice's real address in her room fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomSearchAndGuestLinkTest {

    private SignedIn session;
    private Activity main;
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        // the account's config lets guests ask to join My Room (its guest link) and lets the user
        // search the server's rooms (projectrooms)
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
        RoomTest.joinMyRoom(main);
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
