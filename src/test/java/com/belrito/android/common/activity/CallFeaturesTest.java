package com.belrito.android.common.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belrito.android.common.calls.Call;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.voip.EngineCalls;
import stubs.voip.VoIPEngineClient;
import uk.co.hihi.connect.R;

/** The call screen's further functions, with the features switched on in the served configuration. */
@RunWith(RobolectricTestRunner.class)
public class CallFeaturesTest {

    private SignedIn session;
    private Activity main;

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    /** The drawer's test call rings the configured test number, and its screen names it. */
    @Test
    public void testCallScreenNamesWhatItCalls() throws Exception {
        session = SignedIn.start(xsi -> {
            xsi.setConfigValue("testCalls", "true");
            xsi.setConfigValue("testNumber", "15550009000");
        }, "Basic Call Logs");
        main = Screens.openMain(session);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Screens.byContentDescription(main, "Drawer open").performClick();
        assertTrue(Screens.await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(main.findViewById(R.id.left_drawer));
        }, 3000));
        Screens.clickRow(Screens.byText(main.findViewById(R.id.left_drawer_list_view), main.getString(R.string.test_call)));
        Call call = Screens.waitForCall(5000);
        assertNotNull("no test call was placed", call);
        Activity screen = AndroidHost.follow();
        assertTrue(AndroidHost.screen(screen), Screens.await(() -> Screens.byText(screen, "Calling") != null
                && Screens.byText(screen, "1-555-000-9000") != null, 3000));
    }

    /** A call to Bob, answered, with its call screen in front. */
    private Call callBob() throws Exception {
        main = Screens.openMain(session);
        return dialBob();
    }

    private Call dialBob() throws Exception {
        Screens.dial(main, "15550001002");
        Call call = Screens.waitForCall(5000);
        assertNotNull("no call was placed", call);
        assertTrue(Screens.await(() -> EngineCalls.state(call.getId()) == EngineCalls.ACTIVE, 10000));
        main = AndroidHost.follow();
        return call;
    }

    /**
     * With transfer-to-circuit-switch on, the call screen's overflow offers move to mobile, which
     * fills in the user's own number (set in the call settings) and transfers the call there.
     */
    @Test
    public void overflowMovesTheCallToMobile() throws Exception {
        session = SignedIn.start(xsi -> xsi.setConfigValue("transferToCircuitSwitch", "true"), "Basic Call Logs");
        com.belrito.android.common.calls.CallSettings.getInstance().setOwnPhoneNumber("15550007777");
        Call call = callBob();
        Screens.byContentDescription(main, "Accessibility moreoptions").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Text transfer to mobile") != null, 3000));
        Screens.clickRow(Screens.inDialog("Text transfer to mobile"));
        assertNotNull(AndroidHost.screen(main), Screens.inDialog("+15550007777"));
        Screens.inDialog("Transfer").performClick();
        assertTrue(Screens.await(() -> "+15550007777".equals(EngineCalls.transferredTo(call.getId())), 5000));
    }

    /**
     * A video call from the dialer's video button shows the call screen with the video call's
     * controls; its video is removed from the overflow and added back with the add-video button.
     */
    @Test
    public void videoCallRemovesAndAddsItsVideo() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        phoneHasACamera();
        main = Screens.openMain(session);
        Screens.showTab(main, "call");
        for (char key : "4420795550123".toCharArray()) {
            Screens.dialpadKey(main, key).performClick();
        }
        main.findViewById(R.id.video_button).performClick();
        Call call = Screens.waitForCall(5000);
        assertNotNull("no call was placed", call);
        assertTrue(Screens.await(() -> EngineCalls.state(call.getId()) == EngineCalls.ACTIVE && EngineCalls.video(call.getId()), 5000));
        main = AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> main.findViewById(R.id.callControlGrid) != null
                && Screens.byText(main, "442-079-5550123") != null, 3000));
        Screens.byContentDescription(main, "Accessibility moreoptions").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Video menu title voiceonly") != null, 3000));
        Screens.clickRow(Screens.inDialog("Video menu title voiceonly"));
        assertTrue(Screens.await(() -> !EngineCalls.video(call.getId()), 3000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, "Btn call add video") != null, 3000));
        Screens.byContentDescription(main, "Btn call add video").performClick();
        assertTrue(Screens.await(() -> EngineCalls.video(call.getId()), 3000));
    }

    /** The phone has a camera, and the user has let the app use it. */
    private static void phoneHasACamera() {
        android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
        camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA);
    }

    /**
     * Bob asks to add video to an audio call: the call screen asks the user, and the call takes
     * the video only when the user accepts.
     */
    @Test
    public void videoThatBobAsksForFollowsTheUsersAnswer() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        phoneHasACamera();
        Call call = callBob();
        assertTrue(VoIPEngineClient.requestVideo(call.getId()));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Decline") != null, 3000));
        Screens.inDialog("Decline").performClick();
        AndroidHost.idle();
        assertFalse("declined, yet the call took the video", EngineCalls.video(call.getId()) || call.isVideo());

        assertTrue(VoIPEngineClient.requestVideo(call.getId()));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Accept") != null, 3000));
        Screens.inDialog("Accept").performClick();
        assertTrue("accepted, yet the call stayed audio", Screens.await(() -> EngineCalls.video(call.getId()) && call.isVideo(), 3000));
    }

    /**
     * Transfer from the call screen: the number chooser (the main screen's dialer) takes the
     * number, and the transfer's dialog offers both kinds: a blind transfer sends the call there.
     */
    @Test
    public void blindTransferSendsTheCallToTheChosenNumber() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        Call call = callBob();
        chooseTransferTarget("15550003003");
        Screens.clickRow(Screens.inDialog("Transfer to user 15550003003"));
        assertTrue(Screens.await(() -> "15550003003".equals(EngineCalls.transferredTo(call.getId())), 5000));
    }

    /** An attended transfer calls the number first; the call screen's transfer button then joins the two calls. */
    @Test
    public void attendedTransferCallsFirstThenCompletes() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        Call second = callBob();
        chooseTransferTarget("15550003004");
        Screens.clickRow(Screens.inDialog("Transfer call user first 15550003004"));
        assertTrue(Screens.await(() -> current() != second && EngineCalls.state(current().getId()) == EngineCalls.ACTIVE, 10000));
        main = AndroidHost.follow();
        // the call screen's complete button, among the transfer controls shown while the transfer is talked first
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Complete transfer") != null, 3000));
        Screens.byText(main, "Complete transfer").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> "15550003004".equals(EngineCalls.transferredTo(second.getId())), 5000));
    }

    private void chooseTransferTarget(String number) throws Exception {
        Screens.byContentDescription(main, "Transfer").performClick();
        main = AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> main.findViewById(R.id.dialPad) != null, 3000));
        Screens.dial(main, number);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Transfer to user " + number) != null, 3000));
    }

    /** With call park on and the engine's codes for it, the call screen's overflow parks the call by dialling the park code. */
    @Test
    public void parkDialsTheParkCode() throws Exception {
        session = SignedIn.start(WITH_CODES, "Basic Call Logs");
        Call call = callBob();
        Screens.byContentDescription(main, "Accessibility moreoptions").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Btn call park value") != null, 3000));
        Screens.clickRow(Screens.inDialog("Btn call park value"));
        assertTrue(Screens.await(() -> current() != call && "*68".equals(EngineCalls.remote(current().getId())), 5000));
    }

    /** The dialer's overflow pulls a call by dialling the pull code. */
    @Test
    public void pullDialsItsCode() throws Exception {
        dialerOverflowDials("Btn call pull call value", "*11");
    }

    /** The dialer's overflow retrieves a parked call by dialling the retrieve code. */
    @Test
    public void retrieveDialsItsCode() throws Exception {
        dialerOverflowDials("Btn call retrieve call value", "*88");
    }

    private void dialerOverflowDials(String option, String code) throws Exception {
        session = SignedIn.start(WITH_CODES, "Basic Call Logs");
        main = Screens.openMain(session);
        Screens.showTab(main, "call");
        Screens.byContentDescription(main, "Accessibility moreoptions").performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, option) != null, 3000));
        Screens.clickRow(Screens.byText(main, option));
        assertTrue(code, Screens.await(() -> current() != null && code.equals(EngineCalls.remote(current().getId())), 5000));
    }

    private static final java.util.function.Consumer<stubs.xsi.XsiServer> WITH_CODES = xsi -> {
        xsi.setConfigValue("callPark", "true");
        xsi.setConfigValue("facCallPark", "*68");
        xsi.setConfigValue("facCallParkRetrieve", "*88");
        xsi.setConfigValue("facCallRetrieve", "*11");
    };

    /**
     * With record on and an on-demand account, the call screen's record button (enabled once the
     * engine reports the call's recording state) starts the recording; a second tap pauses it.
     */
    @Test
    public void onDemandRecordingStartsAndPauses() throws Exception {
        session = SignedIn.start(xsi -> xsi.setConfigValue("record", "true"), "Basic Call Logs");
        Call call = callBob();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> {
            View record = Screens.byContentDescription(main, "Accessibility callrecording start");
            return record != null && record.isEnabled();
        }, 5000));
        Screens.byContentDescription(main, "Accessibility callrecording start").performClick();
        assertTrue(Screens.await(() -> EngineCalls.recording(call.getId()) == 4, 3000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "Call recording recording") != null, 3000));
        Screens.byContentDescription(main, "Accessibility callrecording recording").performClick();
        assertTrue(Screens.await(() -> EngineCalls.recording(call.getId()) == 3, 3000));
    }

    /**
     * With conference on, a second call from the call screen's new-call button holds the first;
     * swap brings the first back, merge joins both in a conference, and the call bar lists its
     * participants.
     */
    @Test
    public void secondCallSwapMergeAndParticipants() throws Exception {
        session = SignedIn.start(xsi -> xsi.setConfigValue("conference", "true"), "Basic Call Logs");
        Call first = callBob();
        Screens.byContentDescription(main, "New call").performClick();
        main = AndroidHost.follow();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> main.findViewById(R.id.dialPad) != null, 3000));
        Screens.dial(main, "15550003005");
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Contextmenu voicecall") != null, 3000));
        Screens.clickRow(Screens.inDialog("Contextmenu voicecall"));
        assertTrue(Screens.await(() -> current() != first && current() != null && EngineCalls.state(current().getId()) == EngineCalls.ACTIVE
                && EngineCalls.held(first.getId()), 10000));
        Call second = current();
        main = AndroidHost.follow();
        Screens.byContentDescription(main, "Swap").performClick();
        assertTrue(Screens.await(() -> current() == first && EngineCalls.held(second.getId()) && EngineCalls.state(first.getId()) == EngineCalls.ACTIVE, 5000));
        Screens.await(() -> false, 1000);
        Screens.byContentDescription(main, "Btn call merge value").performClick();
        assertTrue(Screens.await(() -> current() != null && current().isConference() && EngineCalls.state(current().getId()) == EngineCalls.ACTIVE
                && EngineCalls.state(second.getId()) == EngineCalls.CLOSED, 5000));
        // the call bar with the conference's participant count opens the participants list
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, "(2)") != null, 3000));
        ((View) Screens.byText(main, "(2)").getParent()).performClick();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.inDialog("Bob Baker") != null
                && Screens.inDialog("1-555-000-3005") != null, 3000));
    }

    /** The app's current call. */
    private static Call current() {
        return com.belrito.android.common.calls.controller.CallController.getInstance().getSipCallManager().getCurrentCall();
    }
}
