package com.belrito.android.common.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.config.PushPreferences;
import com.google.firebase.messaging.RemoteMessage;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import java.util.List;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to the app's push service as the push server would, with the app signed in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private SignedIn session;
    private android.app.Activity main;
    private final List<XMPPConnection> others = new java.util.ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // The configuration turns call pushes on (the app reads its push switch from the
        // welcome-dialog setting).
        session = SignedIn.start(xsi -> {
            xsi.setConfigValue("callPush", "true");
            xsi.setConfigValue("welcomeDialog", "true");
        }, "Basic Call Logs");
        main = Screens.openMain(session);
    }

    @After
    public void signOut() throws Exception {
        for (XMPPConnection other : others) {
            other.disconnect();
        }
        Screens.closeAll();
        session.stop();
    }

    private static void push(RemoteMessage message) {
        UCOneFirebaseListenerService service = Robolectric.buildService(UCOneFirebaseListenerService.class).create().get();
        service.onMessageReceived(message);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static boolean shown(String text) {
        for (Notification n : notifications()) {
            String all = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.tickerText;
            if (all.toLowerCase().contains(text.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static String describe() {
        StringBuilder out = new StringBuilder();
        for (Notification n : notifications()) {
            out.append(n.getChannelId()).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** Firebase tells the app its token, as it does after an install; the app registers it with the server. */
    private static String registrationId() throws InterruptedException {
        Robolectric.buildService(UCOneFirebaseInstanceIDListenerService.class).create().get().onTokenRefresh();
        AndroidHost.waitFor(() -> !TextUtils.isEmpty(PushPreferences.getPushRegistrationId()), 10000);
        return PushPreferences.getPushRegistrationId();
    }

    private static RemoteMessage voicemail(String registration, String newCount) {
        return new RemoteMessage.Builder("app").addData("type", "MWI").addData("registrationId", registration)
                .addData("user", SignedIn.USER).addData("newVM", newCount).addData("oldVM", "1").build();
    }

    @Test
    public void voicemailPushRaisesTheVoicemailNotification() throws Exception {
        String registration = registrationId();
        assertTrue("the app registered for call pushes", session.xsi.getPushRegistrations().containsKey(registration));
        push(voicemail(registration, "3"));
        assertTrue(describe(), AndroidHost.waitFor(() -> shown("voicemail"), 10000));
    }

    @Test
    public void callPushForAnotherRegistrationOrWithNoNewMessagesRaisesNothing() throws Exception {
        String registration = registrationId();
        push(voicemail("another-device", "3"));
        push(voicemail(registration, "0"));
        AndroidHost.waitFor(() -> false, 3000);
        assertFalse(describe(), shown("voicemail"));
    }

    /** Another XMPP client on the test's server (Bob's desk, or another of Alice's devices). */
    private XMPPConnection login(String user, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", SignedIn.XMPP_PORT, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        others.add(connection);
        connection.connect();
        connection.login(user, SignedIn.PASSWORD, resource);
        return connection;
    }

    @Test
    public void newTextPushWithBobsAnswerRaisesTheChatNotification() throws Exception {
        assertTrue(AndroidHost.waitFor(() -> ClientCommonApplication.getInstance().isConnected(), 20000));
        // the main screen, under the welcome dialog this configuration asks for
        java.util.List<org.robolectric.android.controller.ActivityController<? extends android.app.Activity>> running =
                org.robolectric.util.ReflectionHelpers.getStaticField(AndroidHost.class, "running");
        for (org.robolectric.android.controller.ActivityController<? extends android.app.Activity> controller : running) {
            if (controller.get() instanceof com.belrito.android.common.activity.MainActivity) {
                main = controller.get();
            }
        }
        XMPPConnection bob = login("bob", "desk");
        // Bob is one of Alice's contacts (added on another of her devices); Alice writes to him
        login("alice", "other-device").getRoster().createEntry("bob@localhost", "Bob Baker", null);
        assertTrue(Screens.await(() -> ClientCommonApplication.getInstance().getRingManager().getContact("bob@localhost") != null
                && !ClientCommonApplication.getInstance().getRingManager().getContacts().isEmpty(), 10000));
        PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Screens.openNewChat(main, "Bob Baker").setText("are you free?");
        Screens.shown(main, uk.co.hihi.connect.R.id.btn_chat_send).performClick();
        Message question = (Message) inbox.nextResult(10000);
        assertTrue("Bob gets Alice's message", question != null);

        // Alice leaves the app; Bob answers, and the push server tells her device of the new text
        Screens.toBackground();
        Message answer = new Message(question.getFrom(), Message.Type.chat);
        answer.setThread(question.getThread());
        answer.setBody("call me at five");
        bob.sendPacket(answer);
        push(new RemoteMessage.Builder("app").addData("type", "NewText").addData("msgId", answer.getPacketID())
                .addData("content", "call me at five").addData("sender", "Bob Baker").addData("jid", "bob@localhost").build());
        assertTrue(describe(), AndroidHost.waitFor(() -> shown("call me at five"), 10000));
    }
}
