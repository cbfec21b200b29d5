/*
 * Drives a call dialled from the call tab through its call screen. The setup dials a fixed number,
 * waits for the app's call and for the engine to report it active, then moves to the call screen.
 * Each test presses a control and polls the engine's record of the call or the system audio route,
 * because the effects arrive asynchronously. Toggle controls are pressed twice, and the state is
 * checked to come back.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.voip.EngineCalls;
import stubs.voip.VoIPEngineClient;
import uk.co.hihi.connect.R;

/** A call dialled from the call tab, its screen and its controls, against the VoIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    /**
     * The digits dialled from the call tab in the setup.
     */
    private static final String BOB = "15550001002";

    private SignedIn session;
    private Activity main;
    private Call call;

    @Before
    public void dialBob() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        main = Screens.openMain(session);
        Screens.dial(main, BOB);
        call = Screens.waitForCall(5000);
        assertNotNull("no call was placed", call);
        assertTrue("the far end did not answer",
                Screens.await(() -> EngineCalls.state(call.getId()) == EngineCalls.ACTIVE, 5000));
        // The field now points at the activity reached after the call starts, the call screen,
        // which the tests look controls up on.
        main = AndroidHost.follow();
    }

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    /**
     * Returns the shown view with that id, or fails with the id's resource name and a dump of the
     * screen.
     */
    private View control(int id) {
        View view = Screens.shown(main, id);
        assertNotNull("no control " + main.getResources().getResourceEntryName(id) + " on\n" + AndroidHost.screen(main), view);
        return view;
    }

    @Test
    public void aDialledNumberOpensTheCallScreenWithItsControls() {
        String screen = AndroidHost.screen(main);
        assertNotNull(screen, Screens.byText(main, "Bob Baker"));
        // The five controls the call screen must offer: mute, hold, speaker, keypad and hang up.
        for (int id : new int[] {R.id.audio_call_control_mute, R.id.audio_call_control_hold, R.id.audio_call_control_speaker,
                R.id.audio_call_control_dialpad, R.id.btn_call_hangup}) {
            control(id);
        }
    }

    /** The hangup button ends the call in the engine and in the app's call list. */
    @Test
    public void hangupEndsTheCall() throws Exception {
        control(R.id.btn_call_hangup).performClick();
        // Both sides must agree: the engine no longer reports the call active, and the app's SIP
        // call manager holds no current call.
        assertTrue(Screens.await(() -> EngineCalls.state(call.getId()) != EngineCalls.ACTIVE
                && com.belrito.android.common.calls.controller.CallController.getInstance().getSipCallManager().getCurrentCall() == null, 5000));
    }

    @Test
    public void muteReachesTheEngineAndComesBack() throws Exception {
        // The first press must mute the call in the engine and the second unmute it, with each
        // change awaited before the next press.
        control(R.id.audio_call_control_mute).performClick();
        assertTrue(Screens.await(() -> EngineCalls.muted(call.getId()), 3000));
        control(R.id.audio_call_control_mute).performClick();
        assertTrue(Screens.await(() -> !EngineCalls.muted(call.getId()), 3000));
    }

    /**
     * The app marks its call held on a thread of its own after the engine reports the hold, and
     * only then relabels the button "resume": the second press waits for that label, as a user
     * does (pressed earlier, it would ask for a second hold).
     */
    @Test
    public void holdThenResume() throws Exception {
        String resume = main.getString(R.string.btn_call_resume_value);
        String hold = main.getString(R.string.btn_call_hold_value);
        control(R.id.audio_call_control_hold).performClick();
        assertTrue(Screens.await(() -> EngineCalls.held(call.getId()), 3000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, resume) != null, 3000));
        control(R.id.audio_call_control_hold).performClick();
        // Resuming must both clear the held flag and bring the engine state back to ACTIVE.
        assertTrue(Screens.await(() -> !EngineCalls.held(call.getId()) && EngineCalls.state(call.getId()) == EngineCalls.ACTIVE, 3000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, hold) != null, 3000));
    }

    @Test
    public void keypadSendsTonesOnTheCall() throws Exception {
        control(R.id.audio_call_control_dialpad).performClick();
        AndroidHost.idle();
        // The keypad opens in a popup window, which is looked up through the application's shadow
        // rather than the activity's views.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        assertNotNull("no keypad shown", popup);
        assertTrue(popup.isShowing());
        View pad = popup.getContentView();
        // The keys are found by their tags and pressed in order, so the engine should record the
        // tones as exactly "42#".
        for (String key : new String[] {"4", "2", "#"}) {
            View button = pad.findViewWithTag(key);
            assertNotNull(key, button);
            button.performClick();
        }
        assertTrue(Screens.await(() -> "42#".equals(VoIPEngineClient.dtmfSent(call.getId())), 3000));
    }

    @Test
    public void speakerRouteSwitchesOnAndOff() throws Exception {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The route is checked against its state before the first press, so the test passes
        // whichever route the speaker starts on.
        boolean before = audio.isSpeakerphoneOn();
        control(R.id.audio_call_control_speaker).performClick();
        assertTrue(Screens.await(() -> audio.isSpeakerphoneOn() != before, 3000));
        control(R.id.audio_call_control_speaker).performClick();
        assertTrue(Screens.await(() -> audio.isSpeakerphoneOn() == before, 3000));
    }
}
