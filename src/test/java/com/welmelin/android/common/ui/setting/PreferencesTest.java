/*
 * Checks preferences, troubleshooting and About, each opened from the main screen's drawer in a
 * signed-in session. One test changes the name display order through its dialog, then leaves and
 * reopens the app to show the choice is kept. The troubleshooting tests turn logging on, force a
 * log file to be written and check the mail chooser intent, or with no file check the toast and
 * that nothing is started. The About test reads the version label.
 */
package com.welmelin.android.common.ui.setting;

import static com.welmelin.android.common.ui.setting.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.AboutActivity;
import com.belrito.android.common.activity.MainActivity;

import host.AndroidHost;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** Preferences, troubleshooting and About, reached from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Started before and stopped after each test, so every test signs in afresh.
     */
    private SignedIn session;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    private static ListView list(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        // On failure, the message describes the screen that was reached instead.
        assertNotNull(AndroidHost.screen(screen), list);
        return list;
    }

    @Test
    public void aContactNameOrderChosenIsKeptWhenTheAppIsOpenedAgain() throws Exception {
        Activity preferences = drawer(main(session), PREFERENCES);
        assertTrue(preferences instanceof PreferencesActivity);
        ListView list = list(preferences);
        // Row texts are joined with " | ", so this is the title followed by the current choice.
        assertEquals("Name display order | First name first", row(list, "Name display order"));
        clickRow(list, "Name display order");
        Dialog dialog = dialog();
        clickRow(find(dialog.getWindow().getDecorView(), ListView.class), "Last name first");
        // Lets the dialog's choice reach the list before it is read again.
        AndroidHost.idle();
        assertEquals("Name display order | Last name first", row(list(preferences), "Name display order"));

        // leave the app and open it again from the launcher
        back(preferences);
        // Back from preferences lands on the main screen, which is finished so the app can be
        // opened again from scratch.
        Activity main = AndroidHost.follow();
        main.finish();
        // main() drops the screens left running, so only persisted preferences can carry the
        // choice over.
        MainActivity again = main(session);
        assertEquals("Name display order | Last name first", row(list(drawer(again, PREFERENCES)), "Name display order"));
    }

    private Activity troubleshooting() throws Exception {
        Activity preferences = drawer(main(session), PREFERENCES);
        clickRow(list(preferences), "Troubleshooting");
        Activity screen = AndroidHost.follow();
        assertTrue(String.valueOf(screen), screen instanceof TroubleshootingActivity);
        return screen;
    }

    @Test
    public void troubleshootingSendsTheLogArchiveByMail() throws Exception {
        // Granted before logging is switched on, so the logger can write its file to storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Activity screen = troubleshooting();
        clickRow(list(screen), "Enable logs");
        clickRow(list(screen), "Write logs to file");
        // a full buffer's worth, so the logger writes its file (it writes on its own thread)
        char[] line = new char[10001];
        java.util.Arrays.fill(line, 'x');
        com.belrito.android.support.Logger2.info("PreferencesTest", new String(line));
        java.io.File folder = com.belrito.android.support.Logger2.getLogFolder();
        assertTrue(AndroidHost.waitFor(() -> folder.listFiles() != null && folder.listFiles().length > 0, 5000));
        clickRow(list(screen), "Send logs");
        // Robolectric records the started intent instead of showing a chooser, so the test can
        // inspect it.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no mail intent; toast: " + ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the zipped logs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The archive is offered through a content URI whose authority is the app's account type
        // string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_type), stream.getAuthority());
        // The read grant lets the chosen mail app open the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendingLogsWithNoLogFileSaysSo() throws Exception {
        // No permission is granted and logging is never enabled, so there is no log file to send.
        Activity screen = troubleshooting();
        clickRow(list(screen), "Send logs");
        assertEquals("No log file", ShadowToast.getTextOfLatestToast());
        // Nothing is started when there is no file.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Activity about = drawer(main(session), ABOUT);
        assertTrue(about instanceof AboutActivity);
        TextView version = about.findViewById(R.id.version_name);
        assertEquals("Version 1.0 (Version mobile)", version.getText().toString());
    }
}
