/*
 * Checks that calls asked for by other apps are placed: each test starts an activity with an
 * intent that names it, and the call that follows is checked by the digits of its number. The
 * setup signs in and opens the main screen, and the session is ended after each test. Refused
 * links must show the app's own error toast, and no call may be placed.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.common.calls.Call;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** Calls asked for by other apps: the app's URL scheme and the phone's CALL_PRIVILEGED tel: intent. */
@RunWith(RobolectricTestRunner.class)
public class CallIntentTest {

    private SignedIn session;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        Activity main = Screens.openMain(session);
        assertTrue(AndroidHost.screen(main), main instanceof MainActivity);
    }

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    private void assertCallTo(String digits) throws Exception {
        // Handles what the started activity hands over before the call is looked up.
        AndroidHost.follow();
        Call call = Screens.waitForCall(5000);
        assertNotNull("no call was placed", call);
        // Comparing digits only lets "+15550001002" match the expected ending "15550001002".
        assertTrue(call.getDisplayNumber(), String.valueOf(call.getDisplayNumber()).replaceAll("[^0-9]", "").endsWith(digits));
    }

    @Test
    public void aUrlSchemeLinkStartsACall() throws Exception {
        AndroidHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hihiconnect://callvoip/15550001002"))
                .setClassName("uk.co.hihi.connect", UrlSchemeActivity.class.getName()));
        assertCallTo("15550001002");
    }

    @Test
    public void theDialersCallPrivilegedIntentStartsACall() throws Exception {
        AndroidHost.start(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:+15550001002"))
                .setClassName("uk.co.hihi.connect", BelritoNativeActivity.class.getName()));
        assertCallTo("15550001002");
    }

    /** Links the app refuses: no number, a number with letters, an unknown action. */
    @Test
    public void aLinkWithoutAValidNumberGivesTheAppsErrorAndNoCall() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.url_scheme_error);
        // Three refused cases in turn: an empty number, a number with letters, and a path other
        // than callvoip.
        for (String link : new String[] {"hihiconnect://callvoip/", "hihiconnect://callvoip/5550abc", "hihiconnect://dial/15550001002"}) {
            // Clearing earlier toasts means the latest toast checked below belongs to this link.
            ShadowToast.reset();
            AndroidHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .setClassName("uk.co.hihi.connect", UrlSchemeActivity.class.getName()));
            AndroidHost.follow();
            assertEquals(link, error, ShadowToast.getTextOfLatestToast());
        }
        // This is checked once, after all three links, and gives the app up to two seconds to
        // place a call.
        assertNull("a call was placed", Screens.waitForCall(2000));
    }
}
