/*
 * Checks the My Room call-bridge screen and room calls against the signed-in user's XMPP private
 * storage. signIn waits for the app's own XMPP connection, then logs a second connection, desk, in
 * as the same user, so stored() can read the bridge and storeElsewhere() can write one.
 * storeElsewhere stores the bridge, waits for the app's update node to exist on the pubsub service
 * and publishes to it; callers then wait for the app's My Room data to be non-null before going
 * on. The calling tests join My Room from the rooms tab and check the number dialled, or that a
 * video call is offered.
 */
package com.welmelin.android.common.ui.setting;

import static com.welmelin.android.common.ui.setting.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import host.AndroidHost;
import host.SignedIn;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My Room call-bridge credentials (Call settings → My room). The server side is the user's XMPP
 * private storage; the test reads and writes it as another client of the same user ("desk").
 */
@RunWith(RobolectricTestRunner.class)
public class MyRoomBridgeTest {

    /**
     * The bridge's element name and namespace in private storage; the pubsub item below also uses
     * the element name.
     */
    private static final String ELEMENT = "my-room-call-bridge";
    private static final String NAMESPACE = "bsft-private-storage";

    private SignedIn session;
    private XMPPConnection desk;
    /**
     * Set by the first test directly or lazily by open(); reused so each reopen starts from the
     * same Call settings screen.
     */
    private Activity callSettings;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        assertTrue(AndroidHost.waitFor(() -> ClientCommonApplication.getInstance().isConnected(), 20000));
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", SignedIn.XMPP_PORT, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        desk = new XMPPConnection(config);
        desk.connect();
        // The "desk" resource makes this a separate client of alice beside the app.
        desk.login("alice", SignedIn.PASSWORD, "desk");
    }

    @After
    public void stop() throws Exception {
        // desk is null if signIn failed before creating it.
        if (desk != null) {
            desk.disconnect();
        }
        // (one test joins My Room: the chats go with the process)
        host.Screens.end(session);
    }

    private Activity open() throws Exception {
        if (callSettings == null) {
            callSettings = callSettings(main(session));
        }
        Activity screen = openRow(callSettings, "My room", MyRoomCallBridgeCredentialsActivity.class);
        AndroidHost.idle();
        return screen;
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    /** The bridge as the server stores it. */
    private String stored() {
        try {
            return new PrivateDataManager(desk).getPrivateData(ELEMENT, NAMESPACE).toXML();
        } catch (Exception e) {
            // Returns the exception text instead of throwing, so it can be an assertion message
            // and a wait can call it; that text lacks the expected fragment, so a wait keeps
            // polling.
            return String.valueOf(e);
        }
    }

    private static String bridge(String dial, String confId, String moderatorPin, String securityPin) {
        // Element order is dial, moderatorPin, confId, securityPin; the first test compares whole
        // strings, so storage must keep this order. bridge("+15550006000", "4242", "1111", "3333")
        // gives the dial, then moderatorPin 1111, confId 4242, securityPin 3333.
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"><dial>" + dial + "</dial><moderatorPin>" + moderatorPin
                + "</moderatorPin><confId>" + confId + "</confId><securityPin>" + securityPin + "</securityPin></" + ELEMENT + ">";
    }

    /** Another client of the user stores a bridge and announces it on the user's update node. */
    private void storeElsewhere(String dial, String confId, String moderatorPin, String securityPin) throws Exception {
        String xml = bridge(dial, confId, moderatorPin, securityPin);
        // The anonymous PrivateData returns the prebuilt string from toXML, so exactly that XML is
        // stored.
        new PrivateDataManager(desk).setPrivateData(new PrivateData() {
            public String getElementName() {
                return ELEMENT;
            }

            public String getNamespace() {
                return NAMESPACE;
            }

            public String toXML() {
                return xml;
            }
        });
        // The node the app is expected to create for this user; the test only publishes to it.
        String node = "my-room-call-bridge-update-alice-localhost";
        // Waits until the disco#items reply lists the node, since the publish below targets it.
        assertTrue("the app made no update node", AndroidHost.waitFor(() -> nodes().contains("node=\"" + node + "\""), 15000));
        IQ publish = new IQ() {
            public String getChildElementXML() {
                return "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\"><publish node=\"" + node + "\"><item id=\"" + node
                        + "\"><" + ELEMENT + "/></item></publish></pubsub>";
            }
        };
        publish.setType(IQ.Type.SET);
        publish.setTo("pubsub.localhost");
        // The collector is made before sending so a quick reply is not lost; it matches only this
        // packet's ID and is cancelled after one result.
        PacketCollector collector = desk.createPacketCollector(new PacketIDFilter(publish.getPacketID()));
        desk.sendPacket(publish);
        IQ reply = (IQ) collector.nextResult(5000);
        collector.cancel();
        // The message is the reply's XML, or "null" when none came within 5000.
        assertTrue(String.valueOf(reply == null ? null : reply.toXML()), reply != null && reply.getType() == IQ.Type.RESULT);
    }

    /** The pubsub service's nodes, as its item list. */
    private String nodes() {
        IQ items = new IQ() {
            public String getChildElementXML() {
                return "<query xmlns=\"http://jabber.org/protocol/disco#items\"/>";
            }
        };
        items.setTo("pubsub.localhost");
        PacketCollector collector = desk.createPacketCollector(new PacketIDFilter(items.getPacketID()));
        desk.sendPacket(items);
        org.jivesoftware.smack.packet.Packet reply = collector.nextResult(5000);
        collector.cancel();
        // "" when there is no reply, so the caller's contains check fails and its wait keeps
        // polling.
        return reply == null ? "" : reply.toXML();
    }

    private void type(ListView list, String title, String text) {
        clickRow(list, title);
        Dialog dialog = dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        click(dialog, "Call ok");
    }

    @Test
    public void showsTheStoredBridgeAndAChangeIsStoredAndShownAfterReopening() throws Exception {
        // Call settings is opened before the bridge is stored; open() then reuses it.
        callSettings = callSettings(main(session));
        storeElsewhere("+15550006000", "4242", "1111", "2222");
        assertTrue("the app did not take the stored bridge", AndroidHost.waitFor(
                () -> ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData() != null, 10000));
        Activity screen = open();
        assertEquals("Dial-in number | +15550006000", row(list(screen), "Dial-in number"));
        assertEquals("Conference id | 4242", row(list(screen), "Conference id"));
        assertEquals("Moderator PIN | 1111", row(list(screen), "Moderator PIN"));
        assertEquals("Security PIN | 2222", row(list(screen), "Security PIN"));

        type(list(screen), "Security PIN", "3333");
        // Storage is checked only after leaving the screen.
        back(screen);
        assertTrue(stored(), AndroidHost.waitFor(() -> stored().contains("<securityPin>3333</securityPin>"), 10000));
        // The whole stored XML must equal the new bridge: only the security PIN changed and the
        // element order is kept.
        assertEquals(bridge("+15550006000", "4242", "1111", "3333"), stored());

        Activity again = open();
        assertEquals("Security PIN | 3333", row(list(again), "Security PIN"));
        assertEquals("Dial-in number | +15550006000", row(list(again), "Dial-in number"));
    }

    /** With a bridge stored, the rooms tab's My Room joined and its "Call room" tapped. */
    private void callMyRoom(Activity main) throws Exception {
        storeElsewhere("+15550006000", "4242", "1111", "2222");
        assertTrue("the app did not take the stored bridge", AndroidHost.waitFor(
                () -> ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData() != null, 10000));
        host.Screens.showTab(main, "rooms");
        // Waits for My Room's chat group id before clicking the room label.
        assertTrue(host.Screens.await(() -> !android.text.TextUtils.isEmpty(com.belrito.android.common.chat.ChatManager.getInstance().getMyRoomChatGroupId()), 20000));
        host.Screens.shown(main, uk.co.hihi.connect.R.id.roomLabel).performClick();
        // The screen dump is the message, so a failure shows what was on screen.
        assertTrue(AndroidHost.screen(main), host.Screens.await(() -> host.Screens.byText(main, "Leave room") != null, 20000));
        android.view.View call = host.Screens.byText(main, "Call room");
        // Call room may start disabled, so this waits for it to be enabled before clicking.
        assertTrue(AndroidHost.screen(main), host.Screens.await(call::isEnabled, 5000));
        call.performClick();
    }

    @Test
    public void myRoomCallDialsTheStoredBridge() throws Exception {
        Activity main = main(session);
        callMyRoom(main);
        com.belrito.android.common.calls.Call placed = host.Screens.waitForCall(5000);
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), placed != null);
        // the bridge's number, then the owner's code (the moderator PIN) and the security PIN
        assertEquals("+15550006000;1111#;2222#", placed.getOriginalDialedNumber());
    }

    @Test
    public void withVideoTheRoomCallOffersAVideoCall() throws Exception {
        // the phone has a camera, and the user has let the app use it
        android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
        // A front camera at index 0 and the CAMERA permission let the app offer a video call.
        camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA);
        Activity main = main(session);
        callMyRoom(main);
        // With a camera, Call room shows a dialog with a video call option to pick.
        assertTrue(AndroidHost.screen(main), host.Screens.await(() -> host.Screens.inDialog("Contextmenu videocall") != null, 3000));
        host.Screens.clickRow(host.Screens.inDialog("Contextmenu videocall"));
        com.belrito.android.common.calls.Call placed = host.Screens.waitForCall(5000);
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), placed != null);
        assertTrue(placed.isVideo());
    }
}
