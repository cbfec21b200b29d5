package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.login.LoginActivity;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.xsi.XsiServer;
import uk.co.hihi.connect.R;

/**
 * The screens a user reaches within a few touches of the start, on a phone of 360 by 740 dp with
 * real text measurement: each control and text shown has a size, lies on the screen and takes a
 * touch at its centre; the way on is taken by touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest {

    private static final String BOB = "15550001002";

    /**
     * The walk from the start: a first start up to the sign-in's licence refusal, then (behind the
     * licence gate, host.SignedIn) the main screen's tabs, the drawer and its screens, and a call.
     */
    @Test
    public void fromTheStartEachScreenIsUsableByTouch() throws Exception {
        firstStartUpToTheLicenceRefusal();
        signedInTheTabsTheDrawerAndACall();
    }

    private static void firstStartUpToTheLicenceRefusal() throws Exception {
        // a fresh install: no preferences from an earlier test of this process (see SignInTest)
        android.preference.PreferenceManager.getDefaultSharedPreferences(com.belrito.android.common.calls.controller.CallController
                .getInstance().getContext()).edit().clear().commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences((android.content.Context) org.robolectric.util.ReflectionHelpers
                .getStaticField(com.belrito.android.common.config.AppSettings.class, "context")).edit().clear().commit();
        XsiServer xsi = AndroidHost.startXsi(SignedIn.USER, SignedIn.PASSWORD, "Alice", "Archer", "+15550001001");
        try {
            AndroidHost.start(new Intent(Intent.ACTION_MAIN).setClassName("uk.co.hihi.connect", LauncherActivity.class.getName()));
            Activity eula = AndroidHost.follow();
            AndroidHost.waitFor(() -> eula.findViewById(R.id.eula_accept_button).getVisibility() == View.VISIBLE, 5000);
            assertUsable(eula);
            tap(eula.findViewById(R.id.eula_accept_button));
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertUsable(confirm.getWindow().getDecorView());
            tap(Screens.byText(confirm.getWindow().getDecorView(), eula.getString(R.string.eula_accept)));
            Activity login = AndroidHost.follow();
            assertTrue(AndroidHost.screen(login), login instanceof LoginActivity);
            assertUsable(login);
            tap(login.findViewById(R.id.login_edit_server));
            Activity edit = AndroidHost.follow();
            assertTrue(AndroidHost.screen(edit), edit instanceof EditLoginInfoActivity);
            assertUsable(edit);
            ((EditText) edit.findViewById(R.id.login_server_address)).setText(xsi.getBaseUrl());
            tap(edit.findViewById(R.id.login_continue));
            assertEquals(login, AndroidHost.follow());
            ((EditText) login.findViewById(R.id.login_username)).setText(SignedIn.USER);
            ((EditText) login.findViewById(R.id.login_password)).setText(SignedIn.PASSWORD);
            tap(login.findViewById(R.id.login_sign_in));
            // the server lists no client licence: the sign-in ends in the app's refusal, shown on the screen
            View error = login.findViewById(R.id.login_error);
            assertTrue(AndroidHost.screen(login), AndroidHost.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000));
            assertUsable(login);
        } finally {
            xsi.stop();
            Screens.closeAll();
        }
    }

    private static void signedInTheTabsTheDrawerAndACall() throws Exception {
        SignedIn session = SignedIn.start("Basic Call Logs");
        try {
            Activity main = Screens.openMain(session);
            com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                showPage(main, i);
                assertUsable(main);
            }
            // the drawer, and each screen its rows open
            android.widget.ListView items = main.findViewById(R.id.left_drawer_list_view);
            for (int i = 0; i < items.getCount(); i++) {
                openDrawer(main);
                assertUsable(main.findViewById(R.id.left_drawer));
                tap(items.getChildAt(i - items.getFirstVisiblePosition()));
                Activity shown = AndroidHost.follow();
                settleDrawer(main);
                assertUsable(shown);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // back to the main screen (past a progress screen the row's screen left open)
                for (int back = 0; shown != main && back < 3; back++) {
                    shown.finish();
                    shown = AndroidHost.follow();
                }
                assertEquals(main, shown);
            }
            // a call dialled by touch on the call tab's keys and its voice button; its screen; hung up
            showPage(main, 1);
            for (char key : BOB.toCharArray()) {
                tap(Screens.dialpadKey(main, key));
            }
            assertEquals(BOB, ((TextView) main.findViewById(R.id.digitsText)).getText().toString());
            tap(main.findViewById(R.id.voice_button));
            com.belrito.android.common.calls.Call call = Screens.waitForCall(5000);
            assertNotNull("no call was placed", call);
            assertTrue(Screens.await(() -> stubs.voip.EngineCalls.state(call.getId()) == stubs.voip.EngineCalls.ACTIVE, 5000));
            Activity callScreen = AndroidHost.follow();
            assertUsable(callScreen);
            tap(Screens.shown(callScreen, R.id.btn_call_hangup));
            assertTrue(Screens.await(() -> com.belrito.android.common.calls.controller.CallController.getInstance()
                    .getSipCallManager().getCurrentCall() == null, 5000));
        } finally {
            Screens.end(session);
        }
    }

    /** Taps the tab and lets the pager slide to its page (frame by frame as the screen is drawn: computeScroll). */
    private static void showPage(Activity main, int page) throws Exception {
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.pager);
        tap(tabs.getTabAt(page).getCustomView());
        assertTrue(Screens.await(() -> {
            pager.computeScroll();
            return pager.getCurrentItem() == page && pager.getScrollX() == page * pager.getWidth();
        }, 3000));
    }

    private static void openDrawer(Activity main) throws Exception {
        settleDrawer(main);
        tap(Screens.byContentDescription(main, main.getString(R.string.drawer_open)));
        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.left_drawer);
        assertTrue(Screens.await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(panel) && panel.getLeft() == 0;
        }, 3000));
    }

    /** Lets a slide of the drawer end (it slides frame by frame as the screen is drawn: computeScroll steps it). */
    private static void settleDrawer(Activity main) throws Exception {
        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.left_drawer);
        assertTrue(Screens.await(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(panel) || panel.getLeft() == 0;
        }, 3000));
    }

    /** A tap at the view's centre, as a finger gives it: down, then up, through the window. */
    static void tap(View view) {
        assertNotNull(view);
        int[] at = centre(view);
        View window = view.getRootView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_UP, at[0], at[1], 0));
        AndroidHost.idle();
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** The activity's screen and the dialog it shows, if any. */
    static void assertUsable(Activity activity) {
        assertUsable(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            assertUsable(dialog.getWindow().getDecorView());
        }
    }

    /** Every control and text shown under root has a size, lies in its window and takes a touch at its centre. */
    static void assertUsable(View root) {
        List<String> faults = new ArrayList<>();
        check(root, root.getRootView(), false, faults);
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    private static void check(View view, View window, boolean scrolled, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean text = view instanceof TextView && (((TextView) view).length() > 0 || view instanceof EditText);
        if (view.isClickable() && !(view instanceof AbsListView) || text) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            boolean inside = at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight();
            String name = describe(view);
            if (!inside && !scrolled) {
                faults.add(name + " lies off the screen at " + at[0] + "," + at[1]);
            } else if (inside && (view.getWidth() == 0 || view.getHeight() == 0)) {
                faults.add(name + " is 0 px");
            } else if (inside && view.isClickable() && view.isEnabled() && !takesTouch(view, window)) {
                faults.add(name + " is covered: a touch at its centre does not reach it");
            } else if (view.isClickable() && !showsSomething(view)) {
                faults.add(name + " shows no word or picture");
            } else if (text && sameColour(((TextView) view).getCurrentTextColor(), background(view))) {
                faults.add(name + " is written in the colour of its background");
            }
        }
        if (view instanceof ViewPager) {
            // only the page shown; the others lie beside it until the user turns to them
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    check(pager.getChildAt(i), window, scrolled, faults);
                }
            }
        } else if (view instanceof ViewGroup) {
            boolean scrolls = scrolled || view instanceof AbsListView || view instanceof ScrollView
                    || view instanceof androidx.recyclerview.widget.RecyclerView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(((ViewGroup) view).getChildAt(i), window, scrolls, faults);
            }
        }
    }

    /** A finger put down at the view's centre presses it (or a part of it), not a view on top of it. */
    private static boolean takesTouch(View view, View window) {
        int[] at = centre(view);
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        // a page laid twice over itself (see the README) shows each control once: its copy on top takes the touch
        boolean pressed = Screens.first(view, View::isPressed) != null
                || Screens.first(window, other -> other != view && other.isPressed() && sameControl(other, view)) != null;
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_CANCEL, at[0], at[1], 0));
        AndroidHost.idle();
        return pressed;
    }

    /** A word, a picture or a shape of its own, or a part that has one. */
    private static boolean showsSomething(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return text.length() > 0 || text.getHint() != null && text.getHint().length() > 0
                    || java.util.Arrays.stream(text.getCompoundDrawables()).anyMatch(java.util.Objects::nonNull);
        }
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                || !(view instanceof ViewGroup) && view.getBackground() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && showsSomething(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour behind the view: the nearest plain background, else the window's. */
    private static int background(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getBackground() instanceof android.graphics.drawable.ColorDrawable
                    && android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) at.getBackground()).getColor()) > 0) {
                return ((android.graphics.drawable.ColorDrawable) at.getBackground()).getColor();
            }
        }
        android.util.TypedValue window = new android.util.TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
        return window.data;
    }

    private static boolean sameColour(int text, int background) {
        return Math.abs(android.graphics.Color.red(text) - android.graphics.Color.red(background))
                + Math.abs(android.graphics.Color.green(text) - android.graphics.Color.green(background))
                + Math.abs(android.graphics.Color.blue(text) - android.graphics.Color.blue(background)) < 48;
    }

    /** The same control laid again at the same place (its id, place and size). */
    private static boolean sameControl(View one, View other) {
        int[] at = new int[2];
        int[] otherAt = new int[2];
        one.getLocationInWindow(at);
        other.getLocationInWindow(otherAt);
        return one.getId() != View.NO_ID && one.getId() == other.getId() && java.util.Arrays.equals(at, otherAt)
                && one.getWidth() == other.getWidth() && one.getHeight() == other.getHeight();
    }

    private static String describe(View view) {
        String id = "";
        try {
            id = view.getResources().getResourceEntryName(view.getId()) + " ";
        } catch (android.content.res.Resources.NotFoundException unnamed) {
            // a view without an id of the app's
        }
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return view.getClass().getSimpleName() + " " + id + "\"" + label + "\"";
    }
}
