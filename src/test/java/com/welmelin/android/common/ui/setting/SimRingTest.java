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
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** Simultaneous ring (Call settings → Simultaneous ring). */
@RunWith(RobolectricTestRunner.class)
public class SimRingTest {

    private SignedIn session;
    /**
     * The call settings screen, opened once per test and reused by each later open(), so reopening
     * goes back through the same screen.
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

    private Activity open() throws Exception {
        if (callSettings == null) {
            callSettings = callSettings(main(session));
        }
        Activity screen = openRow(callSettings, "Callsettings sim ringing", SimRingActivity.class);
        // The checkbox is enabled once the screen has loaded its state; up to 10 seconds are
        // allowed.
        assertTrue(AndroidHost.waitFor(() -> screen.findViewById(R.id.chkbox_enable).isEnabled(), 10000));
        return screen;
    }

    private boolean server(String fragment) throws InterruptedException {
        // Polls for up to 10 seconds, because the app saves in the background.
        return AndroidHost.waitFor(() -> session.alice.getServiceSettings("SimultaneousRingPersonal").contains(fragment), 10000);
    }

    private Dialog add(Activity screen, String number) {
        screen.findViewById(R.id.add_button).performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.phone_or_sipuri)).setText(number);
        click(dialog, "Call ok");
        // Returned so a test can check that the dialog stays open after a refusal.
        return dialog;
    }

    @Test
    public void aRingNumberAddedAndRingingTurnedOnAreSavedAndShownAfterReopening() throws Exception {
        Activity screen = open();
        assertFalse(((CheckBox) screen.findViewById(R.id.chkbox_enable)).isChecked());
        add(screen, "+15550008888");
        // The server's settings document is the assertion message, so a failure shows what was
        // stored.
        assertTrue(session.alice.getServiceSettings("SimultaneousRingPersonal"), server("+15550008888"));
        // Waits for the save to finish and the checkbox to be enabled again before it is clicked.
        AndroidHost.waitFor(() -> screen.findViewById(R.id.chkbox_enable).isEnabled(), 10000);
        screen.findViewById(R.id.chkbox_enable).performClick();
        assertTrue(session.alice.getServiceSettings("SimultaneousRingPersonal"), server("<active>true</active>"));
        AndroidHost.waitFor(() -> screen.findViewById(R.id.chkbox_enable).isEnabled(), 10000);

        back(screen);
        Activity again = open();
        assertTrue(((CheckBox) again.findViewById(R.id.chkbox_enable)).isChecked());
        ListView numbers = again.findViewById(android.R.id.list);
        assertEquals("+15550008888 | Callsettings sim ringing confirmation not required", row(numbers, "+15550008888"));
    }

    @Test
    public void anEmptyRingNumberGetsTheAppsMessageAndIsNotSaved() throws Exception {
        Activity screen = open();
        Dialog dialog = add(screen, "");
        assertEquals("Error invalid input", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Gives any background save a second to reach the server before its absence is checked.
        Thread.sleep(1000);
        assertFalse(session.alice.getServiceSettings("SimultaneousRingPersonal").contains("simRingLocation"));
    }
}
