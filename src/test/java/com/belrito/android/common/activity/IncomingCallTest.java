/*
 * Tests an incoming VoIP call that arrives while the main screen is open. The setup signs in,
 * opens MainActivity, injects a call through VoIPEngineClient and follows the app to the
 * IncomingCallActivity it starts. The tests then answer the call, decline it, or cancel it from
 * the far end. The session, the incoming activity and the engine's call id are fields that the
 * setup fills and every test reads. Controls are looked up in the latest showing dialog's window,
 * not in the activity's own view tree.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.belrito.android.common.calls.controller.CallController;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.voip.EngineCalls;
import stubs.voip.VoIPEngineClient;
import uk.co.hihi.connect.R;

/** A call from Bob arriving through the VoIP stand-in while the main screen is open. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /** The id the app posts its missed-call notification under. */
    private static final int MISSED_NOTIFICATION = 8;

    private SignedIn session;
    private Activity incoming;
    /**
     * The id the engine gave the injected call. The setup rejects zero or less, and the answer and
     * decline tests poll EngineCalls.state with it.
     */
    private int callId;

    @Before
    public void bobCalls() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        Activity main = Screens.openMain(session);
        assertTrue(AndroidHost.screen(main), main instanceof MainActivity);
        callId = VoIPEngineClient.injectIncomingCall("sip:+15550001002@localhost", "Bob Baker", false);
        assertTrue("the engine took no call", callId > 0);
        // The condition never holds, so the wait runs to its 500 ms limit and its result is
        // ignored. This only lets the app react before the started activity is followed.
        Screens.await(() -> false, 500);
        // follow returns the activity the app started in answer to the call. If it is not the
        // incoming-call screen, the assertion message prints it.
        incoming = AndroidHost.follow();
        assertTrue(String.valueOf(incoming), incoming instanceof IncomingCallActivity);
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, pass or fail, so each setup signs in afresh.
        Screens.end(session);
    }

    private View onScreen(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed or never shown yields null, so a hidden window is never
        // searched and the assertion below fails with the id's resource name and a dump of the
        // incoming screen.
        View view = dialog != null && dialog.isShowing() ? Screens.shown(dialog.getWindow().getDecorView(), id) : null;
        assertNotNull(incoming.getResources().getResourceEntryName(id) + " not on\n" + AndroidHost.screen(incoming), view);
        return view;
    }

    @Test
    public void theIncomingCallScreenNamesTheCallerAndAnswers() throws Exception {
        // The caller's name may be any text in the same window as the name view; it need not be
        // that view's own text.
        assertNotNull(AndroidHost.screen(incoming), Screens.byText(onScreen(R.id.incoming_call_name).getRootView(), "Bob Baker"));
        onScreen(R.id.audio_call_answer_layout).performClick();
        // Answering is checked at the engine: the call must reach ACTIVE within 3 s.
        assertTrue(Screens.await(() -> EngineCalls.state(callId) == EngineCalls.ACTIVE, 3000));
        Activity top = AndroidHost.follow();
        // Once the call is answered, the front screen is MainActivity again and it shows the
        // hang-up button.
        assertTrue(AndroidHost.screen(top), top instanceof MainActivity);
        assertNotNull(AndroidHost.screen(top), Screens.shown(top, R.id.btn_call_hangup));
    }

    /** Bob gives up before the call is answered: the screen closes and the app raises its missed-call notification. */
    @Test
    public void aCallTheCallerGivesUpOnIsReportedAsMissed() throws Exception {
        // The engine-side cancel must report success. The incoming screen must then finish, and a
        // notification under id 8 must appear, each within 3 s.
        assertTrue(VoIPEngineClient.cancelIncomingCall(callId));
        assertTrue(Screens.await(incoming::isFinishing, 3000));
        NotificationManager manager = (NotificationManager) incoming.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no missed-call notification", Screens.await(
                () -> org.robolectric.Shadows.shadowOf(manager).getNotification(MISSED_NOTIFICATION) != null, 3000));
        Notification missed = org.robolectric.Shadows.shadowOf(manager).getNotification(MISSED_NOTIFICATION);
        // The text, read from EXTRA_TEXT, must be missed_calls_from formatted with the caller's
        // display name.
        assertEquals(incoming.getString(R.string.missed_calls_from, "Bob Baker"),
                String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNull(CallController.getInstance().getSipCallManager().getCurrentCall());
    }

    @Test
    public void declineRejectsTheCallAndClosesTheScreen() throws Exception {
        onScreen(R.id.call_reject_layout).performClick();
        // Rejecting must close the call at the engine within 3 s. The screen then finishes within
        // 2 s and no current call remains.
        assertTrue(Screens.await(() -> EngineCalls.state(callId) == EngineCalls.CLOSED, 3000));
        assertTrue(Screens.await(incoming::isFinishing, 2000));
        assertNull(CallController.getInstance().getSipCallManager().getCurrentCall());
    }
}
