/*
 * Drives the app's CallController singleton through a signed-in session. It places outgoing VoIP
 * calls that the engine answers after ANSWER_DELAY_MS, then holds, mutes, sends DTMF and ends
 * them. It injects incoming and waiting calls through VoIPEngineClient and checks the two-minute
 * ringing timeout and a denied microphone. It also checks the call-back option, which sends an XSI
 * new-call request instead. The setup grants permissions, starts the session and registers proxy
 * listeners that append each callback's name to a shared list the tests inspect. Time moves by
 * idling the main looper, and the singleton's static field is cleared and restored by reflection
 * around each test and the class.
 */
package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;
import host.SignedIn;
import stubs.voip.VoIPEngineClient;
import uk.co.hihi.connect.R;

/**
 * Calls through the CallController the app creates at start, in a session the app started itself
 * (SignedIn: the licence is the test's own grant), with the VoIP engine stand-in as the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

    /** CallController's call states (private there): ringing, in call, on hold, ended. */
    private static final int RINGING = 1;
    /**
     * These copy the controller's private values by hand, so if its numbering changes, the state
     * assertions fail.
     */
    private static final int ENDED = 5;

    /** The id the app posts its incoming-call notification under. */
    private static final int INCOMING_NOTIFICATION = 11;
    /** The id of its missed-call notification. */
    private static final int MISSED_NOTIFICATION = 8;

    /**
     * The far-end number. The call-back test expects it to reach the XSI request's address
     * unchanged.
     */
    private static final String BOB = "+15550001002";

    private SignedIn session;
    private Activity main;
    /**
     * The singleton as the app created it for this test's Application; the assertSame in the setup
     * checks that.
     */
    private CallController calls;
    /** What the controller told its call-list and communication listeners, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void signIn() throws Exception {
        // The grants are made before SignedIn.start, so they hold from the session's first step;
        // one test later denies RECORD_AUDIO again.
        Application app = RuntimeEnvironment.getApplication();
        // What the user grants when the app asks for its call permissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        session = SignedIn.start("Basic Call Logs");
        // open returns the activity the signed-in app shows; the tests build a CallHelper on it to
        // place calls.
        main = session.open();
        calls = CallController.getInstance();
        // Fails at once if the singleton still holds another run's Application, which the clearing
        // of its field in signOut and forgetController is meant to prevent.
        assertSame("the controller the app created for this run", app, calls.getContext());
        // The call screen (CallEventsListener) is the app's own; these two listen beside it.
        calls.addActiveCallsUpdateListener(recorder(ActiveCallsUpdateListener.class));
        // Both recorders append to the same events list, so the callbacks of both interfaces are
        // seen in the order they arrive.
        calls.setCommunicationEventsListener(recorder(CommunicationEventsListener.class));
    }

    @After
    public void signOut() throws Exception {
        // calls is null if the setup failed before getInstance, and session is null if it failed
        // before start; each part of the cleanup is then skipped.
        if (calls != null) {
            // The user hangs up what is left before the app goes.
            for (Call left : calls.getAllCalls()) {
                calls.endCall(left.getId());
            }
            // Each leftover call is ended by id, then the list gets up to 5 s to empty; the result
            // of that wait is not checked.
            AndroidHost.waitFor(() -> calls.getAllCalls().isEmpty(), 5000);
        }
        if (session != null) {
            session.stop();
        }
        // If the class setup found no controller, the one the first test built is kept for
        // restoring after the class. In every case the field is then cleared, so the next test's
        // app builds a fresh one.
        if (processController == null) {
            processController = controller().get(null);
        }
        controller().set(null, null);
    }

    /**
     * Each test here is a run of the app of its own: in one test JVM the controller singleton
     * would outlive a test's Application and serve the next one with a stale context and the
     * calls left from before. The controller the JVM had first (whose context the app's
     * preferences keep, AppSettings) is put back for the test classes that follow.
     */
    private static Object processController;

    @BeforeClass
    public static void forgetController() throws Exception {
        // Saves whatever controller existed before this class, then clears the field so the first
        // test's app creates its own.
        processController = controller().get(null);
        controller().set(null, null);
    }

    @AfterClass
    public static void restoreController() throws Exception {
        // Puts back either the controller present before the class or, if there was none, the
        // first test's one.
        controller().set(null, processController);
    }

    private static Field controller() throws NoSuchFieldException {
        Field instance = CallController.class.getDeclaredField("instance");
        // The field is private static, so it must be made accessible, and get and set take a null
        // target.
        instance.setAccessible(true);
        return instance;
    }

    private <T> T recorder(Class<T> type) {
        // A dynamic proxy of the listener interface that records each call instead of acting on
        // it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object's own methods get answers so the proxy can be compared and printed:
                // equals is identity, hashCode is 0, and anything else, such as toString, returns
                // "recorder".
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            StringBuilder event = new StringBuilder(method.getName());
            if (args != null) {
                for (Object arg : args) {
                    // Only boolean arguments are kept, so a callback called with (someCall, true)
                    // is recorded as its method name followed by " true".
                    if (arg instanceof Boolean) {
                        event.append(' ').append(arg);
                    }
                }
            }
            events.add(event.toString());
            // Null is the only answer, so a listener method returning a primitive would throw
            // here; only void or object-returning methods can be recorded.
            return null;
        }));
    }

    /** The call id of the last screen of that type the app asked Android to show, or -1. */
    private static int shownCallId(Class<? extends Activity> screen) {
        int id = -1;
        // Drains the queue of started intents, so each call consumes them and the next call sees
        // only newer ones. If MainActivity was started for call 3 and then call 4, it returns 4; a
        // match without the extra gives -1.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                id = intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, -1);
            }
        }
        return id;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The app shows a ringing call with its incoming-call screen when it is in front, else with
     * its incoming-call notification (full-screen intent) titled with the caller.
     */
    private static boolean incomingCallShown(int id, String caller) {
        // Checking the screen first drains the started-intent queue even when the notification is
        // what shows the call.
        if (shownCallId(IncomingCallActivity.class) == id) {
            return true;
        }
        Notification ringing = notifications().getNotification(INCOMING_NOTIFICATION);
        // A missing title becomes the text "null", which matches none of the caller names used
        // here.
        return ringing != null && caller.equals(String.valueOf(ringing.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    private static void passTime(long millis) {
        // Moves the main looper's clock forward and runs everything due in that span, which is how
        // the controller's and the engine's timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An outgoing VoIP call to Bob through the app's option dispatcher, answered by the far end. */
    private Call connectedCall() throws Exception {
        new CallHelper(main).makeVoIPCall(BOB);
        assertTrue("the call is placed", AndroidHost.waitFor(() -> calls.getCurrentCall() != null, 10000));
        // The call must be current within 10 s before the clock moves by the engine's answer
        // delay, which lets the answer arrive.
        passTime(VoIPEngineClient.ANSWER_DELAY_MS);
        Call call = calls.getCurrentCall();
        // The connected call needs both the call's accepted flag and the controller's INCALL
        // state.
        assertTrue("the far end answers", AndroidHost.waitFor(
                () -> call.isAccepted() && calls.getCallState() == CallController.CALLSTATUS_INCALL, 10000));
        return call;
    }

    @Test
    public void voipClientSignsInWithTheSession() throws Exception {
        // The controller and its connection manager must both report a SIP connection once the
        // session has started.
        assertTrue(calls.isSipConnected());
        assertTrue(calls.getSipConnectionManager().isSipConnected());
    }

    @Test
    public void outgoingCallRingsThenConnects() throws Exception {
        new CallHelper(main).makeVoIPCall(BOB);
        assertTrue(AndroidHost.waitFor(() -> calls.getCurrentCall() != null, 10000));
        Call call = calls.getCurrentCall();
        assertTrue(call.isOutgoing());
        assertFalse(call.isAccepted());
        assertEquals(RINGING, calls.getCallState());
        // Right after the call is placed, the app asks for MainActivity with this call's id as the
        // call screen.
        assertTrue("the call screen is asked for", AndroidHost.waitFor(() -> shownCallId(MainActivity.class) == call.getId(), 5000));

        // Until the clock passes the answer delay, the call stays unaccepted and RINGING.
        passTime(VoIPEngineClient.ANSWER_DELAY_MS);
        assertTrue("state " + call.getState(), AndroidHost.waitFor(
                () -> call.isAccepted() && calls.getCallState() == CallController.CALLSTATUS_INCALL, 10000));
        assertNotNull(call.getStartTime());
        // The call-list recorder must have heard onCallsUpdated at some point during the call's
        // setup.
        assertTrue(events.toString(), events.contains("onCallsUpdated"));
    }

    @Test
    public void heldCallResumes() throws Exception {
        Call call = connectedCall();
        // The first toggle holds the call and the second resumes it; the same call stays current
        // throughout.
        calls.toggleHold();
        assertTrue(AndroidHost.waitFor(() -> calls.getCallState() == CallController.CALLSTATUS_ONHOLD, 10000));
        assertTrue(call.isOnHold());

        calls.toggleHold();
        assertTrue(AndroidHost.waitFor(() -> calls.getCallState() == CallController.CALLSTATUS_INCALL, 10000));
        assertFalse(call.isOnHold());
        assertEquals(call.getId(), calls.getCurrentCall().getId());
    }

    @Test
    public void muteTogglesTheMicrophone() throws Exception {
        Call call = connectedCall();
        // Cleared so the check below sees only the events the mute caused.
        events.clear();
        calls.executeMute();
        // Mute takes effect at once: isMuted is read without waiting, and a second executeMute
        // turns it off.
        assertTrue(call.isMuted());
        assertTrue(events.toString(), events.contains("updateCurrentCalls"));
        calls.executeMute();
        assertFalse(call.isMuted());
    }

    @Test
    public void dtmfDigitReachesTheEngine() throws Exception {
        Call call = connectedCall();
        calls.sendDTMF('5');
        calls.sendDTMF('#');
        // The digits are sent one at a time and the engine keeps them in order for the call,
        // giving "5#".
        assertEquals("5#", VoIPEngineClient.dtmfSent(call.getId()));
    }

    @Test
    public void endedCallIsGoneAndTheCallEndedPathRuns() throws Exception {
        Call call = connectedCall();
        events.clear();
        calls.endCall();
        assertTrue(AndroidHost.waitFor(() -> calls.getAllCalls().isEmpty(), 10000));
        // Once the list is empty, the call is gone by id and from the current-calls list, and the
        // state is ENDED (5).
        assertNull(calls.getCurrentCall());
        assertNull(calls.getCall(call.getId()));
        assertTrue(calls.getCurrentCalls().isEmpty());
        assertEquals(ENDED, calls.getCallState());
        assertTrue(events.toString(), events.contains("updateCurrentCalls"));
    }

    @Test
    public void injectedIncomingCallRingsAndIsAccepted() throws Exception {
        int id = VoIPEngineClient.injectIncomingCall("sip:bob@localhost", "Bob Baker", false);
        assertTrue(id > 0);
        // The controller keys the incoming call by the same id the engine returned.
        assertTrue(AndroidHost.waitFor(() -> calls.getCall(id) != null && calls.getCallState() == RINGING, 10000));
        Call incoming = calls.getCall(id);
        assertEquals(Call.STATE_INCOMING, incoming.getState());
        assertEquals(RINGING, calls.getCallState());
        assertEquals("Bob Baker", incoming.getDisplayName());
        // Shown either as IncomingCallActivity or as the notification under id 11 titled with the
        // caller.
        assertTrue("the incoming call is shown", AndroidHost.waitFor(() -> incomingCallShown(id, "Bob Baker"), 5000));

        calls.acceptIncomingAudioCall();
        assertTrue(AndroidHost.waitFor(() -> incoming.isAccepted() && calls.getCallState() == CallController.CALLSTATUS_INCALL, 10000));
        assertEquals(id, calls.getCurrentCall().getId());
        // After accepting, the call is current in INCALL and the incoming-call notification has
        // been removed.
        assertNull("the ringing notification is gone", notifications().getNotification(INCOMING_NOTIFICATION));
    }

    @Test
    public void injectedIncomingCallIsDeclined() throws Exception {
        int id = VoIPEngineClient.injectIncomingCall("sip:bob@localhost", "Bob Baker", false);
        assertTrue(AndroidHost.waitFor(() -> calls.getCall(id) != null && calls.getCallState() == RINGING, 10000));
        // the user declines the call the app shows (the app lists a call before it takes it up)
        assertTrue("the incoming call is shown", AndroidHost.waitFor(() -> incomingCallShown(id, "Bob Baker"), 5000));
        events.clear();
        calls.declineIncomingCall();
        // the listeners hear of it from the app's own threads, after the call list empties
        assertTrue(events.toString(), AndroidHost.waitFor(() -> calls.getAllCalls().isEmpty()
                && events.contains("onIncomingCallTerminated") && events.contains("onCallEnded")
                && notifications().getNotification(INCOMING_NOTIFICATION) == null, 10000));
        // A declined incoming call leaves the controller in ENDED, like a call that was hung up.
        assertEquals(ENDED, calls.getCallState());
    }

    @Test
    public void callBackRequestReachesTheXsiCallControl() throws Exception {
        // The user's outgoing call option in the settings: call back (1).
        CallSettings.getInstance().setOutgoingCallOption(1);
        // With option 1, makeVoiceCall places no VoIP call; a request reaches the session's XSI
        // server instead.
        new CallHelper(main).makeVoiceCall(BOB);
        assertTrue(AndroidHost.waitFor(() -> !session.xsi.getNewCallRequests().isEmpty(), 10000));
        Map<String, String> request = session.xsi.getNewCallRequests().get(0);
        assertEquals(SignedIn.USER, request.get("user"));
        // The first request carries the signed-in user and the number exactly as it was dialled,
        // and the controller lists no call.
        assertEquals(BOB, request.get("address"));
        assertTrue(calls.getAllCalls().isEmpty());
        // Success is shown to the user by the call-back success toast within 5 s.
        assertTrue(AndroidHost.waitFor(() -> main.getString(R.string.callsettings_broadworks_mobility_callback_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    // Rules the jobs rest on

    @Test
    public void waitingCallDeclinedKeepsTheCallInProgress() throws Exception {
        Call call = connectedCall();
        int waitingId = VoIPEngineClient.injectIncomingCall("sip:carol@localhost", "Carol", false);
        assertTrue(AndroidHost.waitFor(() -> calls.getCall(waitingId) != null && calls.getCallState() == RINGING, 10000));
        assertTrue("the waiting call is shown", AndroidHost.waitFor(() -> incomingCallShown(waitingId, "Carol"), 5000));
        // A second call arriving during a connected one is STATE_WAITING, and the connected call
        // stays current.
        assertEquals(Call.STATE_WAITING, calls.getCall(waitingId).getState());
        assertEquals(call.getId(), calls.getCurrentCall().getId());

        // Declining acts on the waiting call only: it disappears, and the one connected call stays
        // accepted, current and INCALL.
        calls.declineIncomingCall();
        assertTrue(AndroidHost.waitFor(() -> calls.getCall(waitingId) == null, 10000));
        assertEquals(1, calls.getAllCalls().size());
        assertEquals(call.getId(), calls.getCurrentCall().getId());
        assertTrue(call.isAccepted());
        assertEquals(CallController.CALLSTATUS_INCALL, calls.getCallState());
    }

    @Test
    public void unansweredIncomingCallIsDeclinedAfterTwoMinutes() throws Exception {
        int id = VoIPEngineClient.injectIncomingCall("sip:bob@localhost", "Bob Baker", false);
        assertTrue(AndroidHost.waitFor(() -> calls.getCall(id) != null && calls.getCallState() == RINGING, 10000));
        assertTrue("the incoming call is shown", AndroidHost.waitFor(() -> incomingCallShown(id, "Bob Baker"), 5000));
        // After 119 s the call still rings; one more second reaches 120 s, the controller declines
        // it, and that leaves no calls and the state ENDED.
        passTime(119000);
        assertNotNull("still ringing before the two minutes", calls.getCall(id));
        passTime(1000);
        assertTrue(AndroidHost.waitFor(() -> calls.getAllCalls().isEmpty(), 10000));
        assertEquals(ENDED, calls.getCallState());
    }

    @Test
    public void anAnsweredCallsTimeoutDoesNotDeclineTheNextCall() throws Exception {
        int id = VoIPEngineClient.injectIncomingCall("sip:bob@localhost", "Bob Baker", false);
        assertTrue(AndroidHost.waitFor(() -> calls.getCall(id) != null && calls.getCallState() == RINGING, 10000));
        assertTrue("the incoming call is shown", AndroidHost.waitFor(() -> incomingCallShown(id, "Bob Baker"), 5000));
        calls.acceptIncomingAudioCall();
        assertTrue(AndroidHost.waitFor(() -> calls.getCallState() == CallController.CALLSTATUS_INCALL, 10000));
        // If the first call's two-minute timer still ran after it was answered, it would fire once
        // 120 s had passed since that call rang. The clock passes that point after the second call
        // comes, which is then only about 61 s old and must still be listed.
        passTime(60000);
        int waitingId = VoIPEngineClient.injectIncomingCall("sip:carol@localhost", "Carol", false);
        assertTrue("the waiting call is shown", AndroidHost.waitFor(() -> incomingCallShown(waitingId, "Carol"), 10000));
        passTime(61000);
        assertNotNull("a minute after it came the waiting call still rings", calls.getCall(waitingId));
    }

    @Test
    public void incomingCallWithoutMicrophonePermissionIsRejectedAsMissed() throws Exception {
        // With RECORD_AUDIO denied, the injected call must end up only as the missed-call
        // notification (id 8): it is not in the call list and has no incoming-call notification.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        int id = VoIPEngineClient.injectIncomingCall("sip:bob@localhost", "Bob Baker", false);
        assertTrue("reported as missed", AndroidHost.waitFor(
                () -> notifications().getNotification(MISSED_NOTIFICATION) != null, 10000));
        assertNull(calls.getCall(id));
        assertTrue(calls.getAllCalls().isEmpty());
        assertNull(notifications().getNotification(INCOMING_NOTIFICATION));
    }

    @Test
    public void callBackWithoutANumberSendsNoRequest() throws Exception {
        CallSettings.getInstance().setOutgoingCallOption(1);
        new CallHelper(main).makeVoiceCall("");
        // The condition never holds, so this just lets 1 s pass. After that there must be no XSI
        // request, only the please_enter_number toast.
        AndroidHost.waitFor(() -> false, 1000);
        assertTrue(session.xsi.getNewCallRequests().isEmpty());
        assertEquals(main.getString(R.string.please_enter_number), ShadowToast.getTextOfLatestToast());
    }
}
