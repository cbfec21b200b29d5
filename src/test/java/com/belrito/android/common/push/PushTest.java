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

    @Before
    public void signIn() throws Exception {
        // The configuration turns call pushes on (the app reads its push switch from the
        // welcome-dialog setting).
        session = SignedIn.start(xsi -> {
            xsi.setConfigValue("callPush", "true");
            xsi.setConfigValue("welcomeDialog", "true");
        }, "Basic Call Logs");
        Screens.openMain(session);
    }

    @After
    public void signOut() throws Exception {
        Screens.end(session);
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

    /**
     * The registration the app makes with the server as it signs in. A refresh of it (a new Firebase
     * token) deletes it first, and pushes that come meanwhile are dropped, so the test takes this one.
     */
    private String registrationId() throws InterruptedException {
        assertTrue("the app registered for call pushes", AndroidHost.waitFor(() -> !TextUtils.isEmpty(PushPreferences.getPushRegistrationId())
                && session.xsi.getPushRegistrations().containsKey(PushPreferences.getPushRegistrationId()), 10000));
        return PushPreferences.getPushRegistrationId();
    }

    private static RemoteMessage voicemail(String registration, String newCount) {
        return new RemoteMessage.Builder("app").addData("type", "MWI").addData("registrationId", registration)
                .addData("user", SignedIn.USER).addData("newVM", newCount).addData("oldVM", "1").build();
    }

    @Test
    public void voicemailPushRaisesTheVoicemailNotification() throws Exception {
        String registration = registrationId();
        // the server holds the messages it tells of, so the main screen's own voicemail check
        // (MainActivity asks the XSI server on resume, on a thread of its own) agrees with the push
        session.alice.newMessages = 3;
        push(voicemail(registration, "3"));
        assertTrue(describe(), AndroidHost.waitFor(() -> shown("voicemail"), 20000));
    }

    @Test
    public void callPushForAnotherRegistrationOrWithNoNewMessagesRaisesNothing() throws Exception {
        String registration = registrationId();
        push(voicemail("another-device", "3"));
        push(voicemail(registration, "0"));
        AndroidHost.waitFor(() -> false, 3000);
        assertFalse(describe(), shown("voicemail"));
    }
}
