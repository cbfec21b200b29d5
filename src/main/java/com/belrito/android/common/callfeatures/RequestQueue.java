/*
 * Keeps pending buddy requests and group chat invites and shows them one at a time as dialogs. An
 * add call builds a RequestEntry and skips it if it matches the request on screen or one already
 * pending. When nothing is on screen, the add call notifies the listener. showNextRequest then
 * takes the newest entry, marks it current and builds its dialog on the UI thread. The dialog
 * listeners act through the SIP manager and call back here to dismiss and show the next request.
 */
package com.belrito.android.common.callfeatures;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DisplayNames;

import uk.co.hihi.connect.R;

/**
 * Stack of pending <code>Group Chat Invitations</code> and 
 * <code>Buddy Authorization Requests</code>, shown one at a time as dialogs.
 * Request type 0 is a buddy request, type 1 a group chat invite.
 *
 */
public class RequestQueue {

    /**
     * Used as a stack: new entries go on the end and pollRequest takes from the end. The list is
     * also the lock guarding current and listener.
     */
    final ArrayList<RequestEntry> pending = new ArrayList<RequestEntry>();
    private RequestListener listener;
    /**
     * The request whose dialog is on screen, or null when there is none. It is set by
     * showNextRequest and cleared when the queue runs dry, when an invite is accepted, or when its
     * buddy request is cancelled.
     */
    RequestEntry current = null;
    /**
     * Only buddy-request dialogs are stored here, so that dismissDialog can close them; invite
     * dialogs are dismissed by their own listeners.
     */
    private CustomDialog dialog;

    /**
     * Display name plays no part in equality, so a second request from the same jid with a new
     * name is dropped.
     */
    public final void addBuddyRequest(final String jid, final String displayName) {
        synchronized (this.pending) {
            RequestEntry request = new RequestEntry();
            request.setType(0);
            request.setJid(jid);
            request.setDisplayName(displayName);
            if (!request.equals(this.current) && !this.pending.contains(request)) {
                this.pending.add(request);
            }
            // While a dialog is up, no notification is sent; the queued entry is reached when that
            // dialog's listener calls showNextRequest.
            if (this.current != null) {
                return;
            }
            if (this.listener != null) {
                this.listener.onRequestsChanged();
            }
        }
    }

    public final void cancelBuddyRequest(final String jid) {
        synchronized (this.pending) {
            RequestEntry request = new RequestEntry();
            request.setType(0);
            request.setJid(jid);
            // Matching uses only type and jid. A request that is on screen has its dialog closed
            // and current cleared, and the listener is told. Otherwise the request is just removed
            // from pending.
            if (request.equals(this.current)) {
                dismissDialog();
                this.current = null;
                if (this.listener != null) {
                    this.listener.onRequestsChanged();
                }
            } else {
                this.pending.remove(request);
            }
        }
    }

    /**
     * The name to show is resolved before locking. The order is the vCard name of the first
     * contact-store match for from, then the key of a ring-manager contact, then a DisplayNames
     * lookup. Only a non-empty result replaces the displayName passed in.
     */
    public final void addGroupInvite(final String from, String displayName, final String room, final String subject) {
        String username = "";
        if (!TextUtils.isEmpty(from)) {
            ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getRingManager().getContactStore().findContacts(from);
            if (contacts == null || contacts.isEmpty()) {
                XmppContact user = ClientCommonApplication.getInstance().getRingManager().findContact(from);
                if (user != null) {
                    username = user.getKey();
                }
            } else {
                username = DisplayNames.formatVCardDisplayName(contacts.get(0));
            }
            if (TextUtils.isEmpty(username)) {
                username = DisplayNames.lookupUserDisplayName(from);
            }
        }
        if (!TextUtils.isEmpty(username)) {
            displayName = username;
        }
        synchronized (this.pending) {
            RequestEntry request = new RequestEntry();
            request.setType(1);
            request.setJid(from);
            request.setDisplayName(displayName);
            request.setRoom(room);
            request.setSubject(subject);
            // Invites count as duplicates only when type, jid and room all match, so one jid can
            // queue invites to different rooms.
            if (!request.equals(this.current) && !this.pending.contains(request)) {
                this.pending.add(request);
            }
            if (this.current != null) {
                return;
            }
            if (this.listener != null) {
                this.listener.onRequestsChanged();
            } else {
                // With no listener registered, a request notification is raised instead;
                // showNextRequest cancels it when it puts a request on screen.
                ClientCommonApplication.getInstance().getNotificationManager().updateRequestNotification();
            }
        }
    }

    /**
     * Returns the newest entry, not the oldest. For example, pending [A, B] gives B and leaves
     * [A], and an empty list gives null.
     */
    private RequestEntry pollRequest() {
        synchronized (this.pending) {
            int size = this.pending.size();
            if (size == 0) {
                return null;
            }
            return this.pending.remove(size - 1);
        }
    }

    /**
     * Each dialog listener here, except invite accept, calls this after acting. If the queue is
     * empty or the activity is finishing, current is cleared and nothing is shown; in the
     * finishing case the polled entry has already left pending.
     */
    public final void showNextRequest(final Activity activity) {
        synchronized (this.pending) {
            final RequestEntry entry = pollRequest();
            if (entry == null || activity.isFinishing()) {
                this.current = null;
                return;
            }
            this.current = entry;
            ClientCommonApplication.getInstance().getNotificationManager().cancelRequestNotification();
            // Dialogs must be built on the UI thread. The runnable captures entry; a buddy
            // request is shown only if it is still current when the runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    switch (entry.getType()) {
                        case 1:
                            final String displayName = entry.getDisplayName();
                            final String jid = entry.getJid();
                            final String room = entry.getRoom();
                            final CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
                            final AcceptInviteListener accept = new AcceptInviteListener(RequestQueue.this, room);
                            final DeclineInviteListener decline = new DeclineInviteListener(RequestQueue.this, room, jid, activity);
                            final CancelInviteListener cancel = new CancelInviteListener(RequestQueue.this, room, jid, activity);
                            // Falls back to the jid when the invite carries no display name.
                            String username = TextUtils.isEmpty(displayName) ? jid : displayName;
                            final XmppContact contact = ClientCommonApplication.getInstance().getRingManager().findRoom(room);
                            final String ownRoomJid = ChatManager.getInstance().getMyRoomChatGroupId();
                            final String message;
                            final String title;
                            // A room that is neither a known room contact nor the user's own room
                            // gets the group chat texts, and any other room gets the my-room
                            // texts. room must be non-null here.
                            if (contact == null && !room.equals(ownRoomJid)) {
                                message = activity.getString(R.string.group_chat_invite_dialog_message, username);
                                title = activity.getString(R.string.group_chat_title);
                            } else {
                                message = activity.getString(R.string.my_room_invite_dialog_message, username);
                                title = activity.getString(R.string.my_room_title);
                            }
                            builder.setMessage(message).setCancelable(true).setTitle(title)
                                    .setPositiveButton(R.string.accept, accept)
                                    .setNegativeButton(R.string.group_chat_decline, decline)
                                    .setOnCancelListener(cancel);
                            builder.create().show();
                            break;
                        case 0:
                            final String displayname = entry.getDisplayName();
                            final String userJid = entry.getJid();
                            final XmppContact user = ClientCommonApplication.getInstance().getRingManager().findContact(userJid);
                            // A buddy already subscribed to needs no prompt, so the entry is
                            // skipped and the next one polled; this nested call posts a new
                            // runnable.
                            if (user != null && user.isSubscribedTo()) {
                                showNextRequest(activity);
                                return;
                            }
                            final CustomDialog.DialogBuilder builder2 = new CustomDialog.DialogBuilder(activity);
                            final AcceptBuddyListener accept2 = new AcceptBuddyListener(RequestQueue.this, userJid, activity);
                            final DeclineBuddyListener decline2 = new DeclineBuddyListener(RequestQueue.this, userJid, activity);
                            final CancelBuddyListener cancel2 = new CancelBuddyListener(RequestQueue.this, userJid, activity);
                            String user2 = TextUtils.isEmpty(displayname) ? userJid : displayname;
                            final String message2 = activity.getString(R.string.buddy_request_dialog_message, user2);
                            synchronized (RequestQueue.this.pending) {
                                // Re-checked under the lock. If cancelBuddyRequest cleared
                                // current, or a later showNextRequest replaced it, before this
                                // runnable ran, the dialog is not shown.
                                if (RequestQueue.this.current != entry) {
                                    return;
                                }
                                // Building and storing the dialog inside the lock means
                                // cancelBuddyRequest cannot slip in between the check and the
                                // assignment.
                                RequestQueue.this.dialog = builder2.setMessage(message2).setCancelable(true)
                                        .setTitle(R.string.presence_request_title)
                                        .setPositiveButton(R.string.accept, accept2)
                                        .setNegativeButton(R.string.decline, decline2)
                                        .setOnCancelListener(cancel2).create();
                                RequestQueue.this.dialog.show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Closes and forgets only the stored buddy-request dialog; it does nothing when none is
     * stored.
     */
    final void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    public final void setListener(final RequestListener listener) {
        synchronized (this.pending) {
            this.listener = listener;
        }
    }

    /**
     * Both counts cover only queued entries, not the request currently on screen.
     */
    public final boolean hasPendingBackgroundEvents() {
        return this.pending.size() > 0;
    }

    public final int getBackgroundEventCount() {
        return this.pending.size();
    }

}
