package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/**
 * Extended call control: a call on the phone's own (cellular) line, reported by the XSI server on its
 * event channel, shown on the app's XSI call-control screen and held, resumed, released, transferred
 * and joined with a second call there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendedCallControlTest {

    private static final String OWN_LINE = "+15550001001";
    /** The id the app posts its ongoing XSI call notification under. */
    private static final int XSI_CALL_NOTIFICATION = 9;

    private SignedIn session;
    private Activity main;

    @Before
    public void signIn() throws Exception {
        // the configuration gives the user the call-control window for calls on the phone's line, with
        // transfer and conference through XSI; Mobility lets the server control the calls on that line
        session = SignedIn.start(server -> {
            server.setConfigValue("extendedCallControl", "true");
            server.setConfigValue("transferCallXsi", "true");
            server.setConfigValue("conferenceXsi", "true");
            server.getUser(SignedIn.USER).setServiceSettings("BroadWorksMobility", "active", "true", "broadworksCallControl", "true");
        }, "Basic Call Logs");
        main = Screens.openMain(session);
    }

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    /** The shown view with that text, or the clickable view it is the label of. */
    private View control(String label) {
        View view = Screens.byText(main, label);
        while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertNotNull("no " + label + " on\n" + AndroidHost.screen(main), view);
        return view;
    }

    @Test
    public void aCallOnThePhonesLineIsHeldResumedAndReleasedThroughXsi() throws Exception {
        String call = callOnThePhonesLine();
        String endCall = main.getString(R.string.accessibility_endcall);
        String hold = main.getString(R.string.btn_call_hold_value);
        String resume = main.getString(R.string.btn_call_resume_value);

        // the user leaves the screen and comes back to it through the ongoing-call notification
        main.onBackPressed();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, endCall) == null, 3000));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        Notification ongoing = shadowOf(notifications).getNotification(XSI_CALL_NOTIFICATION);
        assertNotNull(ongoing);
        main = AndroidHost.start(shadowOf(ongoing.contentIntent).getSavedIntent());
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, endCall) != null, 5000));

        control(hold).performClick();
        assertTrue(Screens.await(() -> "Held".equals(state(call)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, resume) != null, 5000));

        control(resume).performClick();
        assertTrue(Screens.await(() -> "Active".equals(state(call)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, hold) != null, 5000));

        Screens.byContentDescription(main, endCall).performClick();
        assertTrue(Screens.await(() -> state(call) == null, 5000));
        // the call-control screen and its notification close
        assertTrue(AndroidHost.screen(main), Screens.await(this::closed, 5000));
        assertNull(shadowOf(notifications).getNotification(XSI_CALL_NOTIFICATION));
    }

    /** A call between the phone's line and Bob, answered on the phone: the call-control screen shows it. */
    private String callOnThePhonesLine() throws Exception {
        // the phone's own number, as the user gives it in Call settings (MobilityTest goes through that dialog)
        CallSettings.getInstance().setOwnPhoneNumber(OWN_LINE);
        String call = session.xsi.addLineCall(SignedIn.USER, OWN_LINE, "Bob Baker", "+15550001002");
        // the call is answered on the phone: its call state goes off-hook and the system says so
        shadowOf(main.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        main.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, main.getString(R.string.accessibility_endcall)) != null
                && Screens.byText(main, "Bob Baker") != null && Screens.byText(main, main.getString(R.string.btn_call_hold_value)) != null, 10000));
        return call;
    }

    /** The number chooser (the main screen's dialer) that a control opens takes the number. */
    private void choose(String control, String number) throws Exception {
        control(control).performClick();
        main = AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> main.findViewById(R.id.dialPad) != null, 3000));
        Screens.dial(main, number);
    }

    /** Whether the screen's view (the current call's name, the held call's row) shows the text. */
    private boolean shows(int id, String text) {
        View view = main.findViewById(id);
        return view != null && view.isShown() && Screens.byText(view, text) != null;
    }

    private String state(String call) {
        return session.xsi.getLineCallState(call);
    }

    /**
     * Conference to a number: the second call goes out on the line with the first held; the called
     * party answers, and the screen shows that call with Bob's held call below it.
     */
    private String secondCall(String first) throws Exception {
        choose("Conference", "15550002203");
        assertTrue(Screens.await(() -> session.xsi.getNewCallRequests().size() == 1, 5000));
        String second = session.xsi.getNewCallRequests().get(0).get("callId");
        assertEquals("Held", state(first));
        main = AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> shows(R.id.tv_call_displayname, "15550002203")
                && shows(R.id.tv_call_status, main.getString(R.string.callingnull)), 5000));
        session.xsi.answerLineCall(second);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> !shows(R.id.tv_call_status, main.getString(R.string.callingnull))
                && shows(R.id.waiting_calls_layout, "Bob Baker") && Screens.byText(main, "Swap") != null, 5000));
        assertEquals("Active", state(second));
        return second;
    }

    /** The names of the current call (a conference is named by its participants'), sorted. */
    private List<String> participants() {
        List<String> names = new ArrayList<>(Arrays.asList(((TextView) main.findViewById(R.id.tv_call_displayname)).getText().toString().split(", ")));
        Collections.sort(names);
        return names;
    }

    /** The call-control screen has closed: the contacts tab (its filter) shows again. */
    private boolean closed() {
        return Screens.byContentDescription(main, main.getString(R.string.accessibility_endcall)) == null
                && Screens.byText(main, main.getString(R.string.all)) != null;
    }

    @Test
    public void transferToANewNumberSendsTheLineCallThere() throws Exception {
        String call = callOnThePhonesLine();
        choose("Transfer", "15550002204");
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Transfer to user 15550002204") != null, 3000));
        Screens.clickRow(Screens.inDialog("Transfer to user 15550002204"));
        assertTrue(Screens.await(() -> state(call) == null, 5000));
        assertEquals("15550002204", session.xsi.getLineCallTransfer(call));
        assertTrue(AndroidHost.screen(main), Screens.await(this::closed, 5000));
    }

    @Test
    public void conferenceToANumberPlacesASecondCallThatSwapsWithTheFirst() throws Exception {
        String first = callOnThePhonesLine();
        String second = secondCall(first);
        control("Swap").performClick();
        assertTrue(Screens.await(() -> "Held".equals(state(second)) && "Active".equals(state(first)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> shows(R.id.tv_call_displayname, "Bob Baker")
                && shows(R.id.waiting_calls_layout, "15550002203"), 5000));
    }

    @Test
    public void theTwoCallsJoinInAConferenceThatIsHeldAndEndsWithBoth() throws Exception {
        String first = callOnThePhonesLine();
        String second = secondCall(first);
        control(main.getString(R.string.btn_call_merge_value)).performClick();
        assertTrue(Screens.await(() -> "Active".equals(session.xsi.getConferenceState(SignedIn.USER))
                && "Active".equals(state(first)) && "Active".equals(state(second)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> shows(R.id.tv_call_displaymobile, main.getString(R.string.conference))
                && participants().equals(Arrays.asList("15550002203", "Bob Baker")) && !shows(R.id.waiting_calls_layout, "Bob Baker"), 5000));
        control(main.getString(R.string.btn_call_hold_value)).performClick();
        assertTrue(Screens.await(() -> "Held".equals(session.xsi.getConferenceState(SignedIn.USER)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, main.getString(R.string.btn_call_resume_value)) != null, 5000));
        control(main.getString(R.string.btn_call_resume_value)).performClick();
        assertTrue(Screens.await(() -> "Active".equals(session.xsi.getConferenceState(SignedIn.USER)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, main.getString(R.string.btn_call_hold_value)) != null, 5000));

        // a third party: called with the conference held, then added to it
        choose(main.getString(R.string.btn_call_add_participant), "15550002205");
        assertTrue(Screens.await(() -> session.xsi.getNewCallRequests().size() == 2, 5000));
        String third = session.xsi.getNewCallRequests().get(1).get("callId");
        assertEquals("Held", session.xsi.getConferenceState(SignedIn.USER));
        session.xsi.answerLineCall(third);
        main = AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> shows(R.id.tv_call_displayname, "15550002205")
                && Screens.byText(main, main.getString(R.string.btn_call_merge_value)) != null, 5000));
        control(main.getString(R.string.btn_call_merge_value)).performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> participants().equals(Arrays.asList("15550002203", "15550002205", "Bob Baker"))
                && !shows(R.id.waiting_calls_layout, main.getString(R.string.conference)), 5000));

        Screens.byContentDescription(main, main.getString(R.string.accessibility_endcall)).performClick();
        assertTrue(Screens.await(() -> state(first) == null && state(second) == null && state(third) == null
                && session.xsi.getConferenceState(SignedIn.USER) == null, 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(this::closed, 5000));
    }

    @Test
    public void transferOffersTheHeldCallAndJoinsTheTwo() throws Exception {
        String first = callOnThePhonesLine();
        String second = secondCall(first);
        control("Transfer").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Transfer to user Bob Baker") != null
                && Screens.inDialog(main.getString(R.string.transfer_to_new)) != null, 3000));
        Screens.clickRow(Screens.inDialog("Transfer to user Bob Baker"));
        assertTrue(Screens.await(() -> state(first) == null && state(second) == null, 5000));
        assertEquals("+15550001002", session.xsi.getLineCallTransfer(second));
        assertTrue(AndroidHost.screen(main), Screens.await(this::closed, 5000));
    }

    /** Carol calls the line while Bob's call is on: the screen asks whether to take her call. */
    private String waitingCall() throws Exception {
        String waiting = session.xsi.ringLineCall(SignedIn.USER, OWN_LINE, "Carol Cole", "+15550002202");
        // the app brings its call screen up again for the waiting call
        for (long end = System.currentTimeMillis() + 8000; Screens.inDialog("Carol Cole") == null && System.currentTimeMillis() < end; ) {
            main = AndroidHost.follow();
        }
        assertNotNull(AndroidHost.screen(main), Screens.inDialog("Carol Cole"));
        return waiting;
    }

    @Test
    public void aWaitingCallIsAnsweredAndTheCurrentOneHeld() throws Exception {
        String first = callOnThePhonesLine();
        String waiting = waitingCall();
        Screens.inDialog(main.getString(R.string.accept)).performClick();
        assertTrue(Screens.await(() -> "Active".equals(state(waiting)) && "Held".equals(state(first)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> shows(R.id.tv_call_displayname, "Carol Cole")
                && shows(R.id.waiting_calls_layout, "Bob Baker"), 5000));
    }

    @Test
    public void aWaitingCallIsDeclined() throws Exception {
        String first = callOnThePhonesLine();
        String waiting = waitingCall();
        Screens.inDialog(main.getString(R.string.decline)).performClick();
        assertTrue(Screens.await(() -> state(waiting) == null && "Active".equals(state(first)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Carol Cole") == null
                && shows(R.id.tv_call_displayname, "Bob Baker") && !shows(R.id.waiting_calls_layout, "Carol Cole"), 5000));
    }
}
