/*
 * Exercises the Call settings screen row by row. Tests seed service documents with putService,
 * open the list through the main activity and change a row through its dialog. They then poll the
 * named service document on the server and reopen the list to see the value come back. The main
 * activity is created on the first open() of a test and reused, so each reopen after back() and
 * Screens.dial use the same activity. Rows are compared as "title | summary" strings, with ON and
 * OFF as the summary of on/off rows. Covered cases include an empty forwarding number that must
 * leave the server unchanged, the call-back dialing service, the dual persona choice and the voice
 * management sub-screen.
 */
package com.welmelin.android.common.ui.setting;

import static com.welmelin.android.common.ui.setting.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** Call settings (drawer → Call settings): the forwarding-style rows against the XSI replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    /**
     * Namespace attribute spliced into the root element of every document seeded with putService.
     */
    private static final String NS = " xmlns=\"http://schema.belrito.com/xsi\"";
    /**
     * Summaries shown by an enabled or disabled row; row strings join title and summary with " |
     * ".
     */
    private static final String ON = "Call setting on";
    private static final String OFF = "Call setting off";

    private SignedIn session;
    /**
     * JUnit makes a new instance per test, so this is null until that test's first open().
     */
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        // the configuration offers the dual persona choice and leaves VoIP over cellular to the user
        session = SignedIn.start(server -> {
            server.setConfigValue("personaManagement", "true");
            server.setConfigValue("cellularDataVoipCalls", "user-control");
        }, "Basic Call Logs");
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    private ListView open() throws Exception {
        if (main == null) {
            main = main(session);
        }
        Activity screen = callSettings(main);
        assertTrue(screen instanceof CallSettingsActivity);
        ListView list = screen.findViewById(android.R.id.list);
        // Lets the screen finish filling its rows before the caller reads them.
        AndroidHost.idle();
        return list;
    }

    private Activity screenOf(ListView list) {
        // The list comes from its activity, so its context is the activity that back() leaves.
        return (Activity) list.getContext();
    }

    /** Opens the row's dialog, sets the check box and number, presses OK. */
    private Dialog edit(ListView list, String title, boolean enable, String number) {
        clickRow(list, title);
        Dialog dialog = dialog();
        CheckBox enabled = dialog.findViewById(R.id.configchkboxenable);
        // Clicks only when the state differs, so the box ends at enable whatever it started as,
        // instead of being toggled.
        if (enabled.isChecked() != enable) {
            enabled.performClick();
        }
        // A null number leaves the field as the dialog filled it.
        if (number != null) {
            ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        }
        click(dialog, "Call ok");
        // Returned so a caller can check whether the dialog stayed open after OK.
        return dialog;
    }

    private boolean serverHas(String service, String fragment) throws InterruptedException {
        // Polls because the save is asynchronous; false if the fragment is not in the named
        // service's document within the limit.
        return AndroidHost.waitFor(() -> session.alice.getServiceSettings(service).contains(fragment), 10000);
    }

    @Test
    public void showsTheServersCurrentValues() throws Exception {
        // Only these two services are seeded; forwarding and hide number keep the server's
        // defaults, which the rows must show as OFF.
        putService(session, "DoNotDisturb", "<DoNotDisturb" + NS + "><active>true</active></DoNotDisturb>");
        putService(session, "RemoteOffice", "<RemoteOffice" + NS + "><active>true</active>"
                + "<remoteOfficeNumber>+15550002222</remoteOfficeNumber></RemoteOffice>");
        ListView list = open();
        assertEquals("Callsettings dnd | " + ON, row(list, "Callsettings dnd"));
        assertEquals("Callsettings call forward always | " + OFF, row(list, "Callsettings call forward always"));
        assertEquals("Callsettings remote office | +15550002222", row(list, "Callsettings remote office"));
        assertEquals("Callsettings hide number | " + OFF, row(list, "Callsettings hide number"));
    }

    @Test
    public void doNotDisturbTurnedOnIsSavedAndShownAfterReopening() throws Exception {
        ListView list = open();
        edit(list, "Callsettings dnd", true, null);
        assertTrue(serverHas("DoNotDisturb", "<active>true</active>"));
        back(screenOf(list));
        // A fresh open() after back() shows the summary is loaded again, not kept by the old
        // screen.
        assertEquals("Callsettings dnd | " + ON, row(open(), "Callsettings dnd"));
    }

    @Test
    public void forwardingAlwaysToANumberIsSavedAndShownAfterReopening() throws Exception {
        ListView list = open();
        edit(list, "Callsettings call forward always", true, "+15550003333");
        assertTrue(serverHas("CallForwardingAlways", "<forwardToPhoneNumber>+15550003333</forwardToPhoneNumber>"));
        // Checked once without polling, after the number has already appeared in the same
        // document.
        assertTrue(session.alice.getServiceSettings("CallForwardingAlways").contains("<active>true</active>"));
        back(screenOf(list));
        list = open();
        assertEquals("Callsettings call forward always | " + ON, row(list, "Callsettings call forward always"));
        // The dialog must be refilled from the saved values: both the number and the enable box.
        clickRow(list, "Callsettings call forward always");
        Dialog dialog = dialog();
        assertEquals("+15550003333", ((EditText) dialog.findViewById(R.id.configdialogedit)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.configchkboxenable)).isChecked());
    }

    @Test
    public void remoteOfficeNumberIsSavedAndShownAfterReopening() throws Exception {
        ListView list = open();
        edit(list, "Callsettings remote office", true, "+15550004444");
        assertTrue(serverHas("RemoteOffice", "<remoteOfficeNumber>+15550004444</remoteOfficeNumber>"));
        back(screenOf(list));
        assertEquals("Callsettings remote office | +15550004444", row(open(), "Callsettings remote office"));
    }

    @Test
    public void hideNumberIsSavedAndShownAfterReopening() throws Exception {
        ListView list = open();
        edit(list, "Callsettings hide number", true, null);
        assertTrue(serverHas("CallingLineIDDeliveryBlocking", "<active>true</active>"));
        back(screenOf(list));
        assertEquals("Callsettings hide number | " + ON, row(open(), "Callsettings hide number"));
    }

    @Test
    public void anEmptyForwardingNumberGetsTheAppsMessageAndIsNotSaved() throws Exception {
        ListView list = open();
        Dialog dialog = edit(list, "Callsettings call forward always", true, "");
        // OK with an empty number shows the app's message and the dialog does not close.
        assertEquals("Nophonenumber", ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays open for a correction", dialog.isShowing());
        // A fixed pause gives any save that was wrongly sent time to arrive; polling could not
        // show that something never happens.
        Thread.sleep(1000);
        assertTrue(session.alice.getServiceSettings("CallForwardingAlways").contains("<active>false</active>"));
        assertFalse(session.alice.getServiceSettings("CallForwardingAlways").contains("forwardToPhoneNumber"));
    }

    /** This phone's own number, given on its row (call-back and the dual persona need it). */
    private void ownNumber(ListView list, String number) {
        clickRow(list, "Callsettings this phone number");
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        click(dialog, "Call ok");
    }

    @Test
    public void dialingServiceSetToCallBackIsShownAfterReopeningAndADialledNumberGoesOutAsACallBack() throws Exception {
        ListView list = open();
        // Call-back needs this phone's own number, so it is entered before the dialing service is
        // chosen.
        ownNumber(list, "+15550009999");
        clickRow(list, "Callsettings broadworks dialing service");
        // The options appear asynchronously, so this waits for the call-back entry before clicking
        // it.
        assertTrue(AndroidHost.waitFor(() -> Screens.inDialog("Callsettings broadworks option call back") != null, 10000));
        click(dialog(), "Callsettings broadworks option call back");
        click(dialog(), "Call ok");
        back(screenOf(list));
        list = open();
        assertEquals("Callsettings broadworks dialing service | Callsettings broadworks option call back",
                row(list, "Callsettings broadworks dialing service"));
        back(screenOf(list));
        // With call-back saved, dialling from the main activity must go to the server as a new
        // call request and open no call screen.
        Screens.dial(main, "5550001002");
        assertTrue(AndroidHost.waitFor(() -> !session.xsi.getNewCallRequests().isEmpty(), 10000));
        // The first request's "address" must be the dialled digits exactly as typed.
        assertEquals("5550001002", session.xsi.getNewCallRequests().get(0).get("address"));
        Screens.assertNoCallScreen(main);
    }

    @Test
    public void dualPersonaChoiceIsSavedToTheServerAndShownAfterReopening() throws Exception {
        String title = "Callsettings dual persona dialog title";
        String personal = "Dual persona personal +15550009999";
        // The mobile identity, active Mobility and the own number entered below come first; the
        // test then waits for the dual persona row to appear.
        session.alice.addMobileIdentity("+15550009999");
        putService(session, "BroadWorksMobility", "<BroadWorksMobility" + NS + "><active>true</active></BroadWorksMobility>");
        ListView list = open();
        ownNumber(list, "+15550009999");
        assertTrue(AndroidHost.waitFor(() -> row(list, title) != null, 10000));
        clickRow(list, title);
        click(dialog(), personal);
        assertTrue(AndroidHost.waitFor(() -> {
            try {
                // The path carries the number with '+' percent-encoded as %2B. getService errors
                // are rethrown as AssertionError, which ends the wait and fails the test.
                return getService(session, "BroadWorksMobility/MobileIdentity/%2B15550009999")
                        .contains("<useMobilityCallingLineID>true</useMobilityCallingLineID>");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
        back(screenOf(list));
        ListView again = open();
        assertTrue(AndroidHost.waitFor(() -> row(again, title) != null, 10000));
        // After reopening, the row's summary is the chosen persona's label.
        assertEquals(title + " | " + personal, row(again, title));
    }

    @Test
    public void voipOverCellularSwitchedOnIsKeptAfterReopening() throws Exception {
        ListView list = open();
        // Starts OFF; setup leaves VoIP over cellular to the user.
        assertEquals("Callsettings voip calls | " + OFF, row(list, "Callsettings voip calls"));
        clickRow(list, "Callsettings voip calls");
        // The dialog offers ON and OFF as choices; only the reopened row is checked, no server
        // document is read for this setting.
        click(dialog(), ON);
        click(dialog(), "Call ok");
        back(screenOf(list));
        assertEquals("Callsettings voip calls | " + ON, row(open(), "Callsettings voip calls"));
    }

    @Test
    public void voiceManagementListsTheServersValuesAndSavesAChangedSwitch() throws Exception {
        putService(session, "VoiceMessaging", "<VoiceMessaging" + NS + "><active>true</active>"
                + "<alwaysRedirectToVoiceMail>false</alwaysRedirectToVoiceMail><busyRedirectToVoiceMail>true</busyRedirectToVoiceMail>"
                + "</VoiceMessaging>");
        // Opens the voice management row and expects a VoiceManageActivity.
        Activity screen = openRow(screenOf(open()), "Callsettings voice managment", VoiceManageActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        // The list gets its adapter only after loading, so this waits before reading rows.
        assertTrue(AndroidHost.waitFor(() -> list.getAdapter() != null, 10000));
        assertEquals("Voicemail voice messaging | " + ON, row(list, "Voicemail voice messaging"));
        assertEquals("Voicemail send all calls | " + OFF, row(list, "Voicemail send all calls"));
        assertEquals("Voicemail send busy calls | " + ON, row(list, "Voicemail send busy calls"));
        clickRow(list, "Voicemail send all calls");
        Dialog dialog = dialog();
        // The dialog's first CheckBox is the switch; one click turns send-all-calls from off to
        // on.
        find(dialog.getWindow().getDecorView(), CheckBox.class).performClick();
        click(dialog, "Call ok");
        assertTrue(serverHas("VoiceMessaging", "<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>"));
        // The row's summary updates asynchronously after the save, so this polls for ON.
        assertTrue(AndroidHost.waitFor(() -> ("Voicemail send all calls | " + ON).equals(row(list, "Voicemail send all calls")), 10000));

        clickRow(list, "Voicemail carbon copy");
        Dialog edit = dialog();
        // The carbon copy dialog's first EditText takes the address.
        find(edit.getWindow().getDecorView(), EditText.class).setText("ann@example.com");
        click(edit, "Call ok");
        assertTrue(serverHas("VoiceMessaging", "<voiceMessageCarbonCopyEmailAddress>ann@example.com</voiceMessageCarbonCopyEmailAddress>"));
    }
}
