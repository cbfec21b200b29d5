/*
 * Drives the contacts tab of the signed-in app under Robolectric: the buddy list and its presence,
 * the add-contact form and its refusals, buddy requests, the contact card, groups, favourites and
 * directory search. Each test starts a session and opens the main screen. Some tests also log in
 * Bob, or Alice's second resource "desk", through plain Smack; stop disconnects whichever of these
 * is not null. Contacts are added through the form and tests wait for the row to appear before
 * acting on the row or the card. groups() reads the expandable list through its adapter, clickRow
 * taps through the list's item click, and stored() reads the address book the server keeps,
 * through Smack private data.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** The contacts tab: buddies with their presence, adding a contact, buddy requests. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private SignedIn session;
    private Activity main;
    /**
     * Null unless a test logs Bob in; stop skips a null connection.
     */
    private XMPPConnection bob;
    /**
     * Alice's second connection, used only to read what the app stored on the server.
     */
    private XMPPConnection aliceDesk;

    @Before
    public void signIn() throws Exception {
        session = ContactsSession.start();
        main = Screens.openMain(session);
        // The opened screen must be the app's main activity.
        assertTrue(AndroidHost.screen(main), main instanceof MainActivity);
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob, aliceDesk);
    }

    private static String presenceOf(View row) {
        // The presence is read from the status view's accessibility label, not from its image.
        return String.valueOf(row.findViewById(R.id.status_text).getContentDescription());
    }

    private static String messageOf(View row) {
        return ((TextView) row.findViewById(R.id.message_text_view)).getText().toString();
    }

    /** Waits until Bob's row in the list shows that presence (its accessibility label). */
    private boolean bobShows(String presence) throws InterruptedException {
        // The row is found again on each poll because the list may rebuild its rows as presence
        // changes.
        return Screens.await(() -> {
            View row = ContactsSession.row(main, "Bob Baker");
            return row != null && presence.equals(presenceOf(row));
        }, 20000);
    }

    @Test
    public void buddyListShowsPresenceAndFollowsIt() throws Exception {
        bob = ContactsSession.login("bob", "desk");
        // Accepting all lets Alice's add request go through without Bob answering.
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        ContactsSession.showContacts(main);
        ContactsSession.addContact(main, "Bob Baker", ContactsSession.BOB);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> ContactsSession.row(main, "Bob Baker") != null, 20000));
        // The failure message is the label the row shows at that moment.
        assertTrue(presenceOf(ContactsSession.row(main, "Bob Baker")),
                bobShows("Accessibility presence state available"));

        // Available with the status text "in a meeting", priority 1 and mode dnd; the app is
        // expected to label it busy.
        bob.sendPacket(new Presence(Presence.Type.available, "in a meeting", 1, Presence.Mode.dnd));
        assertTrue(presenceOf(ContactsSession.row(main, "Bob Baker")), bobShows("Accessibility presence state busy"));
        assertEquals("in a meeting", messageOf(ContactsSession.row(main, "Bob Baker")));

        bob.disconnect();
        // Cleared so stop does not disconnect it a second time; the offline row must show no
        // message.
        bob = null;
        assertTrue(presenceOf(ContactsSession.row(main, "Bob Baker")), bobShows("Accessibility presence state offline"));
        assertEquals("", messageOf(ContactsSession.row(main, "Bob Baker")));
    }

    @Test
    public void contactAddedThroughTheFormIsListed() throws Exception {
        ContactsSession.showContacts(main);
        // The address is given in upper case; the contact is still listed.
        Activity form = ContactsSession.addContact(main, "Bob Baker", ContactsSession.BOB.toUpperCase());
        assertTrue(AndroidHost.screen(main), Screens.await(() -> ContactsSession.row(main, "Bob Baker") != null, 20000));
        // the form stays open: the same address again is refused as known
        form.findViewById(R.id.ok).performClick();
        assertEquals("Search exists", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.cancel).performClick();
        assertTrue(form.isFinishing());
        // Waits a full second on a never-true condition so the list can settle before the count is
        // checked.
        Screens.await(() -> false, 1000);
        // The header counts exactly one contact.
        assertEquals("All contacts (1)", ((TextView) Screens.byText(main.findViewById(R.id.contactExpandableListView), "All contacts (1)")).getText().toString());
    }

    @Test
    public void formRefusesMissingUndottedAndOwnAddresses() throws Exception {
        ContactsSession.showContacts(main);
        ContactsSession.addContact(main, "Nobody", "");
        // An empty address is refused with a toast.
        assertEquals("Please input contact information", ShadowToast.getTextOfLatestToast());
        // The form stays on top after the refusal and is reused for the next attempts.
        Activity form = AndroidHost.follow();
        ContactsSession.field(form, R.id.chat_id_layout).setText("bob@localhost");
        form.findViewById(R.id.ok).performClick();
        // A domain without a dot is refused.
        assertEquals("Invalidcontactname", ShadowToast.getTextOfLatestToast());
        ContactsSession.field(form, R.id.chat_id_layout).setText(ContactsSession.ALICE);
        form.findViewById(R.id.ok).performClick();
        // Alice's own address is refused.
        assertEquals("Contactownerremind", ShadowToast.getTextOfLatestToast());
    }

    /** Bob asks to see Alice's presence; the dialog the app shows for it. */
    private void bobAsks(Roster bobRoster) throws Exception {
        // Sent to Alice's bare address, as a subscription request.
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(ContactsSession.ALICE);
        bob.sendPacket(subscribe);
        // The dialog is found by its Accept button, then checked by its title.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Accept") != null, 20000));
        assertNotNull(Screens.inDialog("Presence request title"));
    }

    @Test
    public void buddyRequestDeclinedThenAccepted() throws Exception {
        bob = ContactsSession.login("bob", "desk");
        Roster bobRoster = bob.getRoster();
        // Manual mode so Bob's own roster does not answer Alice's requests for him.
        bobRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // Keeps only Alice's presences that are neither available nor unavailable, which are her
        // subscription answers.
        PacketCollector answers = bob.createPacketCollector(packet -> packet instanceof Presence
                && ContactsSession.ALICE.equals(((Presence) packet).getFrom())
                && ((Presence) packet).getType() != Presence.Type.available
                && ((Presence) packet).getType() != Presence.Type.unavailable);
        ContactsSession.showContacts(main);

        bobAsks(bobRoster);
        Screens.inDialog("Decline").performClick();
        // Waits up to 20 seconds for the app's answer to the decline.
        Presence answer = (Presence) answers.nextResult(20000);
        assertNotNull("Bob got no answer", answer);
        assertEquals(Presence.Type.unsubscribed, answer.getType());
        assertTrue(Screens.await(() -> Screens.inDialog("Accept") == null, 2000));

        bobAsks(bobRoster);
        Screens.inDialog("Accept").performClick();
        // the app accepts, and asks for Bob's presence in turn
        java.util.List<Presence.Type> types = new java.util.ArrayList<>();
        // Reads answers until a subscribed arrives or one 20-second wait returns null; a subscribe
        // asking for Bob's presence in turn may come before or after.
        for (Presence next; !types.contains(Presence.Type.subscribed) && (next = (Presence) answers.nextResult(20000)) != null; ) {
            types.add(next.getType());
        }
        assertTrue(types.toString(), types.contains(Presence.Type.subscribed));
        // Only subscribed and subscribe may have been sent, so nothing else reached Bob.
        assertTrue(types.toString(), types.stream().allMatch(type -> type == Presence.Type.subscribed || type == Presence.Type.subscribe));
        assertTrue(Screens.await(() -> Screens.inDialog("Accept") == null, 2000));
        // Bob now sees Alice's presence
        assertTrue(Screens.await(() -> bobRoster.getPresence(ContactsSession.ALICE).isAvailable(), 20000));
        answers.cancel();
    }

    /** Bob in the address book (with a personal number), his card opened from the list. */
    private void openBobsCard() throws Exception {
        ContactsSession.showContacts(main);
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.addimcontact);
        Activity form = AndroidHost.follow();
        ContactsSession.field(form, R.id.display_name_layout).setText("Bob Baker");
        ContactsSession.field(form, R.id.chat_id_layout).setText(ContactsSession.BOB);
        // A home number lets the card offer a call button for it.
        ContactsSession.field(form, R.id.home_number_layout).setText("+15550001002");
        form.findViewById(R.id.ok).performClick();
        assertTrue(Screens.await(() -> ContactsSession.row(main, "Bob Baker") != null, 20000));
        // The form stays open after OK, so it is closed before the row is tapped.
        form.findViewById(R.id.cancel).performClick();
        ContactsSession.row(main, "Bob Baker").performClick();
        AndroidHost.follow();
        // The card's title shows that the card opened inside main.
        assertNotNull(AndroidHost.screen(main), Screens.byText(main, "Contact profile"));
    }

    @Test
    public void cardCallButtonCallsTheNumber() throws Exception {
        openBobsCard();
        // The voice call button within the home number's row of the card.
        main.findViewById(R.id.home_layout).findViewById(R.id.voice_call_button).performClick();
        com.belrito.android.common.calls.Call call = Screens.waitForCall(5000);
        assertNotNull("no call was placed", call);
        // The dialled number must equal the text entered in the form, unchanged.
        assertEquals("+15550001002", call.getOriginalDialedNumber());
        Activity top = AndroidHost.follow();
        assertNotNull(AndroidHost.screen(top), Screens.shown(top, R.id.btn_call_hangup));
        assertNotNull(AndroidHost.screen(top), Screens.byText(top, "Bob Baker"));
    }

    @Test
    public void cardChatButtonOpensTheChat() throws Exception {
        openBobsCard();
        Screens.byContentDescription(main, "Btn start chat").performClick();
        Activity top = AndroidHost.follow();
        // The chat is ready once the screen's text dump shows the message field's hint.
        assertTrue(AndroidHost.screen(top), Screens.await(() -> AndroidHost.screen(top).contains("[field] Type your message"), 3000));
        assertNotNull(AndroidHost.screen(top), Screens.byText(top, "Bob Baker"));
        // The chat manager must now hold a chat for Bob's address.
        assertNotNull(com.belrito.android.common.chat.ChatManager.getInstance().findChatByXmppUri2(ContactsSession.BOB));
    }

    /** "Add contact" from the menu: the form filled and saved, closed once the name is listed. */
    private void addBuddy(String name, String address) throws Exception {
        Activity form = ContactsSession.addContact(main, name, address);
        // Any group counts, so the wait ends whichever group lists the name.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> groups().values().stream().anyMatch(names -> names.contains(name)), 20000));
        form.findViewById(R.id.cancel).performClick();
        AndroidHost.idle();
    }

    /** The contacts list as the user scrolls through it: each group's header and the names under it. */
    private java.util.Map<String, java.util.List<String>> groups() {
        android.widget.ExpandableListView list = main.findViewById(R.id.contactExpandableListView);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        java.util.Map<String, java.util.List<String>> groups = new java.util.LinkedHashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convertView builds every child row afresh, including rows off screen;
                // rows without a name view are skipped.
                TextView name = adapter.getChildView(g, c, false, null, list).findViewById(R.id.contactname);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
            // The key is the first line of the group header's accessibility label, e.g. "All
            // contacts (2)". The LinkedHashMap keeps groups in list order, so a repeated key would
            // replace the earlier group's names.
            groups.put(String.valueOf(adapter.getGroupView(g, true, null, list).getContentDescription()).split("\n")[0], names);
        }
        return groups;
    }

    @Test
    public void twoBuddiesAreBothListedAndGrouped() throws Exception {
        ContactsSession.showContacts(main);
        addBuddy("Dave Dorsey", "dave@" + ContactsSession.DOMAIN);
        addBuddy("Erin Easton", "erin@" + ContactsSession.DOMAIN);
        java.util.List<String> both = java.util.Arrays.asList("Dave Dorsey", "Erin Easton");
        // Both names, in that order, under the all-contacts header with a count of 2.
        assertTrue(groups().toString(), Screens.await(() -> both.equals(groups().get("All contacts (2)")), 5000));

        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.addgroup);
        Activity groupScreen = AndroidHost.follow();
        ((TextView) groupScreen.findViewById(R.id.groupName)).setText("Pair");
        clickRow(Screens.byText(groupScreen.findViewById(R.id.list), "Dave Dorsey"));
        clickRow(Screens.byText(groupScreen.findViewById(R.id.list), "Erin Easton"));
        ((androidx.appcompat.widget.Toolbar) groupScreen.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.done, 0);
        AndroidHost.follow();
        assertTrue(groups().toString(), Screens.await(() -> both.equals(groups().get("Pair (2)")), 15000));
    }

    /** The contact card's menu entry with that title, chosen. */
    private void cardMenu(String title) {
        // The card's toolbar is the parent of its title text.
        androidx.appcompat.widget.Toolbar bar = (androidx.appcompat.widget.Toolbar) Screens.byText(main, "Contact profile").getParent();
        android.view.MenuItem found = null;
        for (int i = 0; i < bar.getMenu().size(); i++) {
            // Only visible items count; the loop does not stop at a match, so the last matching
            // item is chosen.
            if (bar.getMenu().getItem(i).isVisible() && title.equals(String.valueOf(bar.getMenu().getItem(i).getTitle()))) {
                found = bar.getMenu().getItem(i);
            }
        }
        assertNotNull(AndroidHost.screen(main), found);
        bar.getMenu().performIdentifierAction(found.getItemId(), 0);
        AndroidHost.idle();
    }

    @Test
    public void buddyEditedThenRemoved() throws Exception {
        openBobsCard();
        cardMenu("Edit");
        Activity form = AndroidHost.follow();
        ContactsSession.field(form, R.id.display_name_layout).setText("Bobby Baker");
        form.findViewById(R.id.ok).performClick();
        // After the rename, the all-contacts group lists only the new name.
        assertTrue(groups().toString(), Screens.await(() -> java.util.Arrays.asList("Bobby Baker").equals(groups().get("All contacts (1)")), 20000));
        aliceDesk = ContactsSession.login("alice", "desk");
        // The rename must also reach the address book stored on the server.
        assertTrue(Screens.await(() -> stored(aliceDesk).contains("Bobby Baker"), 15000));
        form.findViewById(R.id.cancel).performClick();
        // Closing the form returns to the card, still open.
        AndroidHost.follow();
        // the card, still open, shows the new name
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Bobby Baker") != null, 5000));
        cardMenu("Remove");
        // Confirms the removal in its dialog.
        Screens.inDialog("Call ok").performClick();
        // Allows up to 90 seconds for the row to go.
        assertTrue(groups().toString(), Screens.await(() -> groups().values().stream().noneMatch(names -> names.contains("Bobby Baker")), 90000));
        assertTrue(Screens.await(() -> !stored(aliceDesk).contains("Baker"), 15000));
        // Removal also drops Bob from Alice's server roster, as her other resource sees it.
        assertEquals(null, aliceDesk.getRoster().getEntry(ContactsSession.BOB));
    }

    @Test
    public void favouriteSetAndUnset() throws Exception {
        openBobsCard();
        Screens.byContentDescription(main, "Add to favorites").performClick();
        // The button's label flips to the opposite action.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Remove from favorites") != null, 5000));
        assertTrue(groups().toString(), Screens.await(() -> java.util.Arrays.asList("Bob Baker").equals(groups().get("Favorites (1)")), 5000));
        Screens.byContentDescription(main, "Remove from favorites").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Add to favorites") != null, 5000));
        // With no favourites left, the Favorites group is gone from the list.
        assertTrue(groups().toString(), Screens.await(() -> groups().keySet().stream().noneMatch(header -> header.startsWith("Favorites")), 5000));
    }

    /**
     * Depth-first search that checks the root before its children; returns the first view of the
     * type, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void directorySearchShowsMatchingEntries() throws Exception {
        ContactsSession.showContacts(main);
        android.widget.Spinner filter = main.findViewById(R.id.contactFilterSpinner);
        // Stays -1 when the spinner has no Directory entry; with several matches the last one is
        // kept.
        int directory = -1;
        for (int i = 0; i < filter.getAdapter().getCount(); i++) {
            if ("Directory".equals(String.valueOf(filter.getAdapter().getItem(i)))) {
                directory = i;
            }
        }
        assertTrue("no Directory filter", directory >= 0);
        filter.setSelection(directory);
        AndroidHost.idle();
        // the action bar's search field
        androidx.appcompat.widget.Toolbar bar = find(main.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class);
        android.view.MenuItem item = bar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        AndroidHost.idle();
        ((androidx.appcompat.widget.SearchView) item.getActionView()).setQuery("Bob", false);

        View list = main.findViewById(R.id.directoryListView);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(list, "Bob Baker") != null, 20000));
        // The matching entry shows the number in its dashed form.
        assertNotNull(AndroidHost.screen(main), Screens.byText(list, "+1-555-000-1002"));
        // A name that does not match the query must not be listed.
        assertEquals(null, Screens.byText(list, "Alice Archer"));
    }

    /** The tablet's add button under the contacts list, and the entry of the menu it opens. */
    private void tabletAddMenu(String entry) throws Exception {
        // On the tablet layout the add actions sit under a button below the list, not in the menu.
        main.findViewById(R.id.add_contact_bottom_bar).performClick();
        AndroidHost.idle();
        View item = Screens.byText(main.findViewById(R.id.addContactMenuOverflowContainer), entry);
        assertNotNull(AndroidHost.screen(main), item);
        clickRow(item);
    }

    /** A tap on the list row that holds the view (the list's item click). */
    private static void clickRow(View inRow) {
        View row = inRow;
        // The view must sit inside a ListView, because the walk up its parents stops only at one.
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        // The list's position for the row, so performItemClick goes to the right item.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AndroidHost.idle();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void groupCreatedOnTabletIsListedAndStored() throws Exception {
        ContactsSession.showContacts(main);
        tabletAddMenu("Add contact");
        Activity form = AndroidHost.follow();
        ContactsSession.field(form, R.id.display_name_layout).setText("Bob Baker");
        ContactsSession.field(form, R.id.chat_id_layout).setText(ContactsSession.BOB);
        form.findViewById(R.id.ok).performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> ContactsSession.row(main, "Bob Baker") != null, 20000));
        form.findViewById(R.id.cancel).performClick();

        tabletAddMenu("Contact add group");
        Activity groupScreen = AndroidHost.follow();
        ((TextView) groupScreen.findViewById(R.id.groupName)).setText("Team");
        clickRow(Screens.byText(groupScreen.findViewById(R.id.list), "Bob Baker"));
        ((androidx.appcompat.widget.Toolbar) groupScreen.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.done, 0);
        // The done action finishes the group screen straight away.
        assertTrue(groupScreen.isFinishing());
        AndroidHost.follow();
        // the new group comes first, above the rows the list was showing: the user scrolls up
        android.widget.ExpandableListView list = main.findViewById(R.id.contactExpandableListView);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> {
            // Scrolls to the top on each poll, since the new group is listed first.
            list.setSelection(0);
            return Screens.byText(list, "Team (1)") != null;
        }, 15000));
        // the app stores the group, with Bob in it, in Alice's address book on the server
        aliceDesk = ContactsSession.login("alice", "desk");
        // Each group is stored as its name and member count, so "Team 1" means the group Team with
        // exactly one member.
        assertTrue(Screens.await(() -> java.util.Arrays.asList(stored(aliceDesk).split(", ")).contains("Team 1"), 15000));
    }

    /**
     * The address book the server keeps for the user: its contacts' names, then its groups (name
     * and member count each).
     */
    private static String stored(XMPPConnection connection) {
        // Registers a parser for the contact_storage element in this namespace that flattens it to
        // text. Each display_name element adds its text; each group adds its display_name
        // attribute and then, at its end tag, a space and its count of member elements. Entries
        // are joined with ", ". For a contact named Bob Baker and a group Team with one member
        // element this gives "Bob Baker, Team 1".
        org.jivesoftware.smackx.PrivateDataManager.addPrivateDataProvider("contact_storage", "bsft-private-storage", parser -> {
            StringBuilder groups = new StringBuilder();
            int members = 0;
            // Reads up to the closing contact_storage tag, so the parser ends on the element it
            // was given.
            for (int event = parser.next(); !(event == org.xmlpull.v1.XmlPullParser.END_TAG && "contact_storage".equals(parser.getName())); event = parser.next()) {
                if (event == org.xmlpull.v1.XmlPullParser.START_TAG && "group".equals(parser.getName())) {
                    groups.append(groups.length() == 0 ? "" : ", ").append(parser.getAttributeValue(null, "display_name"));
                    // The member count starts again at each group.
                    members = 0;
                } else if (event == org.xmlpull.v1.XmlPullParser.START_TAG && "display_name".equals(parser.getName())) {
                    groups.append(groups.length() == 0 ? "" : ", ").append(parser.nextText());
                } else if (event == org.xmlpull.v1.XmlPullParser.START_TAG && "member".equals(parser.getName())) {
                    members++;
                } else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                    groups.append(' ').append(members);
                }
            }
            String text = groups.toString();
            // The flattened text is returned through toXML, which is what the caller reads.
            return new org.jivesoftware.smackx.packet.DefaultPrivateData("contact_storage", "bsft-private-storage") {
                @Override
                public String toXML() {
                    return text;
                }
            };
        });
        try {
            return new org.jivesoftware.smackx.PrivateDataManager(connection).getPrivateData("contact_storage", "bsft-private-storage").toXML();
        } catch (Exception e) {
            // An error is returned as text instead of thrown, so an await on the result keeps
            // polling until the server has the data.
            return String.valueOf(e);
        }
    }
}
