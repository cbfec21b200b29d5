package host;

import android.app.Activity;

import com.belrito.android.common.activity.LauncherActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.xsi.XsiServer;

/**
 * The README's start command: starts the XSI server replacement and prosody on this machine, then
 * the app as Android would (its Application, then the launcher activity), and prints what the screen
 * shows. Not part of the test run (see the surefire excludes in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File state = Files.createTempDirectory("connect-prosody").toFile();
        XsiServer xsi = AndroidHost.startXsi("alice@localhost", "secret", "Alice", "Archer", "+15550001001");
        AndroidHost.startProsody(state, "alice:secret");
        try {
            System.out.println("XSI server: " + xsi.getBaseUrl() + "  user alice@localhost / secret");
            AndroidHost.start(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .setClassName("uk.co.hihi.connect", LauncherActivity.class.getName()));
            Activity shown = AndroidHost.follow();
            System.out.println(shown == null ? "(no activity on screen)" : AndroidHost.screen(shown));
        } finally {
            AndroidHost.stopProsody(state);
            xsi.stop();
        }
    }
}
