/*
 * Robolectric tests that drive the signed-in app's own presence screens and check, through a
 * second plain Smack connection for Bob, what the server then holds: Alice's presence mode and
 * status, her vCard photo, and her saved presence rules. Each test signs in through
 * ContactsSession and opens the main screen, then reaches the presence screen from the drawer. Bob
 * is logged in only by the tests that read Alice through him. Screen results are handed back by
 * hand with Robolectric shadows, so each step waits with Screens.await before checking the next.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.activity.MainActivity;

import host.AndroidHost;
import host.Screens;
import host.SignedIn;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.hihi.connect.R;

/** Own presence and status (PresenceEditFragment) as the other account sees them; presence rules. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    private SignedIn session;
    private Activity main;
    /**
     * Set only in the tests that need Bob; in presenceRuleIsSavedAndReadBack it stays null and is
     * still passed to stop.
     */
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        session = ContactsSession.start();
        main = Screens.openMain(session);
        // The assertion message is a dump of the screen, shown only on failure.
        assertTrue(AndroidHost.screen(main), main instanceof MainActivity);
    }

    @After
    public void stop() throws Exception {
        ContactsSession.stop(session, bob);
    }

    /** Bob is granted Alice's presence (by her other device, which then signs off). */
    private Roster bobSeesAlice() throws Exception {
        bob = ContactsSession.login("bob", "desk");
        Roster roster = bob.getRoster();
        // Requests sent to Bob are not answered automatically, so only Alice's explicit grant
        // below changes his entry.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        XMPPConnection aliceDesk = ContactsSession.login("alice", "desk");
        try {
            // Adds Alice to Bob's roster, which asks for her presence.
            roster.createEntry(ContactsSession.ALICE, "Alice", null);
            // Alice's desk connection sends the grant itself, so the app under test is not needed
            // to answer the request.
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(ContactsSession.BOB);
            aliceDesk.sendPacket(subscribed);
            // Waits until the entry's type is no longer none, which means the subscription has
            // been recorded.
            assertTrue(Screens.await(() -> roster.getEntry(ContactsSession.ALICE) != null
                    && roster.getEntry(ContactsSession.ALICE).getType() != org.jivesoftware.smack.packet.RosterPacket.ItemType.none, 20000));
        } finally {
            // Disconnects in finally even if the wait fails, so that afterwards Bob's view of
            // Alice depends on the app's session.
            aliceDesk.disconnect();
        }
        return roster;
    }

    /** The drawer's own-presence row opens the presence screen. */
    private Activity openPresenceEdit() throws Exception {
        View row = main.findViewById(R.id.own_message);
        // The own-message view may not be clickable itself, so this climbs to the nearest ancestor
        // that has a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return AndroidHost.follow();
    }

    /** The activity's answer to the screen that started it, handed back as Android does. */
    private static void returnResult(Activity from, Activity to) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(from);
        // Delivers the finished screen's result code and data to the starting screen with the
        // original request intent, as onActivityResult would receive them.
        org.robolectric.Shadows.shadowOf(to).receiveResult(from.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AndroidHost.idle();
    }

    private static boolean bobSees(Roster roster, Presence.Mode mode, String status) throws InterruptedException {
        return Screens.await(() -> {
            Presence presence = roster.getPresence(ContactsSession.ALICE);
            // String.valueOf turns a missing status into "null", so bobSees(roster, dnd, "")
            // passes only when the status is present and empty.
            return presence.isAvailable() && presence.getMode() == mode && status.equals(String.valueOf(presence.getStatus()));
        }, 20000);
    }

    /**
     * Text for failed assertions, showing what Bob currently sees.
     */
    private static String describe(Roster roster) {
        Presence presence = roster.getPresence(ContactsSession.ALICE);
        return presence + " mode " + presence.getMode() + " status " + presence.getStatus();
    }

    @Test
    public void ownPresenceAndStatusReachTheOtherAccount() throws Exception {
        Roster roster = bobSeesAlice();
        Activity edit = openPresenceEdit();

        edit.findViewById(R.id.busy).performClick();
        // The busy button is expected to show up as dnd mode.
        assertTrue(describe(roster), bobSees(roster, Presence.Mode.dnd, ""));

        edit.findViewById(R.id.message).performClick();
        Activity message = AndroidHost.follow();
        ((EditText) message.findViewById(R.id.edit_im_message)).setText("back at three");
        message.findViewById(R.id.ok).performClick();
        // OK must finish the message screen before its result is handed back.
        assertTrue(message.isFinishing());
        returnResult(message, edit);
        assertTrue(describe(roster), bobSees(roster, Presence.Mode.dnd, "back at three"));

        edit.findViewById(R.id.away).performClick();
        // Switching to away keeps the status set earlier.
        assertTrue(describe(roster), bobSees(roster, Presence.Mode.away, "back at three"));
    }

    private static boolean checked(Activity rules, int action) throws InterruptedException {
        // Polls for up to 20 seconds until the rule section is visible and the given option is
        // checked.
        return Screens.await(() -> rules.findViewById(R.id.presence_configure).getVisibility() == View.VISIBLE
                && ((android.widget.Checkable) rules.findViewById(action)).isChecked(), 20000);
    }

    private static String states(Activity rules) {
        StringBuilder out = new StringBuilder();
        // Builds a failure message with each option's visibility (a View constant such as VISIBLE
        // or GONE) and, for checkables, its checked state.
        for (int id : new int[] {R.id.none, R.id.forward_to_number, R.id.forward_to_voicemail, R.id.silent_alert, R.id.progress, R.id.presence_configure}) {
            View v = rules.findViewById(id);
            out.append(rules.getResources().getResourceEntryName(id)).append(" vis=").append(v.getVisibility())
                    .append(v instanceof android.widget.Checkable ? " checked=" + ((android.widget.Checkable) v).isChecked() : "").append("; ");
        }
        return out.toString();
    }

    /** The rules list's entry for a presence, which opens that presence's rule. */
    private static void choose(Activity rules, int presence) {
        rules.findViewById(presence).performClick();
        AndroidHost.idle();
    }

    @Test
    public void avatarFromTheGalleryReachesTheBuddysVCard() throws Exception {
        // Bob is needed only to read the vCard, so no subscription is set up.
        bob = ContactsSession.login("bob", "desk");
        Activity edit = openPresenceEdit();
        Screens.byContentDescription(edit, "Accessibility profilepicture change").performClick();
        AndroidHost.idle();
        View item = Screens.inDialog("Avatar menu choose existing photo");
        assertNotNull(AndroidHost.screen(edit), item);
        // Climbs from the matched text to the row that is a direct child of the dialog's list,
        // since performItemClick needs that row.
        while (!(item.getParent() instanceof android.widget.ListView)) {
            item = (View) item.getParent();
        }
        android.widget.ListView choices = (android.widget.ListView) item.getParent();
        choices.performItemClick(item, choices.getPositionForView(item), 0);
        AndroidHost.idle();

        // the gallery hands back a picture
        Intent pick = org.robolectric.Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        // The same launch also appears in the plain started-activity queue, wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, org.robolectric.Shadows.shadowOf(edit).getNextStartedActivity().getAction());
        // A real 40 by 30 PNG file, so the app can decode the returned file URI.
        java.io.File picture = java.io.File.createTempFile("photo", ".png");
        picture.deleteOnExit();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        AndroidHost.idle();
        // the app crops it (the cropping screen answers at once)
        org.robolectric.Shadows.shadowOf(edit).getNextStartedActivity();
        Activity crop = AndroidHost.start(org.robolectric.Shadows.shadowOf(edit).getNextStartedActivityForResult().intent);
        // The crop screen has already set RESULT_OK by the time it is started, so it can answer at
        // once.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(crop).getResultCode());
        returnResult(crop, edit);

        // Bob reads Alice's vCard: it has her photo
        org.jivesoftware.smack.provider.ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new org.jivesoftware.smackx.provider.VCardProvider());
        assertTrue(Screens.await(() -> {
            org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
            try {
                card.load(bob, ContactsSession.ALICE);
            } catch (org.jivesoftware.smack.XMPPException e) {
                // An error from the server counts as "not yet", and the poll tries again until the
                // 20 seconds run out.
                return false;
            }
            return card.getAvatar() != null && card.getAvatar().length > 0;
        }, 20000));
    }

    @Test
    public void presenceRuleIsSavedAndReadBack() throws Exception {
        Activity edit = openPresenceEdit();
        assertNotNull("no presence rules entry", Screens.shown(edit, R.id.presence_rules_layout));
        edit.findViewById(R.id.configure).performClick();
        Activity rules = AndroidHost.follow();

        choose(rules, R.id.busy);
        // Busy has no saved rule yet, so none is expected to be checked.
        assertTrue("no rule yet: none " + states(rules), checked(rules, R.id.none));
        rules.findViewById(R.id.forward_to_voicemail).performClick();
        assertTrue("saved", checked(rules, R.id.forward_to_voicemail));

        // back to the list and into the busy rule again: read from the server
        rules.onBackPressed();
        AndroidHost.idle();
        choose(rules, R.id.busy);
        assertTrue("read back", checked(rules, R.id.forward_to_voicemail));
        rules.onBackPressed();
        AndroidHost.idle();
        choose(rules, R.id.away);
        // Saving the busy rule must leave away on none.
        assertTrue("another presence keeps none", checked(rules, R.id.none));
    }
}
