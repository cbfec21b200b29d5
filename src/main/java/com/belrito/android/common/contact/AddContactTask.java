/*
 * Adds or updates a contact in the local roster on a background thread while a progress dialog is
 * shown, then reports the outcome by toast and listener. The constructors build or accept a
 * Contact request; doInBackground runs addContact, which enriches that request from the directory
 * service and from any existing roster contact before storing it, and onPostExecute reads the same
 * request to name the contact in its message. The task reports false only when no SIP profile is
 * active. The listener is read in onPostExecute, so it must be set with setListener before the
 * task finishes.
 */
package com.belrito.android.common.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.view.listener.ContactAddListener;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactIdentity;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class AddContactTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Created only when the activity is still alive at start, so dismissProgress has to cope with
     * it being null.
     */
    protected ProgressDialog progressDialog;
    private static final String LOG_TAG = "a";
    private Activity activity;
    private Contact request;

    /**
     * Optional; called only after a successful add, under the conditions in onPostExecute.
     */
    private ContactAddListener listener;

    public AddContactTask(Activity activity, String sipAddress, String displayName) {
        // A record id of -1 marks a contact with no existing local record; addContact uses it both
        // to allow a directory lookup and to skip filling from the internal store.
        this(activity, sipAddress, displayName, null, null, null, null, null, -1, false);
    }

    public AddContactTask(Activity activity, String sipAddress, String displayName, String mobile,
                          String confNumber, String confTitle, String confPin, String note, int recordId, boolean isConference) {
        this.activity = activity;
        // fill contact object
        final Contact request = new Contact();
        if (!TextUtils.isEmpty(displayName)) {
            // The display name becomes the contact key, which onPostExecute prefers when naming
            // the contact; the note goes into the web field.
            request.setKey(displayName);
        }
        if (!TextUtils.isEmpty(note)) {
            request.setWeb(note);
        }
        if (isConference) {
            request.setType("conference");
        }
        if (!TextUtils.isEmpty(mobile)) {
            request.addHomeNumber(mobile);
        }
        if (!TextUtils.isEmpty(confNumber)) {
            request.addConferenceNumber(confNumber, confTitle, confPin);
        }
        if (!TextUtils.isEmpty(sipAddress)) {
            request.addJid(sipAddress);
        }
        // Set even when it is -1, so addContact can tell a new contact from a stored one.
        request.setRecordId(recordId);
        this.request = request;
    }

    public AddContactTask(Activity activity, Contact request) {
        this.activity = activity;
        this.request = request;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // No dialog is shown for a missing or finishing activity, since the dialog needs that
        // activity's window.
        if (activity != null && !activity.isFinishing()) {
            String msg = activity.getString(R.string.processing);
            progressDialog = ProgressDialog.show(activity, "", msg, true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        return addContact();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (activity != null) {
            dismissProgress();
            // for canceled request don't display status
            if (!isCancelled()) {
                // return status (if not successful finish anyway)
                Boolean isSuccess = result;
                // The name in the message falls back in order: the key as is, then the first JID,
                // first conference number or first home phone, each formatted by DisplayNames; it
                // stays empty when the contact has none.
                String callerName = "";
                String name = request.getKey();
                if (!TextUtils.isEmpty(name)) {
                    callerName = name;
                } else if (!request.getJids().isEmpty()) {
                    name = request.getJids().get(0);
                    callerName = DisplayNames.formatDisplayName(name);
                } else if (!request.getConferenceNumbers().isEmpty()) {
                    name = request.getConferenceNumbers().get(0).getJid();
                    callerName = DisplayNames.formatDisplayName(name);
                } else if (!request.getHomePhones().isEmpty()) {
                    name = request.getHomePhones().get(0).getJid();
                    callerName = DisplayNames.formatDisplayName(name);
                }
                // Toasts appear only when the record id, as left by addContact, is 0; any other id
                // just notifies the listener on success.
                if (request.getRecordId() == 0) {
                    if (!isSuccess) {
                        String formatAdded = "";
                        try {
                            // If formatting the message with the name throws, the same string
                            // resource without arguments is used.
                            formatAdded = activity.getString(R.string.contact_addfalse, callerName);
                        } catch (Exception e) {
                            formatAdded = activity.getString(R.string.contact_addfalse);
                        }
                        Toast.makeText(activity,
                                formatAdded, Toast.LENGTH_SHORT).show();
                    } else {
                        // The success toast and listener call happen only when the application has
                        // hasFunctionChat2; otherwise a success for record id 0 gives no feedback.
                        if (ClientCommonApplication.getInstance().hasFunctionChat2()) {
                            String msgDiagAdd = "";
                            try {
                                msgDiagAdd = activity.getString(R.string.contact_addtrue, callerName);
                            } catch (Exception e) {
                                msgDiagAdd = activity.getString(R.string.contact_addtrue);
                            }
                            Toast.makeText(activity,
                                    msgDiagAdd,
                                    Toast.LENGTH_SHORT).show();
                            Logger2.info(LOG_TAG, callerName);
                            if (listener != null) {
                                listener.onContactAdded();
                            }
                        }
                    }

                } else {
                    if (isSuccess && listener != null) {
                        listener.onContactAdded();
                    }
                }

            }
        }
    }

    /**
     * Adds the new contact to the contact list
     */
    private Boolean addContact() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Without an active SIP profile nothing is stored and the task reports failure.
        if (app.isSipProfileActive()) {
            final XmppContactManager xmppMgr = app.getRingManager();
            final ExtendedPresenceManager ecm = xmppMgr.getRoster();
            final XmppManager manager = app.getSipManager();

            // An empty roster gets a presence refresh before the lookups below.
            if (ecm.getAllContacts().isEmpty()) {
                xmppMgr.refreshPresence();
            }
            final XsiClient xsiManager = app.getXsiManager();
            final int recordId = request.getRecordId();
            if (!request.getJids().isEmpty()) {
                String sipAddress = request.getJids().get(0);
                // The directory lookup runs only when directory search is on and either server
                // search is on or the contact is new; for example record id 7 with server search
                // off skips it, while -1 does not.
                if (app.getUserConfig().isDirectorySearchEnabled() && (app.getUserConfig().isServerSearchEnabled() || recordId == -1)) {
                    // try to fill main Contact from xsi
                    try {
                        final ArrayList<com.belrito.android.xsilibrary.contact.Contact> contacts = xsiManager.queryContacts(sipAddress);
                        DisplayNames.fillVCard(request, contacts);
                    } catch (XsiException e) {
                        // just return xmpp value if failed on xsi search
                    }
                }
                // add other fields from existing contact
                final ArrayList<Contact> contacts = ecm.findContacts(sipAddress);

                // The first roster contact with this JID overwrites record id, type, default
                // number, favourite and hidden flags, and its other numbers are appended to the
                // request's.
                if (contacts != null && contacts.size() > 0) {
                    final Contact internal = contacts.get(0);
                    // copy recid etc from internal contact
                    request.setRecordId(internal.getRecordId());
                    for (ContactIdentity i : internal.getOtherNumbers()) {
                        request.addOtherNumber(i);
                    }

                    request.setType(internal.getType2());
                    request.setDefaultNumber(internal.getDefaultNumber());
                    request.setFavourite(internal.isFavourite());
                    request.setHidden(internal.isHidden());
                }
            } else if (recordId != -1) {
                // fill from internal store
                request.setRecordId(recordId);
                // Without a JID but with a record id, the stored contact for that id supplies the
                // remaining fields; its result is used directly, so the id must refer to an
                // existing contact.
                final Contact internal = ecm.findContact(recordId);
                // fill other number
                for (ContactIdentity i : internal.getOtherNumbers()) {
                    request.addOtherNumber(i);
                }
                // fill address
                request.setAddress(internal.getAddress());
                // type
                request.setType(internal.getType2());
                // fill email
                request.setEmail(internal.getEmail());
                request.setDefaultNumber(internal.getDefaultNumber());
                request.setFavourite(internal.isFavourite());
                request.setHidden(internal.isHidden());
            }
            // A contact with neither a JID nor a record id is stored exactly as built.
            ecm.storeContact(request);
            if (request.hasTemporaryId()) {
                // a contact the user adds is a stored one: it gets its own id
                ecm.reassignContactId(request.getId());
            }
            // The roster is sorted after the store, then the contact is handed to the SIP manager
            // and presence and contact listeners are notified.
            DisplayNames.sortVCards(ecm);
            manager.addContact(request, ecm);

            xmppMgr.notifyPresenceUpdated(request);
            xmppMgr.notifyContactsChanged();
            return true;
        } else {
            return false;
        }
    }

    public final void dismissProgress() {
        // Does nothing when no dialog was shown or it is no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    public final void setListener(ContactAddListener listener) {
        this.listener = listener;
    }
}
