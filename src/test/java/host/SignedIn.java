package host;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.xsilibrary.core.CallSettings2;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.belrito.common.application.ClientCommonApplication;

import stubs.xsi.XsiServer;

/**
 * A signed-in session for the tests of the jobs behind the licence gate. The XSI replacement never
 * lists a client licence, so the sign-in path refuses; the test puts the licence in force by its own
 * call (LicenseManager), hands the app the configuration document as its download would, and then
 * starts the session through the app's own code (ConnectionManager2), which connects the XSI, SIP
 * (VoIP stand-in) and XMPP (prosody) parts.
 */
public final class SignedIn {

    public static final String USER = "alice@localhost";
    public static final String PASSWORD = "secret";
    /** The XMPP port the app uses (its configuration names no other). */
    public static final int XMPP_PORT = 5222;

    public final XsiServer xsi;
    public final XsiServer.User alice;
    private final File prosodyState;

    private SignedIn(XsiServer xsi, File prosodyState) {
        this.xsi = xsi;
        this.alice = xsi.getUser(USER);
        this.prosodyState = prosodyState;
    }

    /** Servers up, session started; the licence names given are the test's own grant. */
    public static SignedIn start(String... featureLicences) throws Exception {
        return start(server -> { }, featureLicences);
    }

    /** As start(licences), with the server's settings changed first (e.g. its configuration values). */
    public static SignedIn start(java.util.function.Consumer<XsiServer> setup, String... featureLicences) throws Exception {
        XsiServer xsi = AndroidHost.startXsi(USER, PASSWORD, "Alice", "Archer", "+15550001001");
        xsi.addUser("bob@localhost", PASSWORD, "Bob", "Baker", "+15550001002");
        xsi.setConfigValue("xmppDomain", "localhost");
        xsi.setConfigValue("xmppSsl", "false");
        setup.accept(xsi);
        File state = Files.createTempDirectory("connect-prosody").toFile();
        AndroidHost.startProsody(state, XMPP_PORT, "alice:" + PASSWORD, "bob:" + PASSWORD);
        SignedIn session = new SignedIn(xsi, state);
        session.alice.xmppPassword = PASSWORD;
        xsi.getUser("bob@localhost").xmppPassword = PASSWORD;

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        AppPreferences.setAccepted();
        AppPreferences.setXsiUrl(xsi.getBaseUrl());
        AppPreferences.setLastLoggedInUser(USER);
        AppPreferences.setSessionPassword(PASSWORD);
        app.recreateXsiManagers();

        CallSettings2 services = app.getCallController().getCallSettingsData();
        ArrayList<String> licences = new ArrayList<>(Arrays.asList(featureLicences));
        services.setLicenses(licences);
        LicenseManager.getInstance().setMobileClientMode("broadtouch business communicator mobile - video");
        LicenseManager.getInstance().applyLicenseInfo(services);

        String config = session.downloadConfig();
        app.updateConfiguration(config);
        app.getCallController().getSipConnectionManager().setConfiguration(config);
        app.recreateXsiManagers();
        // the sign-in asks the server for its BroadWorks release (ConnectionManager2) before it starts the session
        org.robolectric.util.ReflectionHelpers.callStaticMethod(com.belrito.android.common.connection.ConnectionManager2.class,
                "fetchBroadWorksVersion", org.robolectric.util.ReflectionHelpers.ClassParameter.from(
                        com.belrito.android.xsilibrary.XsiClient.class, app.getXsiManager()));
        // the login's startLogin marks the XMPP side as connecting (markIdle) before it starts the
        // session; the licence gate stops that login, so the test takes that step (without it the
        // XMPP answer finds the side disconnected and logs out again)
        ((com.belrito.android.common.connection.ConnectionManager) org.robolectric.util.ReflectionHelpers
                .getField(app.getConnectionManager(), "sipRegistrar")).markIdle();
        app.getConnectionManager().startSessionInBackground();
        if (!AndroidHost.waitFor(app::isLoggedIn, 20000)) {
            throw new IllegalStateException("the session did not start");
        }
        return session;
    }

    /** The device configuration document, fetched as the app's download does. */
    private String downloadConfig() throws Exception {
        String[] device = alice.getDeviceCredentials(XsiServer.DEVICE_TYPE_MOBILE);
        HttpURLConnection connection = (HttpURLConnection) new URL(xsi.getBaseUrl() + "/dms/Connect_Mobile/mobile-config.xml").openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((device[0] + ":" + device[1]).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The app as the user opens it: the launcher, then whatever it shows. */
    public Activity open() throws Exception {
        AndroidHost.start(new Intent(Intent.ACTION_MAIN).setClassName("uk.co.hihi.connect", LauncherActivity.class.getName()));
        return AndroidHost.follow();
    }

    public void stop() throws Exception {
        AndroidHost.stopProsody(prosodyState);
        xsi.stop();
    }
}
