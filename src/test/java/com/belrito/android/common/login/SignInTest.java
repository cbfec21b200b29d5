package com.belrito.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;
import stubs.xsi.XsiServer;
import uk.co.hihi.connect.R;

/**
 * The start and the sign-in screen as a new user meets them: the launcher's checks, the licence
 * agreement, then signing in against the XSI server replacement. The server never lists a client
 * licence, so the right password ends at the app's licence refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String USER = "alice@localhost";
    private static final String PASSWORD = "secret";

    private XsiServer xsi;

    @Before
    public void startServer() throws Exception {
        // The app keeps its preferences through a context it takes once per process (AppSettings);
        // tests share that process, so each one starts from a fresh install's empty preferences.
        // (the context AppSettings took is the first test's; the controller's is this test's own
        // when an earlier test ended the app's process, Screens.endProcess)
        PreferenceManager.getDefaultSharedPreferences(CallController.getInstance().getContext()).edit().clear().commit();
        android.content.Context settings = org.robolectric.util.ReflectionHelpers.getStaticField(
                com.belrito.android.common.config.AppSettings.class, "context");
        PreferenceManager.getDefaultSharedPreferences(settings).edit().clear().commit();
    }

    @After
    public void stopServer() {
        if (xsi != null) {
            xsi.stop();
        }
        Screens.endProcess();
    }

    /** The app started from its launcher, as Android starts it. */
    private static Activity launch() throws Exception {
        AndroidHost.start(new Intent(Intent.ACTION_MAIN).setClassName("uk.co.hihi.connect", LauncherActivity.class.getName()));
        return AndroidHost.follow();
    }

    /** First start: the licence agreement, accepted with its own button and confirmed. */
    private static LoginActivity acceptAgreement(Activity shown) throws Exception {
        assertTrue(AndroidHost.screen(shown), shown instanceof EulaActivity);
        final View accept = shown.findViewById(R.id.eula_accept_button);
        assertTrue("the accept button shows", AndroidHost.waitFor(() -> accept.getVisibility() == View.VISIBLE, 5000));
        assertTrue(accept.performClick());
        AndroidHost.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AndroidHost.screen(shown), confirm != null && confirm.isShowing());
        assertTrue(Screens.byText(confirm.getWindow().getDecorView(), shown.getString(R.string.eula_accept)).performClick());
        Activity next = AndroidHost.follow();
        assertTrue(next == null ? "nothing on screen" : AndroidHost.screen(next), next instanceof LoginActivity);
        return (LoginActivity) next;
    }

    /** The sign-in screen of a first start, with the server the user entered for this XSI replacement. */
    private LoginActivity signInScreen() throws Exception {
        if (xsi == null) {
            xsi = AndroidHost.startXsi(USER, PASSWORD, "Alice", "Archer", "+15550001001");
        }
        LoginActivity login = acceptAgreement(launch());
        // The server is entered on the app's own edit screen, opened from the sign-in screen.
        assertTrue(login.findViewById(R.id.login_edit_server).performClick());
        Activity edit = AndroidHost.follow();
        assertTrue(edit == null ? "nothing on screen" : AndroidHost.screen(edit), edit instanceof EditLoginInfoActivity);
        ((EditText) edit.findViewById(R.id.login_server_address)).setText(xsi.getBaseUrl());
        assertTrue(AndroidHost.screen(edit), edit.findViewById(R.id.login_continue).performClick());
        Activity shown = AndroidHost.follow();
        assertTrue(shown == null ? "nothing on screen" : AndroidHost.screen(shown), shown == login);
        assertTrue(AndroidHost.screen(login), AndroidHost.screen(login).contains(xsi.getBaseUrl()));
        return login;
    }

    /** Types the user and password, presses sign in and returns the message the screen then shows. */
    private static String signIn(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        TextView error = login.findViewById(R.id.login_error);
        error.setVisibility(View.GONE);
        assertTrue(login.findViewById(R.id.login_sign_in).performClick());
        assertTrue(AndroidHost.screen(login), AndroidHost.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        return error.getText().toString();
    }

    @Test
    public void firstStartShowsTheAgreementThenTheSignInScreen() throws Exception {
        LoginActivity login = acceptAgreement(launch());
        assertTrue(AppPreferences.isAccepted());
        String screen = AndroidHost.screen(login);
        assertTrue(screen, screen.contains(login.getString(R.string.login_username)));
        assertTrue(screen, screen.contains(login.getString(R.string.login_password)));
        assertTrue(screen, screen.contains(login.getString(R.string.login_sign_in)));
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = signInScreen();
        String missing = login.getString(R.string.missing_xsi_settings);
        assertEquals(missing, signIn(login, USER, ""));
        assertEquals(missing, signIn(login, "", PASSWORD));
        assertEquals(missing, ShadowToast.getTextOfLatestToast());
        assertTrue("the sign-in button stays usable", login.findViewById(R.id.login_sign_in).isEnabled());
    }

    @Test
    public void aWrongPasswordGivesTheCredentialsError() throws Exception {
        LoginActivity login = signInScreen();
        assertEquals(login.getString(R.string.login_failed_wrong_username_and_or_password), signIn(login, USER, "wrong"));
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
        assertTrue(login.findViewById(R.id.login_sign_in).isEnabled());
    }

    @Test
    public void theRightPasswordWithoutAClientLicenceIsRefused() throws Exception {
        LoginActivity login = signInScreen();
        assertEquals(login.getString(R.string.login_failed_invalid_license), signIn(login, USER, PASSWORD));
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
        assertFalse(AppPreferences.hasRestoreInfo());
        Activity shown = AndroidHost.follow();
        assertTrue(AndroidHost.screen(shown), shown instanceof LoginActivity);
    }

    @Test
    public void anSsoSignInKeepsTheLongLivedTokensExpiryThenMeetsTheLicenceRefusal() throws Exception {
        xsi = AndroidHost.startXsi(USER, PASSWORD, "Alice", "Archer", "+15550001001");
        xsi.setBearerChallenge(true);
        xsi.addSsoProvider("Example IdP", "http://idp.invalid/login");
        LoginActivity login = signInScreen();
        // The user signs in with the listed provider, on its page in the browser the app opens.
        assertTrue(AndroidHost.screen(login), Screens.byText(login, login.getString(R.string.login_sso_sign_in)).performClick());
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertTrue(String.valueOf(browser), browser.getDataString().startsWith("http://idp.invalid/login?url=uk.co.hihi.connect%3A%2F%2FauthCallback"));
        // The provider (not rebuilt) calls the app back with its token, as the browser opens the link.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("uk.co.hihi.connect://authCallback?userid=" + USER + "&token=" + xsi.issueSsoToken(USER)));
        android.content.pm.ActivityInfo link = login.getPackageManager().resolveActivity(callback, 0).activityInfo;
        callback.setClassName(link.packageName, link.name);
        TextView error = login.findViewById(R.id.login_error);
        AndroidHost.start(callback);
        assertTrue(AndroidHost.screen(login), AndroidHost.follow() == login && AndroidHost.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(login.getString(R.string.login_failed_invalid_license), error.getText().toString());
        // the expiry of the server's long-lived token (30 days) is kept
        long expected = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        assertTrue(String.valueOf(AppPreferences.getLastTokenExpiration()), Math.abs(AppPreferences.getLastTokenExpiration() - expected) < 120);
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
    }

    @Test
    public void aTokenExpiringWithinThreeDaysIsWarnedOfOnTheMainScreen() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try {
            // the long-lived token kept at the last sign-in expires in two and a half days (of the
            // app's clock, which Robolectric keeps)
            AppPreferences.setLastTokenExpiration(org.robolectric.shadows.ShadowSystem.currentTimeMillis() / 1000 + 60 * 3600);
            // the session's calls and chat are up (their warnings come before the token's)
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            assertTrue(AndroidHost.waitFor(() -> app.isSipConnected() && app.isConnected(), 20000));
            Activity main = Screens.openMain(session);
            assertTrue(main == null ? "nothing on screen" : AndroidHost.screen(main), main instanceof MainActivity);
            String warning = main.getString(R.string.token_expiration_warning_two_days);
            assertTrue(AndroidHost.screen(main), AndroidHost.waitFor(() -> Screens.byText(main, warning) != null, 15000));
        } finally {
            session.stop();
        }
    }

    @Test
    public void aStoredSessionStartsAtTheMainScreen() throws Exception {
        xsi = AndroidHost.startXsi(USER, PASSWORD, "Alice", "Archer", "+15550001001");
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        AppPreferences.setAccepted();
        AppPreferences.setXsiUrl(xsi.getBaseUrl());
        AppPreferences.setLastLoggedInUser(USER);
        AppPreferences.setSessionPassword(PASSWORD);
        app.recreateXsiManagers();
        // The session the app stored at its last sign-in, with a mobile client licence granted by
        // this test (the server lists none).
        CallSettings2 services = new CallSettings2();
        services.setLicenses(new ArrayList<>(Arrays.asList("Client License " + 17)));
        AppPreferences.storeRestoreInfo(deviceConfig(), services);
        assertTrue(AppPreferences.hasRestoreInfo());

        // The process restarts: the application is created again and restores the session.
        app.onCreate();
        assertTrue(LicenseManager.getInstance().hasMobileClientAccess());
        assertEquals(USER, AppPreferences.getLastLoggedInUser());

        AndroidHost.start(new Intent(Intent.ACTION_MAIN).setClassName("uk.co.hihi.connect", LauncherActivity.class.getName()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity shown = pastReminder(AndroidHost.follow());
        assertTrue(shown == null ? "nothing on screen" : AndroidHost.screen(shown), shown instanceof MainActivity);
    }

    @Test
    public void signingOutFromTheDrawerReturnsToTheSignInScreen() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try {
            Activity main = pastReminder(session.open());
            assertTrue(main == null ? "nothing on screen" : AndroidHost.screen(main), main instanceof MainActivity);
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            assertTrue("the app's XMPP session is up", AndroidHost.waitFor(app::isConnected, 10000));
            assertTrue(main.findViewById(R.id.left_drawer_sigout_view).performClick());
            assertSignedOut(session);
            assertTrue("the server is told", AndroidHost.waitFor(() -> !session.xsi.getLogouts().isEmpty(), 5000));
        } finally {
            session.stop();
        }
    }

    @Test
    public void aSessionRefusedByTheServerReturnsToTheSignInScreen() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try {
            Activity main = pastReminder(session.open());
            assertTrue(main == null ? "nothing on screen" : AndroidHost.screen(main), main instanceof MainActivity);
            // The account's passwords change on the server: the next XSI request is answered with 401.
            session.alice.password = "changed";
            session.alice.xmppPassword = "changed";
            // The user opens the call history, which the app fetches from the XSI server.
            View history = null;
            for (View tab : main.getWindow().getDecorView().getTouchables()) {
                if (main.getString(R.string.accessibility_history_tab_label).contentEquals(String.valueOf(tab.getContentDescription()))) {
                    history = tab;
                }
            }
            assertTrue(AndroidHost.screen(main), history != null && history.performClick());
            assertSignedOut(session);
            assertEquals(main.getString(R.string.unauthorized_please_check_your_credentials), ShadowToast.getTextOfLatestToast());
        } finally {
            session.stop();
        }
    }

    /** The one-time reminder the main screen opens over itself, closed with its own OK button. */
    private static Activity pastReminder(Activity shown) throws Exception {
        if (shown instanceof DialogActivity) {
            Dialog reminder = ShadowDialog.getLatestDialog();
            assertTrue(Screens.byText(reminder.getWindow().getDecorView(), shown.getString(R.string.call_ok)).performClick());
            shown = AndroidHost.follow();
        }
        return shown;
    }

    private static void assertSignedOut(SignedIn session) throws Exception {
        Activity shown = AndroidHost.follow();
        assertTrue(shown == null ? "nothing on screen" : AndroidHost.screen(shown), shown instanceof LoginActivity);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        assertTrue("signed out", AndroidHost.waitFor(() -> !app.isLoggedIn(), 10000));
        assertFalse(AppPreferences.hasRestoreInfo());
        assertTrue(AndroidHost.screen(shown), shown.findViewById(R.id.login_sign_in).isShown());
    }

    /** The device configuration document the app downloads at sign-in. */
    private String deviceConfig() throws Exception {
        String[] device = xsi.getUser(USER).getDeviceCredentials(XsiServer.DEVICE_TYPE_MOBILE);
        HttpURLConnection connection = (HttpURLConnection) new URL(xsi.getBaseUrl() + "/dms/Connect_Mobile/mobile-config.xml").openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((device[0] + ":" + device[1]).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
