package com.belrito.android.common.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import uk.co.hihi.connect.R;

/**
 * A signed-in session whose XMPP domain has a dot (example.test, a second host of the local
 * prosody): the add-contact form refuses an address whose domain has none, e.g. bob@localhost.
 * The name is made to resolve to 127.0.0.1 for this test process only (a hosts file of its own).
 * Bob, the other party, is a plain Smack connection.
 */
final class ContactsSession {

    static final String DOMAIN = "example.test";
    static final String ALICE = "alice@" + DOMAIN;
    static final String BOB = "bob@" + DOMAIN;

    private ContactsSession() {
    }

    /** Servers up, session started with alice@example.test as the XMPP account, app connected. */
    static SignedIn start() throws Exception {
        return start(xsi -> { }, "Basic Call Logs");
    }

    /** As start(), with more server settings and the given licences. */
    static SignedIn start(java.util.function.Consumer<stubs.xsi.XsiServer> more, String... licences) throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            File hosts = File.createTempFile("hosts", ".txt");
            hosts.deleteOnExit();
            Files.write(hosts.toPath(), ("127.0.0.1 localhost " + DOMAIN + "\n").getBytes(StandardCharsets.UTF_8));
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        }
        SignedIn session = SignedIn.start(xsi -> {
            xsi.setConfigValue("xmppDomain", DOMAIN);
            xsi.getUser(SignedIn.USER).impId = ALICE;
            xsi.getUser("bob@localhost").impId = BOB;
            more.accept(xsi);
        }, licences);
        if (!AndroidHost.waitFor(() -> ClientCommonApplication.getInstance().isSipProfileActive(), 20000)) {
            session.stop();
            throw new IllegalStateException("the app's XMPP session did not come up");
        }
        // The login registers the session's network receiver once XSI has answered (a step the
        // licence gate keeps SignedIn from reaching), and Android hands a new connectivity
        // receiver the current state at once: the device is on a network.
        android.app.Application app = ClientCommonApplication.getInstance();
        android.content.BroadcastReceiver network = org.robolectric.util.ReflectionHelpers.getField(
                ClientCommonApplication.getInstance().getConnectionManager(), "networkReceiver");
        app.registerReceiver(network, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // (the current state goes to the new receiver only, not as a change to the others)
        network.onReceive(app, new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.waitFor(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(network, "previousNetworkConnected"), 5000);
        return session;
    }

    /**
     * Ends the session: the other parties' connections, the screens, the servers, and the
     * process-wide singletons of this test's app (the next test starts as a new process would).
     */
    static void stop(SignedIn session, XMPPConnection... others) throws Exception {
        for (XMPPConnection other : others) {
            if (other != null) {
                other.disconnect();
            }
        }
        Screens.end(session);
    }

    /** The other party (or Alice's other device) signed in with plain Smack. */
    static XMPPConnection login(String user, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", SignedIn.XMPP_PORT, DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, "secret", resource);
        return connection;
    }

    /** Alice's device, the address another party writes to (her presence would name it). */
    static String device() {
        return ALICE + "/" + ClientCommonApplication.getInstance().getUserConfig().getXmppResource();
    }

    /** Contacts tab, once the address book is loaded. */
    static void showContacts(Activity main) throws Exception {
        Screens.showTab(main, "contacts");
        if (!Screens.await(() -> ClientCommonApplication.getInstance().getRingManager().getRoster().isCompact(), 20000)) {
            throw new AssertionError("the address book did not load");
        }
    }

    /** The contacts tab's add menu, "Add contact": the form, filled and saved with OK. */
    static Activity addContact(Activity main, String name, String address) throws Exception {
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.addimcontact);
        Activity form = AndroidHost.follow();
        field(form, R.id.display_name_layout).setText(name);
        field(form, R.id.chat_id_layout).setText(address);
        form.findViewById(R.id.ok).performClick();
        return form;
    }

    static EditText field(Activity form, int row) {
        return form.findViewById(row).findViewById(R.id.phone_number_edit);
    }

    /** The row of the contacts list that shows the name, or null. */
    static View row(Activity main, String name) {
        View list = main.findViewById(R.id.contactExpandableListView);
        View text = Screens.byText(list, name);
        return text == null ? null : (View) text.getParent();
    }
}
