package com.belrito.android.common.fragments;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.jivesoftware.smack.packet.Presence;
import com.belrito.android.common.MainScreen;
import com.belrito.android.common.OtherAccount;
import host.AndroidHost;
import host.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try (OtherAccount bob = OtherAccount.bob(); OtherAccount alice = OtherAccount.login("alice", "setup")) {
            Activity shown = MainScreen.open(session);
            OtherAccount.befriend(alice, bob);
            bob.presence(Presence.Type.available, Presence.Mode.available, "here");
            Thread.sleep(3000);
            shown = AndroidHost.follow();
            System.out.println("PROBE2 " + AndroidHost.screen(shown));
            org.belrito.common.application.ClientCommonApplication app = org.belrito.common.application.ClientCommonApplication.getInstance();
            System.out.println("DBG contacts=" + app.getRingManager().getContacts() + " mode=" + app.getRingManager().getRoster().getMode() + " xmpp=" + app.getXmppConnection().getContacts());
            bob.presence(Presence.Type.available, Presence.Mode.away, "gone");
            Thread.sleep(2000);
            AndroidHost.idle();
            System.out.println("PROBE3 " + AndroidHost.screen(shown));
        } finally {
            session.stop();
        }
    }
}
