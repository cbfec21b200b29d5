/*
 * Drives the app's BroadWorks Anywhere screens in a signed-in session and checks the outcome
 * against the server's service document. open() reaches the Anywhere list from call settings,
 * type() fills one editor field through its dialog, and serverLocations() polls the server until a
 * fragment appears or disappears. Tests seed locations with raw XML, walk the add, edit and delete
 * cycle, and check that an empty or malformed number is never saved.
 */
package com.welmelin.android.common.ui.setting;

import static com.welmelin.android.common.ui.setting.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import host.AndroidHost;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** BroadWorks Anywhere (Call settings → BroadWorks Anywhere) and its location editor. */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksAnywhereTest {

    /**
     * Namespace attribute placed on the root element of XML bodies sent straight to the server.
     */
    private static final String NS = " xmlns=\"http://schema.belrito.com/xsi\"";

    private SignedIn session;
    private Activity callSettings;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    /** The Anywhere screen, opened from call settings; its list once the server has answered. */
    private ListView open() throws Exception {
        // The call-settings screen is opened once per test and then reused, so reopening Anywhere
        // after back() starts from the same screen.
        if (callSettings == null) {
            callSettings = callSettings(main(session));
        }
        Activity screen = openRow(callSettings, "Callsettings broadworks anywhere", BroadWorksAnywhereActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        // The adapter appearing is taken as the sign that the server has answered; the wait is
        // capped at ten seconds.
        AndroidHost.waitFor(() -> list.getAdapter() != null, 10000);
        return list;
    }

    private static Activity screenOf(ListView list) {
        return (Activity) list.getContext();
    }

    /**
     * Opens the field's dialog from its row, writes the text into the dialog's edit box, and
     * confirms with the button labelled Call ok.
     */
    private static void type(ListView preferences, String title, String text) {
        clickRow(preferences, title);
        Dialog dialog = dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        click(dialog, "Call ok");
    }

    private boolean serverLocations(String fragment, boolean present) throws InterruptedException {
        // Reading the service can throw while a change is in flight; that counts as not yet, so
        // polling continues until ten seconds pass. For example, ("+15550005555", false) turns
        // true once the deleted number is gone from the document.
        return AndroidHost.waitFor(() -> {
            try {
                return getService(session, "BroadWorksAnywhere").contains(fragment) == present;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    @Test
    public void showsTheServersLocations() throws Exception {
        // The location is created on the server before the screen opens, so the list can only show
        // it from the server's answer.
        sendService(session, "POST", "BroadWorksAnywhere/Location/", "<BroadWorksAnywhereLocation" + NS
                + "><phoneNumber>+15550007777</phoneNumber><description>Cabin</description><active>true</active></BroadWorksAnywhereLocation>");
        ListView list = open();
        // Each row reads as the description, a bar, then the number.
        assertEquals("Cabin | +15550007777", row(list, "Cabin"));
        com.belrito.android.xsilibrary.core.CallAppearance item = (com.belrito.android.xsilibrary.core.CallAppearance) list.getAdapter().getItem(0);
        // the row's check box is the location's active flag; the app overwrites it with the call-control flag
        assertTrue("active location shown as inactive (primary=" + item.isPrimary() + ", active=" + item.isActive() + ")", find(list.getAdapter().getView(0, null, list), android.widget.CheckBox.class).isChecked());
    }

    @Test
    public void aLocationIsAddedEditedAndDeleted() throws Exception {
        ListView list = open();
        screenOf(list).findViewById(R.id.broadworksanywhereaddbutton).performClick();
        // follow returns the activity the click started, here the location editor.
        Activity editor = AndroidHost.follow();
        assertTrue(String.valueOf(editor), editor instanceof BroadWorksAnywhereLocActivity);
        ListView fields = editor.findViewById(android.R.id.list);
        type(fields, "Phone number", "+15550005555");
        type(fields, "Description", "Home");
        click(editor.getWindow().getDecorView(), "Add");
        // The fragment requires the number element followed directly by the description element in
        // the stored location.
        assertTrue(serverLocations("<phoneNumber>+15550005555</phoneNumber><description>Home</description>", true));
        AndroidHost.follow();
        // Leaving the Anywhere screen lets the next open() build a new one, which loads the list
        // from the server again.
        back(screenOf(list));

        list = open();
        assertEquals("Home | +15550005555", row(list, "Home"));
        clickRow(list, "Home");
        editor = AndroidHost.follow();
        assertTrue(String.valueOf(editor), editor instanceof BroadWorksAnywhereLocActivity);
        fields = editor.findViewById(android.R.id.list);
        // Opened from an existing row, the editor shows that location's number.
        assertEquals("Phone number | +15550005555", row(fields, "Phone number"));
        type(fields, "Description", "Office");
        click(editor.getWindow().getDecorView(), "Save");
        assertTrue(serverLocations("<description>Office</description>", true));
        AndroidHost.follow();
        back(screenOf(list));

        list = open();
        assertEquals("Office | +15550005555", row(list, "Office"));
        clickRow(list, "Office");
        editor = AndroidHost.follow();
        click(editor.getWindow().getDecorView(), "Delete");
        assertTrue(serverLocations("+15550005555", false));
        AndroidHost.follow();
        back(screenOf(list));
        // After the delete, a freshly opened list has no rows.
        assertEquals(0, open().getAdapter().getCount());
    }

    @Test
    public void aNewLocationCannotBeAddedWithoutANumber() throws Exception {
        ListView list = open();
        screenOf(list).findViewById(R.id.broadworksanywhereaddbutton).performClick();
        Activity editor = AndroidHost.follow();
        ListView fields = editor.findViewById(android.R.id.list);
        type(fields, "Description", "Nowhere");
        Button done = editor.findViewById(R.id.broadworksanywherelocdonebutton);
        // The editor for a new location labels its done button Add.
        assertEquals("Add", done.getText().toString());
        assertFalse("Add stays off while the number is empty", done.isEnabled());
        type(fields, "Phone number", "+15550006666");
        assertTrue(done.isEnabled());
        // Clearing the number again turns Add back off.
        type(fields, "Phone number", "");
        assertFalse(done.isEnabled());
        // Add was never pressed, so the server holds no location.
        assertFalse(getService(session, "BroadWorksAnywhere").contains("<location>"));
    }

    @Test
    public void aMalformedLocationNumberGetsTheAppsMessageAndIsNotSaved() throws Exception {
        ListView list = open();
        screenOf(list).findViewById(R.id.broadworksanywhereaddbutton).performClick();
        Activity editor = AndroidHost.follow();
        ListView fields = editor.findViewById(android.R.id.list);
        type(fields, "Phone number", "55x-cabin");
        type(fields, "Description", "Cabin");
        click(editor.getWindow().getDecorView(), "Add");
        // the server refuses the number; the app words it as its own error, with the code line
        assertTrue(AndroidHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // The toast text must match exactly, including the line break before the code line.
        assertEquals("ErrorInvalid phone number: 55x-cabin\nError code 110020", ShadowToast.getTextOfLatestToast());
        // Runs pending main-thread work before checking that the editor is still open.
        AndroidHost.idle();
        assertFalse("the editor stays open for a correction", editor.isFinishing());
        // The refused number leaves the server without a location.
        assertFalse(getService(session, "BroadWorksAnywhere").contains("<location>"));
    }
}
