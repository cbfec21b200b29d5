/*
 * Drives the Personal assistant settings screen the way a user would, against a signed-in session
 * whose server holds the "personalassistant" service document. Each test reaches the screen
 * through open(), which waits until its four rows are loaded. It reads row summaries, enabled
 * states and switches, changes them through the screen's dialogs and the until screen, and saves.
 * It then polls the server document for the expected XML fragments, and some tests reopen the
 * screen to check that the saved values come back. The rowView and enabled helpers build fresh row
 * views from the adapter, while shownRow uses the rows actually laid out on screen.
 */
package com.welmelin.android.common.ui.setting;

import static com.welmelin.android.common.ui.setting.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import host.AndroidHost;
import host.SignedIn;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** Personal assistant (Call settings → Personal assistant) and its until screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonalAssistantTest {

    /**
     * Namespace attribute spliced into the root element of the documents this test stores on the
     * server.
     */
    private static final String NS = " xmlns=\"http://schema.belrito.com/xsi\"";

    /**
     * A fresh signed-in session for every test, started in signIn and stopped in stop.
     */
    private SignedIn session;
    /**
     * Kept across calls to open(), so a test that saves and reopens starts again from the same
     * Call settings screen instead of walking back through the main screen.
     */
    private Activity callSettings;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    /** The personal assistant screen, opened from Call settings, once its rows are loaded. */
    private Activity open() throws Exception {
        if (callSettings == null) {
            // Only the first call reaches Call settings through the main screen and the drawer.
            callSettings = callSettings(main(session));
        }
        // The row label is matched as the screen spells it.
        Activity screen = openRow(callSettings, "Personal assitant", PersonalAssistantActivity.class);
        assertTrue(AndroidHost.waitFor(() -> {
            ListView list = screen.findViewById(android.R.id.list);
            // The screen counts as loaded only when the adapter holds all four rows: Availability,
            // Until, Transfer and the ring splash switch.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 4;
        }, 10000));
        return screen;
    }

    /**
     * The preference list of the given screen; null if the screen has no such list.
     */
    private static ListView rowsOf(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    /** The summary line of the row with the given title ("" when hidden). */
    private static String summary(ListView list, String title) {
        View row = rowView(list, title);
        TextView summary = row.findViewById(android.R.id.summary);
        return summary.getVisibility() == View.VISIBLE ? summary.getText().toString() : "";
    }

    private static View rowView(ListView list, String title) {
        // Pending main-looper work is run first, so rows built from a just-finished server answer
        // or click are seen.
        AndroidHost.idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds a detached copy of each row, so rows off screen are found too,
            // but clicks on this copy do not reach the screen.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                return row;
            }
        }
        // The failure lists every row's texts, so a wrong or mistyped title is easy to spot.
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    private boolean server(String fragment) throws InterruptedException {
        // Polls the server's copy of the document for up to ten seconds and returns false on
        // timeout, so callers must assert on the result.
        return AndroidHost.waitFor(() -> session.alice.getServiceSettings("personalassistant").contains(fragment), 10000);
    }

    /**
     * A time as the server holds it, with its zone offset written without a colon: the app's date
     * pattern (ZZZZZ) reads "+01:00" on a device, but on this JVM host only "+0100".
     */
    private static String iso(Calendar time) {
        // For example, 10:30 local time in a +01:00 zone becomes "…T10:30:00.000+0100".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(time.getTime());
    }

    private static String shown(Calendar time) {
        // Both tests set 10:30, so the time part is fixed and callers compare with startsWith
        // because the summary may carry more text.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(time.getTime()) + " 10:30";
    }

    @Test
    public void showsTheServersValuesAndAnUntilDateChosenIsSavedAndShownAfterReopening() throws Exception {
        // An expiry three days ahead at 10:30:00.000 exactly, so it is still in the future when
        // the screen reads it.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_MONTH, 3);
        expiry.set(Calendar.HOUR_OF_DAY, 10);
        expiry.set(Calendar.MINUTE, 30);
        expiry.set(Calendar.SECOND, 0);
        expiry.set(Calendar.MILLISECOND, 0);
        // The document is stored before the screen opens, so the screen must show these server
        // values.
        putService(session, "personalassistant", "<PersonalAssistant" + NS + "><presence>Meeting</presence>"
                + "<enableExpirationTime>true</enableExpirationTime><expirationTime>" + iso(expiry) + "</expirationTime>"
                + "<enableTransferToAttendant>true</enableTransferToAttendant><attendantNumber>+15550004321</attendantNumber>"
                + "<ringSplash>true</ringSplash></PersonalAssistant>");
        Activity screen = open();
        ListView list = rowsOf(screen);
        assertEquals("Presence meeting", summary(list, "Availability"));
        // The actual summary is passed as the failure message.
        assertTrue(summary(list, "Until"), summary(list, "Until").startsWith(shown(expiry)));
        assertEquals("+15550004321", summary(list, "Transfer"));
        assertTrue(find(rowView(list, "Callsettings ringsplash"), Switch.class).isChecked());

        // presence Vacation (its default: forever), then until a date picked on the until screen
        clickRow(list, "Availability");
        // The presence choices are in the dialog's list, not on the screen itself.
        clickRow(find(dialog().getWindow().getDecorView(), ListView.class), "Presence vacation");
        // Choosing Vacation resets Until to its default, Forever.
        assertEquals("Forever", summary(list, "Until"));
        clickRow(list, "Until");
        // The until options live in a fragment layered over the preference list, so the list is
        // looked up inside that layout.
        ListView options = ((ViewGroup) screen.findViewById(R.id.until_fragment_layout)).findViewById(android.R.id.list);
        assertTrue(options.isShown());
        // Position 5 is the option that opens the dialog with a date picker and a time picker,
        // which is read next.
        options.performItemClick(null, 5, 5);
        AndroidHost.idle();
        Dialog custom = dialog();
        // Only the hour and minute are set, so the seconds and milliseconds still come from the
        // current time.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, 10);
        chosen.set(Calendar.HOUR_OF_DAY, 10);
        chosen.set(Calendar.MINUTE, 30);
        ((DatePicker) custom.findViewById(R.id.datePicker)).updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        TimePicker time = custom.findViewById(R.id.timePicker);
        time.setHour(10);
        time.setMinute(30);
        click(custom, "Call ok");
        // Back leaves the until screen and returns to the preference list, whose summaries must
        // now show the new choice.
        back(screen);
        assertEquals("Presence vacation", summary(list, "Availability"));
        assertTrue(summary(list, "Until"), summary(list, "Until").startsWith(shown(chosen)));

        screen.findViewById(R.id.save).performClick();
        // The comparison stops at minutes because chosen still carries the current seconds, and
        // the server's zone suffix differs between host and device.
        String expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(chosen.getTime());
        assertTrue(session.alice.getServiceSettings("personalassistant"), server("<presence>Vacation</presence>"));
        String saved = session.alice.getServiceSettings("personalassistant");
        assertTrue(saved, saved.contains("<enableExpirationTime>true</enableExpirationTime>"));
        assertTrue(saved, saved.contains("<expirationTime>" + expected));
        assertTrue(saved, saved.contains("<attendantNumber>+15550004321</attendantNumber>"));
        // Saving closes the screen, and follow() then moves to the screen below it.
        AndroidHost.waitFor(screen::isFinishing, 5000);
        AndroidHost.follow();

        // Reopened from Call settings, so the values shown come from the server again.
        Activity again = open();
        assertEquals("Presence vacation", summary(rowsOf(again), "Availability"));
        assertTrue(summary(rowsOf(again), "Until").startsWith(shown(chosen)));
    }

    /** The row as the list shows it on screen. */
    private static View shownRow(ListView list, String title) {
        // Only children of the list, that is, rows laid out on screen, are searched, because these
        // have real sizes and handle clicks and touches.
        AndroidHost.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " shown");
    }

    private static boolean enabled(ListView list, String title) {
        // Same search as rowView, but it reports the adapter's enabled flag for the row rather
        // than the row view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                return list.getAdapter().isEnabled(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void save(Activity screen) throws Exception {
        screen.findViewById(R.id.save).performClick();
        // The screen closes only once saving succeeds, so waiting for isFinishing confirms the
        // save.
        assertTrue("the screen closes once saved", AndroidHost.waitFor(screen::isFinishing, 10000));
        // Moves on to the Call settings screen under it, so a later open() can pick the row again.
        AndroidHost.follow();
    }

    @Test
    public void presenceNoneLocksTheOtherRowsAndTransferIsOnOnlyWithANumber() throws Exception {
        Activity screen = open();
        ListView list = rowsOf(screen);
        // the server's default: no presence (shown as no summary), so nothing else can be set
        assertEquals("", summary(list, "Availability"));
        assertFalse(enabled(list, "Until"));
        assertFalse(enabled(list, "Transfer"));
        assertFalse(enabled(list, "Callsettings ringsplash"));

        clickRow(list, "Availability");
        clickRow(find(dialog().getWindow().getDecorView(), ListView.class), "Presence business trip");
        // Any presence other than none unlocks the other rows.
        assertTrue(enabled(list, "Transfer"));
        clickRow(list, "Transfer");
        Dialog transfer = dialog();
        ((EditText) transfer.findViewById(R.id.configdialogedit)).setText("+15550001234");
        click(transfer, "Call ok");
        // The switch on the row actually shown is clicked, not a copy built by the adapter.
        find(shownRow(list, "Callsettings ringsplash"), Switch.class).performClick();
        save(screen);
        assertTrue(server("<presence>Business Trip</presence>"));
        String saved = session.alice.getServiceSettings("personalassistant");
        assertTrue(saved, saved.contains("<enableTransferToAttendant>true</enableTransferToAttendant>"));
        assertTrue(saved, saved.contains("<attendantNumber>+15550001234</attendantNumber>"));
        assertTrue(saved, saved.contains("<ringSplash>true</ringSplash>"));
        // The saved document also enables the expiration, even though the Until row was left
        // alone.
        assertTrue(saved, saved.contains("<enableExpirationTime>true</enableExpirationTime>"));

        // the number emptied: transfer goes off
        screen = open();
        list = rowsOf(screen);
        assertEquals("+15550001234", summary(list, "Transfer"));
        assertTrue(find(rowView(list, "Callsettings ringsplash"), Switch.class).isChecked());
        clickRow(list, "Transfer");
        transfer = dialog();
        assertEquals("+15550001234", ((EditText) transfer.findViewById(R.id.configdialogedit)).getText().toString());
        ((EditText) transfer.findViewById(R.id.configdialogedit)).setText("");
        click(transfer, "Call ok");
        save(screen);
        assertTrue(server("<enableTransferToAttendant>false</enableTransferToAttendant>"));

        // back to no presence: the other rows are cleared and locked again
        screen = open();
        list = rowsOf(screen);
        // With transfer off, its row shows no summary.
        assertEquals("", summary(list, "Transfer"));
        clickRow(list, "Availability");
        clickRow(find(dialog().getWindow().getDecorView(), ListView.class), "Presence none");
        // Setting presence to none clears Until and unticks the ring splash switch as well as
        // locking them.
        assertEquals("", summary(list, "Until"));
        assertFalse(enabled(list, "Until"));
        assertFalse(find(rowView(list, "Callsettings ringsplash"), Switch.class).isChecked());
        save(screen);
        assertTrue(server("<presence>None</presence>"));
    }

    @Test
    public void aTapAnywhereOnARowWithoutASwitchDoesNoHarm() throws Exception {
        Activity screen = open();
        ListView list = rowsOf(screen);
        for (String title : new String[] {"Availability", "Until", "Transfer"}) {
            View row = shownRow(list, title);
            // a tap on the lower part of the row, where nothing but the row is shown
            long now = android.os.SystemClock.uptimeMillis();
            // Half the width and the last pixel row: a tap on the row's bottom edge, clear of its
            // texts.
            float x = row.getWidth() / 2f;
            float y = row.getHeight() - 1;
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            // A down and an up 50 ms apart on the same spot make a plain tap.
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            AndroidHost.idle();
        }
        // A tap must neither close the screen nor change the rows.
        assertFalse(screen.isFinishing());
        assertEquals(4, list.getAdapter().getCount());
    }
}
