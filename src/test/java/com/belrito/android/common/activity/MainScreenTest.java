/*
 * Tests the main activity as it opens after sign-in: its tab strip and pager, the navigation
 * drawer with its About row, and the dial pad's digit field, delete button and voice button. The
 * setup signs in and opens the main screen, each test drives it through clicks on the views it
 * finds, and the teardown ends the session. Views are found by id or, through Screens, by text,
 * content description or dial-pad key.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.hihi.connect.R;

/** The main screen as the start opens it: tab strip, drawer and dialer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private SignedIn session;
    private Activity main;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        main = Screens.openMain(session);
        // If the wrong activity is in front, the assertion message carries its screen dump.
        assertTrue(AndroidHost.screen(main), main instanceof MainActivity);
    }

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    @Test
    public void tabsShowAndSwitchThePage() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.pager);
        // The expected content descriptions, in tab order. They are compared after trimming, so
        // surrounding spaces in the views do not count.
        String[] labels = {"Accessibility contact tab label", "Accessibility call tab label", "Accessibility chat tab label",
                "Accessibility history tab label", "Accessibility my room tab label"};
        assertEquals(labels.length, tabs.getTabCount());
        // The walk goes from the last tab down to the first, so each click after the first selects
        // a tab other than the one just checked, and the walk ends back on page 0.
        for (int i = labels.length - 1; i >= 0; i--) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(labels[i], String.valueOf(tab.getContentDescription()).trim());
            tab.performClick();
            // Runs the pending main-looper work, so the click's selection change and page turn
            // have happened before the checks.
            AndroidHost.idle();
            // The tab's label is the failure message; both the strip's selected position and the
            // pager's current item must equal the index.
            assertEquals(labels[i], i, tabs.getSelectedTabPosition());
            assertEquals(labels[i], i, pager.getCurrentItem());
        }
    }

    @Test
    public void drawerOpensAndItsItemOpensItsScreen() throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.left_drawer);
        assertFalse(drawer.isDrawerOpen(panel));
        Screens.byContentDescription(main, "Drawer open").performClick();
        // the drawer slides in frame by frame as the screen is drawn (each frame's draw steps
        // its slide: computeScroll)
        assertTrue(Screens.await(() -> {
            // Each call steps the drawer's slide by one frame, so the wait can see the drawer
            // finish opening.
            drawer.computeScroll();
            return drawer.isDrawerOpen(panel);
        }, 3000));
        ListView items = main.findViewById(R.id.left_drawer_list_view);
        View about = Screens.byText(items, main.getString(R.string.pre_about));
        assertNotNull(AndroidHost.screen(main), about);
        View row = about;
        // The About text sits inside a list row; climbing parents up to the ListView's direct
        // child gives the row view that performItemClick needs.
        while (row.getParent() != items) {
            row = (View) row.getParent();
        }
        // The adapter position comes from the row view rather than the child index, which differ
        // once the list has scrolled.
        int position = items.getPositionForView(row);
        items.performItemClick(row, position, items.getItemIdAtPosition(position));
        Activity top = AndroidHost.follow();
        // The row click must have started AboutActivity.
        assertTrue(String.valueOf(top), top instanceof AboutActivity);
    }

    @Test
    public void anEmptyNumberIsNotDialledButRemindedOf() throws Exception {
        // Shows the call tab, so the dial pad and voice button found are the ones on that page.
        Screens.showTab(main, "call");
        main.findViewById(R.id.voice_button).performClick();
        AndroidHost.idle();
        // With no digits typed, the voice button shows the numberremind toast, leaves the field
        // empty and opens no call screen.
        assertEquals(main.getString(R.string.numberremind), ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) main.findViewById(R.id.digitsText)).getText().length() == 0);
        Screens.assertNoCallScreen(main);
    }

    @Test
    public void dialerTakesDigitsAndDeletesThem() throws Exception {
        Screens.showTab(main, "call");
        // A long press on delete empties the field first, so the test starts from nothing whatever
        // the field held before.
        main.findViewById(R.id.deleteButton).performLongClick();
        for (char digit : "12#".toCharArray()) {
            Screens.dialpadKey(main, digit).performClick();
        }
        TextView digits = main.findViewById(R.id.digitsText);
        assertEquals("12#", digits.getText().toString());
        // A plain click with no selection removes the last character, so "12#" becomes "12".
        main.findViewById(R.id.deleteButton).performClick();
        assertEquals("12", digits.getText().toString());
    }

    @Test
    public void deleteTakesExactlyTheSelectedDigitsAndTheLongPressClearsFromAnyCursor() throws Exception {
        Screens.showTab(main, "call");
        EditText digits = main.findViewById(R.id.digitsText);
        for (char digit : "12345".toCharArray()) {
            Screens.dialpadKey(main, digit).performClick();
        }
        // The range [0,2) covers "12" of "12345", so delete removes just those two characters and
        // leaves "345".
        digits.setSelection(0, 2);
        main.findViewById(R.id.deleteButton).performClick();
        assertEquals("345", digits.getText().toString());
        // In "345" the range [1,2) is the "4", which leaves "35".
        digits.setSelection(1, 2);
        main.findViewById(R.id.deleteButton).performClick();
        assertEquals("35", digits.getText().toString());
        // With the cursor at the start, a single delete would have nothing before it; the long
        // press still clears the whole field.
        digits.setSelection(0);
        main.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits.getText().toString());
    }

}
