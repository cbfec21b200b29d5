/*
 * Runs XsiClient against an XsiServer started in-process on the loopback address. Each test seeds
 * users or data on the server, drives the client through profile lookup, directory search, call
 * logs or service settings, and reads the results back from the client or from the server's own
 * records. A new server is started before and stopped after every test, so tests share no server
 * state. The session-lost flag that the client's listener sets is checked around authentication.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.SearchResultListener;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.xsi.XsiServer;

/** The XSI layer against the XSI server replacement, over real HTTP through the REST engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XsiClientTest {

    private static final String USER = "alice@example.com";

    private XsiServer server;
    private XsiServer.User alice;
    /**
     * One-element flag written by the SessionListener built in client(); JUnit makes a new test
     * instance for each test method, so it starts false every time.
     */
    private final boolean[] sessionLost = new boolean[1];

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice of port to the server; client() reads the resulting address
        // back through getBaseUrl.
        server = new XsiServer("127.0.0.1", 0);
        server.start();
        alice = server.addUser(USER, "secret", "Alice", "Archer", "+15550001001");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a new client on every call, so a client made with one password never reuses another's
     * session. doNotDisturbAndForwardingAreStored relies on this to read settings back through
     * clients that did not store them.
     */
    private XsiClient client(String password) {
        SessionListener listener = new SessionListener() {
            @Override
            public void onSessionLost() {
                sessionLost[0] = true;
            }
        };
        return new XsiClient(RuntimeEnvironment.getApplication(),
                new XsiConfig(USER, password, -1, server.getBaseUrl(), null, false), listener, "test");
    }

    @Test
    public void profileNeedsTheRightPassword() throws Exception {
        assertEquals("Alice", client("secret").getUserProfile().getFirstName());
        assertFalse(sessionLost[0]);
        try {
            // The refused request must both throw UnauthorizedXsiException and call onSessionLost
            // before the exception reaches the test, which the catch block checks.
            client("wrong").getUserProfile();
            fail("a wrong password must be refused");
        } catch (UnauthorizedXsiException expected) {
            assertTrue(sessionLost[0]);
        }
    }

    private ArrayList<Contact> search(XsiClient client, String keyword) throws InterruptedException {
        // Capacity one: the search answers through callbacks, and this queue hands the single
        // final result to the waiting test thread.
        final BlockingQueue<ArrayList<Contact>> results = new ArrayBlockingQueue<>(1);
        client.searchDirectory(keyword, new SearchResultListener() {
            @Override
            public void onPartialSearchResults(ArrayList<Contact> found, String query) {
            }

            @Override
            public void onSearchResults(ArrayList<Contact> found, String query) {
                results.add(found == null ? new ArrayList<Contact>() : found);
            }

            @Override
            public void onSearchError(XsiException e) {
                // An error is reported as an empty list, so the poll below returns at once instead
                // of waiting out its timeout.
                results.add(new ArrayList<Contact>());
            }
        }, 0, Arrays.asList(DirectoryType.ENTERPRISE));
        // poll yields null if no answer comes within ten seconds, and the size() call on that null
        // then fails the test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void directorySearchFindsMatchingEntriesOnly() throws Exception {
        server.addUser("bob@example.com", "pw", "Bob", "Baker", "+15550001002");
        server.addUser("carol@example.com", "pw", "Carol", "Booker", "+15550001003");
        XsiClient client = client("secret");
        // With users Alice Archer, Bob Baker and Carol Booker, "ker" occurs in Baker and Booker
        // but not in Archer, giving two; "bob" is expected to match Bob's entry alone.
        assertEquals(1, search(client, "bob").size());
        assertEquals(2, search(client, "ker").size());
        assertEquals(0, search(client, "zoe").size());
    }

    @Test
    public void callLogEntryIsDeletedOnTheServer() throws Exception {
        alice.addCallLog("placed", "Bob", "+15550001002", System.currentTimeMillis() - 60000, 30);
        alice.addCallLog("received", "Carol", "+15550001003", System.currentTimeMillis() - 30000, 20);
        XsiClient client = client("secret");
        CallLog logs = client.getCallLogs();
        assertEquals(2, logs.getAllCalls().size());
        CallRecord first = logs.getAllCalls().get(0);
        // The test expects isServiceAllowed, given this record, to remove its entry on the server:
        // the count drops from two to one, and the remaining entry has a different call id.
        client.isServiceAllowed(first);
        assertEquals(1, alice.getCallLogCount());
        ArrayList<CallRecord> left = client.getCallLogs().getAllCalls();
        assertEquals(1, left.size());
        assertFalse(first.getCallId().equals(left.get(0).getCallId()));
    }

    @Test
    public void doNotDisturbAndForwardingAreStored() throws Exception {
        XsiClient client = client("secret");
        client.updateServiceSettings(200, new CallForwarding(true, null, true, 0));
        client.updateServiceSettings(201, new CallForwarding(true, "+15550009999", false, 0));
        assertTrue(client("secret").getServiceSettings(200).isActive());
        CallForwarding always = client("secret").getServiceSettings(201);
        assertTrue(always.isActive());
        assertEquals("+15550009999", always.getNumber());
    }

    @Test
    public void serviceListHoldsNoClientLicence() throws Exception {
        CallSettings2 services = client("secret").getSubscriptions();
        assertNull(services.getBroadTouchMobileLicense());
        assertNull(services.getBroadTouchTabletLicense());
    }
}
