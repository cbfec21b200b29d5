/*
 * Drives the call center agent screen under Robolectric for a session whose server user already
 * has the Sales queue. Each UI action is checked by polling the server's "callcenter" service
 * document for an XML fragment. open() reaches the screen through the drawer and waits for the
 * queue list to get an adapter, so tests can read rows and switches at once. The tests join and
 * leave queues with each row's Switch, set the agent state with the status spinner and pick an
 * unavailable code from a dialog. They then re-read the server document or reopen the screen to
 * see that the saved state comes back.
 */
package com.welmelin.android.common.ui.setting;

import static com.welmelin.android.common.ui.setting.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.belrito.android.common.activity.CallCenterActivity;

import host.AndroidHost;
import host.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** The call center agent screen (drawer → call center), for an agent with the Standard licence. */
@RunWith(RobolectricTestRunner.class)
public class CallCenterTest {

    /**
     * Created in signIn before each test and stopped after it; every server read goes through its
     * alice user.
     */
    private SignedIn session;

    @Before
    public void signIn() throws Exception {
        session = SignedIn.start("Basic Call Logs", "Call Center - Standard");
        // Every test starts with this queue on the server, so Sales is always row 0 of the list.
        session.alice.addCallCenter("sales@localhost", "Sales", "+15550009000");
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    private Activity open() throws Exception {
        Activity screen = drawer(main(session), CALL_CENTER);
        // The screen's own string is the failure message, so a wrong activity names itself.
        assertTrue(String.valueOf(screen), screen instanceof CallCenterActivity);
        // Rows are read through getAdapter().getView right after open(), so this waits for the
        // adapter; the wait's boolean is ignored here, so a timeout surfaces as a later failure.
        AndroidHost.waitFor(() -> {
            ListView queues = screen.findViewById(R.id.queues);
            return queues != null && queues.getAdapter() != null;
        }, 10000);
        return screen;
    }

    /**
     * Polls because a save from the UI reaches the server asynchronously; false if the fragment
     * never appears within the 10000 limit. It matches anywhere in the document, so any queue
     * holding the fragment satisfies it.
     */
    private boolean server(String fragment) throws InterruptedException {
        return AndroidHost.waitFor(() -> session.alice.getServiceSettings("callcenter").contains(fragment), 10000);
    }

    @Test
    public void aQueueIsJoinedAndTheAgentStateChanged() throws Exception {
        Activity screen = open();
        ListView queues = screen.findViewById(R.id.queues);
        // what the server holds: the queue not joined, the agent signed out
        assertEquals("Sales | +15550009000", row(queues, "Sales"));
        // Position 1 is the signed-out state the comment above describes; 2 is Available and 3
        // Unavailable, as the later steps use them.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.status_spinner)).getSelectedItemPosition());
        // getView with a null convertView builds a fresh row for position 0 from the adapter's
        // current data, so the Switch state reflects what the screen loaded.
        Switch join = find(queues.getAdapter().getView(0, null, queues), Switch.class);
        assertTrue(!join.isChecked());
        join.performClick();
        // Lets the click handler and the work it queues run before the server is polled.
        AndroidHost.idle();
        // The whole document is the message, so a failure shows what the server actually held.
        assertTrue(session.alice.getServiceSettings("callcenter"), server("<available>true</available>"));

        Spinner status = screen.findViewById(R.id.status_spinner);
        status.setSelection(2); // Available
        AndroidHost.idle();
        assertTrue(session.alice.getServiceSettings("callcenter"), server("<agentACDState>Available</agentACDState>"));

        // Leaving and reopening makes the screen load again, so the checks below prove the state
        // came back from the server, not from the old widgets.
        back(screen);
        Activity again = open();
        // The spinner may be set only after loading, so this waits for position 2 before the firm
        // assertion below.
        AndroidHost.waitFor(() -> ((Spinner) again.findViewById(R.id.status_spinner)).getSelectedItemPosition() == 2, 5000);
        assertEquals(2, ((Spinner) again.findViewById(R.id.status_spinner)).getSelectedItemPosition());
        ListView queuesAgain = again.findViewById(R.id.queues);
        assertTrue(find(queuesAgain.getAdapter().getView(0, null, queuesAgain), Switch.class).isChecked());
    }

    /** The queue's entry in the call center document the server holds. */
    private String queue(String serviceUserId) {
        String doc = session.alice.getServiceSettings("callcenter");
        int start = doc.indexOf("<serviceUserId>" + serviceUserId + "</serviceUserId>");
        // Cuts from the queue's serviceUserId tag to the next closing callCenterDetails, so a
        // check sees that queue's entry alone; an id that is not present gives "", on which every
        // contains check fails.
        return start < 0 ? "" : doc.substring(start, doc.indexOf("</callCenterDetails>", start));
    }

    @Test
    public void aSecondQueueIsJoinedAndLeft() throws Exception {
        session.alice.addCallCenter("billing@localhost", "Billing", "+15550009001");
        // Replaces the server document so Sales starts joined, while Billing, added just above,
        // has no entry here and starts unjoined.
        putService(session, "callcenter", "<CallCenter xmlns=\"http://schema.belrito.com/xsi\"><callCenterList><callCenterDetails>"
                + "<serviceUserId>sales@localhost</serviceUserId><available>true</available></callCenterDetails></callCenterList></CallCenter>");
        ListView queues = open().findViewById(R.id.queues);
        assertTrue(find(queues.getAdapter().getView(0, null, queues), Switch.class).isChecked());
        Switch billing = find(queues.getAdapter().getView(1, null, queues), Switch.class);
        assertTrue("Billing can be joined", billing.isEnabled());
        billing.performClick();
        AndroidHost.idle();
        assertTrue(AndroidHost.waitFor(() -> queue("billing@localhost").contains("<available>true</available>"), 10000));
        // The row is rebuilt rather than reusing the earlier Switch, so the second click acts on
        // the state after the first save.
        find(queues.getAdapter().getView(1, null, queues), Switch.class).performClick();
        AndroidHost.idle();
        assertTrue(AndroidHost.waitFor(() -> queue("billing@localhost").contains("<available>false</available>"), 10000));
        // Leaving Billing must leave Sales' entry still available.
        assertTrue(queue("sales@localhost").contains("<available>true</available>"));
    }

    @Test
    public void unavailableWithAChosenCodeIsSavedWithThatCode() throws Exception {
        // Two codes are offered so that saving the second proves the chosen code is sent, not the
        // first in the list.
        session.xsi.addUnavailableCode("1001", "Lunch");
        session.xsi.addUnavailableCode("1002", "Paperwork");
        Activity screen = open();
        ((Spinner) screen.findViewById(R.id.status_spinner)).setSelection(3); // Unavailable
        AndroidHost.idle();
        // Choosing Unavailable opens a dialog listing the codes; Paperwork must be saved as 1002.
        clickRow(find(dialog().getWindow().getDecorView(), ListView.class), "Paperwork");
        assertTrue(session.alice.getServiceSettings("callcenter"), server("<agentACDState>Unavailable</agentACDState>"));
        assertTrue(session.alice.getServiceSettings("callcenter"), server("<agentUnavailableCode>1002</agentUnavailableCode>"));
    }
}
