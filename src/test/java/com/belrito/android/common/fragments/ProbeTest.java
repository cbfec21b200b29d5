package com.belrito.android.common.fragments;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.belrito.android.common.MainScreen;
import host.AndroidHost;
import host.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try {
            Activity shown = MainScreen.open(session);
            System.out.println("PROBE2 " + AndroidHost.screen(shown));
        } finally {
            session.stop();
        }
    }
}
