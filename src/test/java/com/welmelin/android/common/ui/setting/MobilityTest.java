/*
 * Tests the Mobility settings screen with the server baseline at 19.0 and number duplication
 * prevention turned on. open() enters this phone's own number once per test on the Call settings
 * screen, then opens the Mobility row and waits for its progress spinner to hide before rows are
 * read. Changes go through the rows' dialogs and are confirmed by polling the server's
 * BroadWorksMobility document, then by reopening. The tests cover a switch change that must keep
 * the other saved fields, turning Mobility on without a mobile number, and a mobile number already
 * used as an Anywhere location, which is warned of and kept only when confirmed.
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

import host.AndroidHost;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/**
 * BroadWorks Mobility (Call settings → Mobility). The server reports BroadWorks release 19, so the
 * app uses the BroadWorksMobility service document itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MobilityTest {

    private static final String NS = " xmlns=\"http://schema.belrito.com/xsi\"";
    /**
     * Title of the Mobility on/off row, which is also the Call settings row that opens the screen.
     */
    private static final String TITLE = "Mobility enabled";
    private static final String ON = "Call setting on";
    private static final String OFF = "Call setting off";

    private SignedIn session;
    /**
     * Null at the start of each test; once set, the own number is not entered again and Mobility
     * reopens from the same Call settings screen.
     */
    private Activity callSettings;

    @Before
    public void signIn() throws Exception {
        // the configuration asks the app to keep one number from serving two features
        session = SignedIn.start(server -> {
            server.setConfigValue("preventNumberDuplication", "true");
            server.setBaseline("19.0");
        }, "Basic Call Logs");
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    /** Opens Mobility from Call settings, this phone's own number (which Mobility needs) given first. */
    private ListView open() throws Exception {
        if (callSettings == null) {
            callSettings = callSettings(main(session));
            clickRow((ListView) callSettings.findViewById(android.R.id.list), "Callsettings this phone number");
            Dialog number = dialog();
            ((EditText) number.findViewById(R.id.configdialogedit)).setText("+15550009999");
            click(number, "Call ok");
        }
        Activity screen = openRow(callSettings, TITLE, MobilitySettingsActivity.class);
        // Any state other than VISIBLE counts as loaded, so GONE and INVISIBLE both end the wait.
        assertTrue(AndroidHost.waitFor(() -> screen.findViewById(R.id.progress_spinner).getVisibility() != android.view.View.VISIBLE, 10000));
        ListView list = screen.findViewById(android.R.id.list);
        AndroidHost.idle();
        return list;
    }

    private boolean server(String fragment) throws InterruptedException {
        return AndroidHost.waitFor(() -> session.alice.getServiceSettings("BroadWorksMobility").contains(fragment), 10000);
    }

    /** Opens a row's on/off dialog, sets its box, presses OK. */
    private void toggle(ListView list, String title, boolean on) {
        clickRow(list, title);
        Dialog dialog = dialog();
        CheckBox box = find(dialog.getWindow().getDecorView(), CheckBox.class);
        // Clicks only when the state differs, so the box ends at on whatever it started as.
        if (box.isChecked() != on) {
            box.performClick();
        }
        click(dialog, "Call ok");
    }

    @Test
    public void showsTheServersValuesAndAChangeIsSavedAndShownAfterReopening() throws Exception {
        putService(session, "BroadWorksMobility", "<BroadWorksMobility" + NS + "><active>true</active>"
                + "<phonesToRing>Mobile</phonesToRing><mobilePhoneNumber>+15550009999</mobilePhoneNumber>"
                + "<alertClickToDialCalls>true</alertClickToDialCalls></BroadWorksMobility>");
        ListView list = open();
        assertEquals(TITLE + " | " + ON, row(list, TITLE));
        assertEquals("Moblity mobile number | +15550009999", row(list, "Moblity mobile number"));
        assertEquals("Mobility phones to ring | Mobility phones to ring mobile", row(list, "Mobility phones to ring"));
        assertEquals("Mobility click to dial | " + ON, row(list, "Mobility click to dial"));
        assertEquals("Mobility prevent diverting calls | " + OFF, row(list, "Mobility prevent diverting calls"));

        toggle(list, "Mobility prevent diverting calls", true);
        // The document is the failure message, so a failure shows what the server held.
        assertTrue(session.alice.getServiceSettings("BroadWorksMobility"),
                server("<enableDiversionInhibitor>true</enableDiversionInhibitor>"));
        String saved = session.alice.getServiceSettings("BroadWorksMobility");
        // Read without polling once the new flag is saved: saving one flag must keep the fields
        // seeded above.
        assertTrue(saved, saved.contains("<alertClickToDialCalls>true</alertClickToDialCalls>"));
        assertTrue(saved, saved.contains("<phonesToRing>Mobile</phonesToRing>"));

        // Waits for the text after " | " to turn ON; its result is ignored, and the reopened
        // screen below gives the firm check.
        AndroidHost.waitFor(() -> ON.equals(SettingsUi.row(list, "Mobility prevent diverting calls").split(" \\| ")[1]), 5000);
        back((Activity) list.getContext());
        ListView again = open();
        assertEquals("Mobility prevent diverting calls | " + ON, row(again, "Mobility prevent diverting calls"));
        assertEquals(TITLE + " | " + ON, row(again, TITLE));
    }

    @Test
    public void mobilityTurnedOnWithoutAMobileNumberGetsTheAppsMessageAndStaysOffOnTheServer() throws Exception {
        ListView list = open();
        // With no mobile number the row is the title alone, with no summary.
        assertEquals("Moblity mobile number", row(list, "Moblity mobile number"));
        toggle(list, TITLE, true);
        // Polled because the message appears only after the app handles OK.
        assertTrue(AndroidHost.waitFor(() -> "Nophonenumber".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A fixed pause before the negative check, since polling cannot show that a save never
        // arrives.
        Thread.sleep(1000);
        assertTrue(session.alice.getServiceSettings("BroadWorksMobility"),
                session.alice.getServiceSettings("BroadWorksMobility").contains("<active>false</active>"));
        back((Activity) list.getContext());
        // The reopened screen must also show Mobility off.
        assertEquals(TITLE + " | " + OFF, row(open(), TITLE));
    }

    /** Types a mobile number into the open number dialog and waits for the duplicate warning. */
    private Dialog enterDuplicate(Dialog editor, String number) throws Exception {
        find(editor.getWindow().getDecorView(), EditText.class).setText(number);
        click(editor, "Call ok");
        // Waits for a showing dialog other than the editor; while the editor is still the latest
        // dialog, no warning has appeared.
        assertTrue("no warning", AndroidHost.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != editor && latest != null && latest.isShowing();
        }, 10000));
        Dialog warning = dialog();
        // The warning's visible strings joined with " | ": title, message, then the two buttons.
        assertEquals("Xsi duplicate title | Xsi duplicate warning | Call cancel | Call ok", texts(warning.getWindow().getDecorView()));
        return warning;
    }

    @Test
    public void aMobileNumberAlreadyAnAnywhereLocationIsWarnedOfThenKeptForMobilityOnlyWhenConfirmed() throws Exception {
        // Posting the location before open() makes a mobile number matching it a duplicate.
        sendService(session, "POST", "BroadWorksAnywhere/Location/", "<BroadWorksAnywhereLocation" + NS
                + "><phoneNumber>+15550007777</phoneNumber><description>Cabin</description><active>true</active></BroadWorksAnywhereLocation>");
        ListView list = open();
        clickRow(list, "Moblity mobile number");

        // cancelled: the number editor comes back and nothing is saved
        click(enterDuplicate(dialog(), "+1 555 000 7777"), "Call cancel");
        // After cancel the number editor is the current dialog again.
        Dialog editor = dialog();
        assertTrue(editor.isShowing());
        assertEquals("Moblity mobile number | Call cancel | Call ok", texts(editor.getWindow().getDecorView()));
        Thread.sleep(1000);
        // Nothing with the number may reach the Mobility document after cancel.
        assertFalse(session.alice.getServiceSettings("BroadWorksMobility").contains("7777"));

        // confirmed: Mobility gets the number and the Anywhere location goes
        click(enterDuplicate(editor, "+15550007777"), "Call ok");
        assertTrue(session.alice.getServiceSettings("BroadWorksMobility"),
                server("<mobilePhoneNumber>+15550007777</mobilePhoneNumber>"));
        // A getService error counts as not yet and keeps the wait going.
        assertTrue(AndroidHost.waitFor(() -> {
            try {
                return !getService(session, "BroadWorksAnywhere").contains("7777");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        back((Activity) list.getContext());
        assertEquals("Moblity mobile number | +15550007777", row(open(), "Moblity mobile number"));
    }
}
