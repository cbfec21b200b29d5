package com.belrito.android.common.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.belrito.android.common.calls.CallSettings;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/**
 * Extended call control: a call on the phone's own (cellular) line, reported by the XSI server on its
 * event channel, shown on the app's XSI call-control screen and held, resumed and released there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendedCallControlTest {

    private static final String OWN_LINE = "+15550001001";
    /** The id the app posts its ongoing XSI call notification under. */
    private static final int XSI_CALL_NOTIFICATION = 9;

    private SignedIn session;
    private Activity main;

    @Before
    public void signIn() throws Exception {
        // the configuration gives the user the call-control window for calls on the phone's line
        session = SignedIn.start(server -> server.setConfigValue("extendedCallControl", "true"), "Basic Call Logs");
        main = Screens.openMain(session);
    }

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    /** The shown view with that text, or the clickable view it is the label of. */
    private View control(String label) {
        View view = Screens.byText(main, label);
        while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertNotNull("no " + label + " on\n" + AndroidHost.screen(main), view);
        return view;
    }

    @Test
    public void aCallOnThePhonesLineIsHeldResumedAndReleasedThroughXsi() throws Exception {
        // the phone's own number, as the user gives it in Call settings (MobilityTest goes through that dialog)
        CallSettings.getInstance().setOwnPhoneNumber(OWN_LINE);
        String call = session.xsi.addLineCall(SignedIn.USER, OWN_LINE, "Bob Baker", "+15550001002");
        // the call is answered on the phone: its call state goes off-hook and the system says so
        shadowOf(main.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        main.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));

        String endCall = main.getString(R.string.accessibility_endcall);
        String hold = main.getString(R.string.btn_call_hold_value);
        String resume = main.getString(R.string.btn_call_resume_value);
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, endCall) != null
                && Screens.byText(main, "Bob Baker") != null && Screens.byText(main, hold) != null, 10000));

        // the user leaves the screen and comes back to it through the ongoing-call notification
        main.onBackPressed();
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, endCall) == null, 3000));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        Notification ongoing = shadowOf(notifications).getNotification(XSI_CALL_NOTIFICATION);
        assertNotNull(ongoing);
        main = AndroidHost.start(shadowOf(ongoing.contentIntent).getSavedIntent());
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, endCall) != null, 5000));

        control(hold).performClick();
        assertTrue(Screens.await(() -> "Held".equals(session.xsi.getLineCallState(call)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, resume) != null, 5000));

        control(resume).performClick();
        assertTrue(Screens.await(() -> "Active".equals(session.xsi.getLineCallState(call)), 5000));
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byText(main, hold) != null, 5000));

        Screens.byContentDescription(main, endCall).performClick();
        assertTrue(Screens.await(() -> session.xsi.getLineCallState(call) == null, 5000));
        // the call-control screen and its notification close: the contacts tab (its filter) shows again
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.byContentDescription(main, endCall) == null
                && Screens.byText(main, main.getString(R.string.all)) != null, 5000));
        assertNull(shadowOf(notifications).getNotification(XSI_CALL_NOTIFICATION));
    }
}
