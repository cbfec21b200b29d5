/*
 * Drives one-to-one chat in the signed-in app under Robolectric, with Bob as a second XMPP account
 * logged in through plain Smack that accepts every subscription request. Before each test a
 * session starts and the main screen opens; after each test Bob's connection and the session end.
 * Most tests add Bob through the contacts form and open the chat from his card. Alice's text goes
 * in through the chat field and is checked as Bob's collector receives it; Bob's replies, typing
 * state or a push then come back and are checked in the message list, the chat tab or the
 * notification shadow. The helpers flatten view trees to text so assertions can use contains,
 * indexOf or a regex.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.push.UCOneFirebaseListenerService;
import com.google.firebase.messaging.RemoteMessage;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** A 1:1 chat from the main screen, with Bob on the other side through plain Smack. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Set in signIn and read again in stop, so each test gets its own session, main screen and Bob
     * connection.
     */
    private SignedIn session;
    private Activity main;
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        session = ContactsSession.start();
        main = Screens.openMain(session);
        bob = ContactsSession.login("bob", "desk");
        // Accepting all subscriptions lets Alice's add-contact request succeed without Bob
        // answering it by hand.
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob);
    }

    /** The texts shown under a view, one a line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A null or hidden view adds nothing, and neither do any of its children, so only what the
        // user could see is compared.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and edit fields are TextViews too, so their labels and contents count as shown
        // text.
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, so the text follows the layout order, one entry per
                // line.
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The texts of all the list's rows, as scrolling through it shows them. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for every position,
            // so rows outside the visible window are included too.
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** Bob added through the contacts tab's form; his card's chat button opens the chat. */
    private Activity openChatWithBob() throws Exception {
        ContactsSession.showContacts(main);
        Activity form = ContactsSession.addContact(main, "Bob Baker", ContactsSession.BOB);
        // The row appears only once the server's roster push reaches the app; on timeout the
        // failure message is the current screen.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> ContactsSession.row(main, "Bob Baker") != null, 20000));
        // The form stays open after OK, so it is closed by hand before the list row is tapped.
        form.findViewById(R.id.cancel).performClick();
        ContactsSession.row(main, "Bob Baker").performClick();
        AndroidHost.follow();
        Screens.byContentDescription(main, "Btn start chat").performClick();
        // The chat is checked as ready only once its message field is shown.
        Activity chat = AndroidHost.follow();
        assertTrue(AndroidHost.screen(chat), Screens.await(() -> Screens.shown(chat, R.id.edit_chat_msg) != null, 5000));
        return chat;
    }

    /** Alice writes in the open chat; returns the message as Bob gets it. */
    private Message aliceWrites(Activity chat, String text) throws Exception {
        // The collector is created before the send so the message cannot arrive before anything is
        // listening.
        PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ((EditText) Screens.shown(chat, R.id.edit_chat_msg)).setText(text);
        Screens.shown(chat, R.id.btn_chat_send).performClick();
        Message got = null;
        // Polls about every 200 ms for up to 20 seconds. The await on a never-true condition just
        // spends its time so the app can run. Chat packets without a body, such as chat state
        // notices, are skipped.
        for (long end = System.currentTimeMillis() + 20000; got == null && System.currentTimeMillis() < end; ) {
            Screens.await(() -> false, 200);
            Message next = (Message) inbox.pollResult();
            if (next != null && next.getBody() != null) {
                got = next;
            }
        }
        // Cancelling stops the collector from queueing further packets on Bob's connection.
        inbox.cancel();
        assertNotNull("Bob gets Alice's message", got);
        assertEquals(text, got.getBody());
        return got;
    }

    @Test
    public void oneToOneChatSendsAndReceivesInOrder() throws Exception {
        Activity chat = openChatWithBob();
        // Alice writes; Bob gets it and answers
        Message got = aliceWrites(chat, "hello Bob");
        // The reply goes to the sender address Bob saw (Alice's full address) and reuses the
        // thread, so the app places it in the same chat.
        Message answer = new Message(got.getFrom(), Message.Type.chat);
        answer.setThread(got.getThread());
        answer.setBody("hi Alice");
        bob.sendPacket(answer);

        ListView messages = (ListView) Screens.shown(chat, R.id.list);
        assertTrue(AndroidHost.screen(chat), Screens.await(() -> rows(messages).contains("hi Alice"), 20000));
        String shown = rows(messages);
        // Both contains checks guard the indexOf comparison: a missing text gives -1, which would
        // otherwise pass as coming first.
        assertTrue(shown, shown.contains("hello Bob") && shown.indexOf("hello Bob") < shown.indexOf("hi Alice"));

        // back from the chat and from Bob's card to the tabs: the chat tab lists the chat with Bob
        assertSame("the chat opens on the main screen", main, chat);
        main.onBackPressed();
        AndroidHost.idle();
        // The first back leaves the chat but Bob's card, titled "Contact profile", is still shown;
        // the second back leaves the card.
        assertTrue(AndroidHost.screen(main), Screens.byText(main, "Contact profile") != null);
        main.onBackPressed();
        AndroidHost.idle();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Contact profile") == null, 3000));
        Screens.showTab(main, "im");
        ListView chats = main.findViewById(R.id.chat_tab_listview);
        // Exactly one chat row is expected, and it is named after the contact.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> chats.getCount() == 1 && texts(chats).contains("Bob Baker"), 10000));
    }

    @Test
    public void chatBobStartsIsStoredListedAndNotified() throws Exception {
        // Alice is on the contacts tab; Bob, not her contact, writes three messages to her device
        ContactsSession.showContacts(main);
        // Three chat messages on one thread go to Alice's full address (her resource); Bob is not
        // in her roster.
        for (String text : new String[] {"One", "Two", "Three"}) {
            Message message = new Message(ContactsSession.device(), Message.Type.chat);
            message.setThread("bob-starts");
            message.setBody(text);
            bob.sendPacket(message);
        }
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification whose number field is 3 means the three messages were counted in one
        // notification; on timeout the message lists every notification.
        assertTrue(String.valueOf(shadowOf(notifications).getAllNotifications()), Screens.await(() -> shadowOf(notifications)
                .getAllNotifications().stream().anyMatch(n -> n.number == 3), 20000));

        // the chat tab lists the chat with three unread; opened, its rows show the three in order
        Screens.showTab(main, "im");
        ListView chats = main.findViewById(R.id.chat_tab_listview);
        // The row's unread badge must read exactly "3".
        assertTrue(AndroidHost.screen(main), Screens.await(() -> chats.getCount() == 1
                && Screens.shown(chats, R.id.msg_badge) != null && "3".contentEquals(((TextView) Screens.shown(chats, R.id.msg_badge)).getText()), 10000));
        // Taps the first row as the list's item click does, with position 0 and its item id.
        chats.performItemClick(chats.getChildAt(0), 0, chats.getItemIdAtPosition(0));
        AndroidHost.follow();
        // The (?s) flag lets .* span line breaks, so the pattern checks that One, Two and Three
        // appear in that order.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.shown(main, R.id.list) != null
                && rows((ListView) Screens.shown(main, R.id.list)).matches("(?s).*One.*Two.*Three.*"), 10000));
    }

    @Test
    public void bobsTypingShowsInTheChat() throws Exception {
        Activity chat = openChatWithBob();
        Message got = aliceWrites(chat, "are you there?");
        Message typing = new Message(got.getFrom(), Message.Type.chat);
        typing.setThread(got.getThread());
        // A composing chat state with no body; the app should turn it into a typing hint.
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        bob.sendPacket(typing);
        assertTrue(AndroidHost.screen(chat), Screens.await(() -> Screens.byText(chat, "Contact is typing") != null, 20000));
    }

    @Test
    public void newTextPushRaisesTheChatNotification() throws Exception {
        Message question = aliceWrites(openChatWithBob(), "are you free?");
        // Alice leaves the chat and Bob's card for the tabs
        main.onBackPressed();
        // Two backs: the first leaves the chat, the second leaves Bob's card.
        main.onBackPressed();
        AndroidHost.idle();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Contact profile") == null, 3000));

        // Bob answers; the push server tells Alice's device of the new text
        Message answer = new Message(question.getFrom(), Message.Type.chat);
        answer.setThread(question.getThread());
        answer.setBody("call me at five");
        bob.sendPacket(answer);
        // Builds the push listener service directly and hands it a data message of type NewText.
        // Its message id is the packet id of Bob's answer, and it names the sender and his
        // address, as a push server would.
        Robolectric.buildService(UCOneFirebaseListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app").addData("type", "NewText").addData("msgId", answer.getPacketID())
                        .addData("content", "call me at five").addData("sender", "Bob Baker")
                        .addData("jid", ContactsSession.BOB).build());

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches a notification on both its title extra and its text extra, so the push's sender
        // and content must both show.
        assertTrue(String.valueOf(shadowOf(notifications).getAllNotifications()), Screens.await(() -> shadowOf(notifications)
                .getAllNotifications().stream().anyMatch(n -> "Bob Baker".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        && "call me at five".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 20000));
    }

    @Test
    public void newSingleChatWithNoBuddiesLeavesTheMainScreenUsable() throws Exception {
        // no buddy yet: the chat tab's menu "Start new chat" says so and goes back to the tabs
        Screens.showTab(main, "im");
        androidx.appcompat.widget.Toolbar bar = main.findViewById(R.id.main_tool_bar);
        // With no buddies, the chat tab's toolbar menu still offers this item.
        assertEquals("Start new chat", String.valueOf(bar.getMenu().findItem(R.id.new_chat_single).getTitle()));
        bar.getMenu().performIdentifierAction(R.id.new_chat_single, 0);
        Activity top = AndroidHost.follow();
        // The toast text is the app's own string for this case.
        assertEquals("Group chat no contacts found", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No new screen opens: the activity on top is still main.
        assertSame(AndroidHost.screen(top), main, top);
        // No progress dialog is left open over the tabs.
        assertTrue(AndroidHost.screen(main), Screens.inDialog("Processing") == null);
        // the main screen answers: the contacts tab shows
        ContactsSession.showContacts(main);
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The selected tab's tag shows the tabs still respond after the refused chat.
        assertEquals(AndroidHost.screen(main), "contacts", tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
    }
}
