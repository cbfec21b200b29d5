/*
 * Seeds three call-log entries for the signed-in user, opens the main screen on the history tab
 * and waits until the list holds exactly those three rows. The setup stores the session, activity
 * and list in fields for every test. The tests look rows up by their text, scrolling the list when
 * needed, then check the missed filter, call back from a row and remove a row through its context
 * menu. The session is ended after each test.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.calls.Call;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** The history tab against the XSI replacement's call logs. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private SignedIn session;
    private Activity main;
    private ListView list;

    @Before
    public void openHistory() throws Exception {
        session = SignedIn.start("Basic Call Logs");
        long now = System.currentTimeMillis();
        // The entries are one hour, two hours and two and a half hours old, one of each kind, so
        // the filter test has exactly one missed entry to keep.
        session.alice.addCallLog("placed", "Bob Baker", "+15550001002", now - 3600_000, 60);
        session.alice.addCallLog("received", "Carol Cole", "+15550001003", now - 7200_000, 30);
        session.alice.addCallLog("missed", "Dave Dunn", "+15550001004", now - 9000_000, 0);
        main = Screens.openMain(session);
        Screens.showTab(main, "history");
        assertTrue(AndroidHost.screen(main), Screens.await(() -> Screens.shown(main, R.id.callloglist) != null, 3000));
        list = (ListView) Screens.shown(main, R.id.callloglist);
        // The adapter can be filled after the list is first shown, so the count is polled until it
        // equals the three entries added above.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000));
    }

    @After
    public void stop() throws Exception {
        Screens.end(session);
    }

    /** The row showing that name, the list scrolled to it as the user scrolls. */
    private View row(String name) throws Exception {
        View text = Screens.byText(list, name);
        // A ListView only builds views for visible positions, so each position is selected in turn
        // until a view with the text appears; the loop ends at the last position.
        for (int position = 0; text == null && position < list.getAdapter().getCount(); position++) {
            list.setSelection(position);
            // The condition never becomes true, so this only lets up to 200 ms pass for the list
            // to lay out its rows after scrolling.
            Screens.await(() -> false, 200);
            text = Screens.byText(list, name);
        }
        assertNotNull(name + " not listed:\n" + AndroidHost.screen(main), text);
        // The text view sits inside the row, so its parents are climbed until the direct child of
        // the list, which is what findViewById and showContextMenuForChild expect.
        View row = text;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void listsPlacedReceivedAndMissedCalls() throws Exception {
        row("Bob Baker");
        row("Carol Cole");
        row("Dave Dunn");
        // the missed filter keeps the missed call alone
        View missed = Screens.shown(main, R.id.btn_log_filter_missed);
        assertNotNull(AndroidHost.screen(main), missed);
        missed.performClick();
        // One entry of the three is missed, so the filtered adapter should drop to a count of one.
        assertTrue(AndroidHost.screen(main), Screens.await(() -> list.getAdapter().getCount() == 1, 3000));
        row("Dave Dunn");
    }

    @Test
    public void callingBackFromAnEntryStartsACall() throws Exception {
        row("Carol Cole").findViewById(R.id.buttonCallVoice).performClick();
        Call call = Screens.waitForCall(5000);
        assertNotNull("no call placed", call);
        // Non-digits are stripped and only the ending compared, so any formatting of the number
        // still matches.
        assertTrue(String.valueOf(call.getDisplayNumber()), String.valueOf(call.getDisplayNumber()).replaceAll("[^0-9]", "").endsWith("5550001003"));
    }

    @Test
    public void removingAnEntryDeletesItOnTheServer() throws Exception {
        // This opens the row's context menu as a long press would.
        list.showContextMenuForChild(row("Dave Dunn"));
        AndroidHost.idle();
        View remove = Screens.inDialog(main.getString(R.string.remove));
        assertNotNull("no remove action offered", remove);
        // The menu is shown as a list inside the dialog, so the parents are climbed to that
        // ListView.
        View up = (View) remove.getParent();
        while (!(up instanceof ListView)) {
            up = (View) up.getParent();
        }
        ListView actions = (ListView) up;
        View item = remove;
        // The item to click is the list's direct child that holds the label; its position gives
        // the id that performItemClick passes to the listener.
        while (item.getParent() != actions) {
            item = (View) item.getParent();
        }
        int position = actions.getPositionForView(item);
        actions.performItemClick(item, position, actions.getItemIdAtPosition(position));
        // The server's log drops from three entries to two before the shown list is checked for
        // the same count.
        assertTrue(Screens.await(() -> session.alice.getCallLogCount() == 2, 5000));
        assertTrue(Screens.await(() -> list.getAdapter().getCount() == 2, 5000));
    }
}
