package com.belrito.android.common.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;
import host.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void signedInStartOpensTheMainScreen() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try {
            Activity shown = session.open();
            System.out.println(AndroidHost.screen(shown));
            assertTrue(shown instanceof MainActivity);
        } finally {
            session.stop();
        }
    }
}
