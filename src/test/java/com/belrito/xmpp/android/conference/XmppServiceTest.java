/*
 * Exercises AccountManager2 against a prosody server launched once per class by a shell script on
 * a free loopback port, with accounts for alice and bob. Before each test, a single dynamic proxy
 * is registered as the app's message, conference, roster and subscription listener, and it records
 * every call as a string. Tests then drive Alice through the app and Bob through his own Smack
 * connection, and poll the recorded calls or Bob's view with await. After each test both
 * connections are closed and the singleton's static instance is cleared, so the next getInstance
 * builds a new service.
 */
package com.belrito.xmpp.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.xmpp.android.model.QueryOptions;
import com.belrito.xmpp.android.state.Account2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's XMPP service (AccountManager2) against the local prosody (stubs/prosody). Alice signs in
 * through AccountManager2, configured the way XmppManager.startXmpp configures it. AccountManager2 is
 * a one-account singleton, so Bob, the other side, is a plain Smack 3.2.1 connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmppServiceTest {

    private static final String ALICE = "alice@localhost";
    private static final String BOB = "bob@localhost";
    /**
     * Temporary directory holding prosody's state, its start log and its pid file; stopServer
     * reads the pid from it and then deletes the whole directory.
     */
    private static File state;
    private static int port;

    private AccountManager2 app;
    /** Every listener call the app makes, as "method arg0 arg1 ...". */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set from listener threads and read by the polling test thread, hence volatile.
     */
    private volatile RoomDetails createdRoom;
    private volatile ArrayList<CprItem> receivedRules;
    private XMPPConnection bob;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 makes the system pick a free port; the socket closes at the end of the
        // try block, which leaves that port free for prosody to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        state = Files.createTempDirectory("xmpp-test-prosody").toFile();
        // The arguments name the two accounts the tests sign in with, alice and bob, both with
        // password secret; the script's combined output goes to start.log in the state directory.
        ProcessBuilder start = new ProcessBuilder("bash", "stubs/prosody/start.sh", "alice:secret", "bob:secret")
                .redirectErrorStream(true).redirectOutput(new File(state, "start.log"));
        start.environment().put("PROSODY_PORT", String.valueOf(port));
        start.environment().put("PROSODY_BASE", state.getPath());
        Process process = start.start();
        // waitFor returns false if the script is still running after 30 seconds, which fails the
        // test here before exitValue could throw on an unfinished process.
        assertTrue("prosody start timed out", process.waitFor(30, TimeUnit.SECONDS));
        assertEquals("prosody did not start, see " + state, 0, process.exitValue());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        long pid = Long.parseLong(new String(Files.readAllBytes(new File(state, "prosody.pid").toPath())).trim());
        // An empty ProcessHandle means the pid no longer names a live process, so there is nothing
        // to stop; otherwise teardown waits up to ten seconds for the process to exit.
        ProcessHandle prosody = ProcessHandle.of(pid).orElse(null);
        if (prosody != null) {
            prosody.destroy();
            prosody.onExit().get(10, TimeUnit.SECONDS);
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(state.toPath())) {
            // Reverse path order puts each file ahead of its directory, because a child path sorts
            // after its parent, so every directory is already empty when it is deleted.
            files.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void createService() throws Exception {
        app = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        // One recording listener for every listener kind the app calls (a proxy spares ~30 empty methods).
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MessageListener.class, ConferenceListener.class, ChatListener.class},
                (proxy, method, args) -> {
                    // Collections holding the listener may call equals and hashCode on the proxy;
                    // answering by identity keeps those lookups working instead of returning null
                    // where a primitive is expected.
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    // These two callbacks also keep their argument, so tests can inspect the
                    // created room and the returned rules directly.
                    if (method.getName().equals("onRoomCreated")) {
                        createdRoom = (RoomDetails) args[0];
                    } else if (method.getName().equals("onCprReceived")) {
                        receivedRules = (ArrayList<CprItem>) args[0];
                    }
                    StringBuilder call = new StringBuilder(method.getName());
                    // Proxy passes null args for methods without parameters, such as onStopped.
                    // Such a call is then recorded as the bare method name, which closeConnections
                    // and the sign-out test look for.
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg instanceof org.jivesoftware.smack.c.h ? describe((org.jivesoftware.smack.c.h) arg) : arg);
                    }
                    calls.add(call.toString());
                    return null;
                });
        // The same proxy goes into each of the four registrations, so every call from any of them
        // lands in the one calls list.
        app.getListeners().getMessageListeners().add((MessageListener) listener);
        app.getListeners().getListeners().add((ConferenceListener) listener);
        app.getListeners().addRosterListener((ConferenceListener) listener);
        app.getListeners().addSubscriptionListener((ChatListener) listener);
    }

    @After
    public void closeConnections() throws Exception {
        // Bob is null in the tests that never sign him in.
        if (bob != null) {
            bob.disconnect();
        }
        // Disconnects only when the app holds a connection and its g() check passes, then waits
        // for onStopped so the next test does not start during teardown.
        if (app.connection != null && app.connection.g()) {
            app.disconnect();
            await("the app stops", () -> calls.contains("onStopped"));
        }
        // A new test gets a new service, as a new process would.
        Field instance = AccountManager2.class.getDeclaredField("instance");
        // setAccessible lets reflection write the static field whatever its declared access.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs Alice in through the app, with the account fields XmppManager.startXmpp sets. */
    private void signInAlice(String password) {
        Account2 account = app.getAccount();
        account.setHost("127.0.0.1");
        // This is the port recorded in startServer, where prosody listens.
        account.setPort(port);
        account.setDomain("localhost");
        account.setUsername("alice");
        account.setPassword(password);
        account.setResource("android");
        // Security is disabled here, as it is for Bob's connection in signInBob.
        account.setSecurityMode("disabled");
        account.setReplyTimeout(5000);
        account.setNetworkConnected(true);
        account.setActive(true);
        account.setFirstName("");
        account.setLastName("");
        app.connect(0, "", false);
    }

    private void signInBob() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        bob = new XMPPConnection(config);
        bob.connect();
        // The resource desk makes Bob's full address bob@localhost/desk, which appears in the
        // presence the app reports at the dnd step.
        bob.login("bob", "secret", "desk");
    }

    private static String describe(org.jivesoftware.smack.c.h presence) {
        return presence.d_() + " " + presence.c() + " " + presence.f();
    }

    private boolean called(String prefix) {
        // Iterating a synchronized list requires holding its lock, because listener threads may
        // add calls during the loop.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to ten seconds; on timeout, the failure message lists every
        // recorded call to show what the app did.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out: " + what + " " + calls);
            }
            // Idling the main looper runs work the app posted to the main thread, which would
            // otherwise stay queued while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void subscriptionAndPresenceBothWays() throws Exception {
        signInBob();
        Roster bobRoster = bob.getRoster();
        // Manual mode keeps Bob's roster from accepting Alice's request on its own, so the test
        // sends the answer itself.
        bobRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The collector is created before Alice signs in, so her subscribe request cannot arrive
        // before anything is collecting.
        PacketCollector requests = bob.createPacketCollector(packet -> packet instanceof Presence
                && ((Presence) packet).getType() == Presence.Type.subscribe);
        signInAlice("secret");
        await("the app signs in", () -> called("onConnectionChanged"));

        // Alice adds Bob; Bob accepts and adds Alice back, which the app accepts.
        app.addBuddy(BOB, "Bob");
        Presence request = (Presence) requests.nextResult(10000);
        // The request comes from Alice's bare address, without a resource.
        assertEquals(ALICE, request.getFrom());
        Presence subscribed = new Presence(Presence.Type.subscribed);
        subscribed.setTo(ALICE);
        bob.sendPacket(subscribed);
        // Creating the entry sends Bob's own subscription request to Alice, which the app must
        // answer.
        bobRoster.createEntry(ALICE, "Alice", null);
        // The app accepts by itself when its own request is still pending; otherwise it asks its
        // listener, and the user accepts.
        BooleanSupplier mutual = () -> bobRoster.getEntry(ALICE) != null
                && bobRoster.getEntry(ALICE).getType() == RosterPacket.ItemType.both;
        await("the app answers Bob's request", () -> mutual.getAsBoolean() || called("onSubscriptionRequest " + BOB));
        if (!mutual.getAsBoolean()) {
            app.acceptBuddySubscription(BOB);
        }
        await("both subscribed", mutual);
        await("Bob sees Alice online", () -> bobRoster.getPresence(ALICE).isAvailable());

        // Bob goes do-not-disturb; Alice goes away: each sees the other's new state.
        bob.sendPacket(new Presence(Presence.Type.available, "busy", 0, Presence.Mode.dnd));
        // Waits for a recorded call of the listener method named a whose argument describe renders
        // as this string.
        await("the app sees Bob dnd", () -> called("a " + BOB + "/desk available dnd"));
        // The test expects this call to show Alice to Bob as away, with the given status text.
        app.sendStatus(-30, "in a meeting", false, false);
        await("Bob sees Alice away", () -> bobRoster.getPresence(ALICE).getMode() == Presence.Mode.away);
        assertEquals("in a meeting", bobRoster.getPresence(ALICE).getStatus());

        // Alice signs out: Bob sees her offline, and the app's connection is closed
        app.disconnect();
        await("the app stops", () -> calls.contains("onStopped"));
        await("Bob sees Alice offline", () -> !bobRoster.getPresence(ALICE).isAvailable());
        // After onStopped, the connection's g() check must no longer hold.
        assertFalse("the connection is still open", app.connection.g());
    }

    @Test
    public void chatMessagesAreDeliveredAndStored() throws Exception {
        signInBob();
        // Only chat-type messages reach this collector, so presence and roster traffic cannot take
        // up the two nextResult calls.
        PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        signInAlice("secret");
        await("the app signs in", () -> called("onConnectionChanged"));

        // as XmppManager.sendMessageTo: the message is a QueryOptions row, stored as it is sent
        // with the message id the app gives each message it sends (GroupChatBean.sendMessage)
        for (String text : Arrays.asList("hello Bob", "are you there?")) {
            QueryOptions message = AccountManager2.createQueryOptions(new org.jivesoftware.smack.c.e().a(), BOB, BOB, true, null, true, 0, false);
            // The label carries the message text: it arrives as the body Bob reads, and it is what
            // getMessages returns below.
            message.setLabel(text);
            app.sendMessageTo("alice", message, BOB);
        }
        // nextResult returns null after ten seconds without a message, which the assertNotNull
        // below reports.
        Message first = (Message) inbox.nextResult(10000);
        Message second = (Message) inbox.nextResult(10000);
        assertNotNull("the message to Bob (addressed to its id?)", first);
        assertEquals("hello Bob", first.getBody());
        assertEquals("are you there?", second.getBody());
        // The sender is Alice's full address: her bare address followed by a slash and a resource.
        assertTrue(first.getFrom().startsWith(ALICE + "/"));

        List<String> stored = new ArrayList<>();
        for (QueryOptions message : app.getMessages("alice", BOB)) {
            stored.add(message.getLabel());
        }
        // Stored messages must come back in the order they were sent.
        assertEquals(Arrays.asList("hello Bob", "are you there?"), stored);
    }

    @Test
    public void groupChatRoomReachesBoth() throws Exception {
        signInBob();
        // Collects messages carrying an x element in the jabber:x:conference namespace, which is
        // the form the invitation arrives in.
        PacketCollector invitations = bob.createPacketCollector(new PacketExtensionFilter("x", "jabber:x:conference"));
        signInAlice("secret");
        await("the app signs in", () -> called("onConnectionChanged"));

        // An empty room name asks the server for a unique room, creates it and invites the users.
        app.sendRoomInvite("", new ArrayList<>(Arrays.asList(BOB)));
        // createdRoom is set by the proxy when the app calls onRoomCreated.
        await("the room is created", () -> createdRoom != null);
        String roomJid = createdRoom.getRoom().a();
        // The test expects the generated room to sit on the conference.localhost domain.
        assertTrue(roomJid, roomJid.endsWith("@conference.localhost"));

        Message invitation = (Message) invitations.nextResult(10000);
        assertEquals(roomJid, ((GroupChatInvitation) invitation.getExtension("x", "jabber:x:conference")).getRoomAddress());
        MultiUserChat bobRoom = new MultiUserChat(bob, roomJid);
        List<String> bobReceived = Collections.synchronizedList(new ArrayList<String>());
        // Bob's listener is added before he joins, so no room message sent after the join is
        // missed.
        bobRoom.addMessageListener(packet -> bobReceived.add(((Message) packet).getBody()));
        bobRoom.join("bob");

        // as GroupChatBean.attachListeners: room messages come to a message listener on the room
        List<String> aliceReceived = Collections.synchronizedList(new ArrayList<String>());
        // Alice's listener is attached through the room's c method; each packet it receives is
        // unwrapped to a Smack Message to read its body.
        createdRoom.getRoom().c(packet -> aliceReceived.add(((Message) packet.unwrap()).getBody()));
        app.sendRoomMessage(roomJid, "hello room");
        // The one message Alice sends must reach both occupants, Bob and Alice herself.
        await("Bob gets the room message", () -> bobReceived.contains("hello room"));
        await("Alice gets the room message", () -> aliceReceived.contains("hello room"));
    }

    @Test
    public void presenceRulesAreStoredAndReadBack() throws Exception {
        signInAlice("secret");
        await("the app signs in", () -> called("onConnectionChanged"));

        CprItem rule = new CprItem();
        rule.setPresence("dnd");
        rule.setAction("forward");
        rule.setParam("+15550001002");
        // Stores the one rule and then asks for the rules back; the answer arrives through
        // onCprReceived, which fills receivedRules.
        app.setCustomPresenceRules(new ArrayList<>(Arrays.asList(rule)));
        app.requestCprRules();
        await("the rules come back", () -> receivedRules != null);

        assertEquals(1, receivedRules.size());
        assertEquals("dnd", receivedRules.get(0).getPresence());
        assertEquals("forward", receivedRules.get(0).getAction());
        assertEquals("+15550001002", receivedRules.get(0).getParam());
        // A failed request would be reported as onCprError, so no such call may have been
        // recorded.
        assertFalse(called("onCprError"));
    }

    @Test
    public void wrongPasswordEndsInConnectFailed() throws Exception {
        signInAlice("wrong");
        // A refused login must be reported as onConnectFailed and never as onConnectionChanged,
        // and afterwards the connection's h() check must not hold.
        await("the app reports the failed login", () -> called("onConnectFailed"));
        assertFalse(called("onConnectionChanged"));
        assertFalse(app.connection.h());
    }
}
