/*
 * Shows a searchable list of contacts for starting a one-to-one chat and reports the picked
 * contact's jid to a ContactSelectionListener. onViewCreated collects the ring manager's contacts,
 * turning each roster Contact into the XmppContact of its first usable jid, then populateContacts
 * wraps each one in a RoomMember and sorts the result. Each change to the search text cancels any
 * running ContactSearchTask and starts a new one, whose result replaces filteredContacts and the
 * adapter's data. Item clicks index into filteredContacts, so that list must match what the
 * adapter shows. Clicks are ignored until setListener has been called.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.contacts.BuddyListAdapter;
import com.belrito.android.contacts.RoomMember;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DisplayNames;

public final class NewChatFragment extends FocusFragment {
    /**
     * contacts holds every candidate in DisplayNames.sortParticipants order; filteredContacts
     * starts as that same list and is replaced by each search result.
     */
    private ArrayList<RoomMember> contacts;
    private ArrayList<RoomMember> filteredContacts;
    private BuddyListAdapter adapter;
    private Context context;
    private ContactSelectionListener listener;
    private Toolbar toolbar;
    /**
     * Package-private so BackButtonListener can reach the search field.
     */
    EditText searchBuddies;

    /**
     * Rebuilds both lists from scratch. filteredContacts refers to the same list as contacts until
     * the first search finishes, so the sort below also orders what clicks index into.
     */
    private void populateContacts(List<SortableItem> items) {
        this.contacts = new ArrayList<>();
        this.filteredContacts = this.contacts;

        for (SortableItem item : items) {
            XmppContact xmppContact = (XmppContact) item;
            String uri = xmppContact.getUri();
            ArrayList<Contact> rosterContacts = ClientCommonApplication.getInstance().getRingManager().getRoster()
                    .getContactsByUri(xmppContact.getUri());
            String department;
            String displayName;
            String firstName;
            String lastName;
            // With a roster entry, the first match supplies the department, the name parts and a
            // formatted display name.
            if (rosterContacts != null && !rosterContacts.isEmpty()) {
                Contact contact = rosterContacts.get(0);
                department = contact.getDepartment();
                displayName = DisplayNames.formatVCardDisplayName(contact);
                firstName = contact.getFirstName();
                lastName = contact.getLastName();
            } else {
                // without a roster entry the contact key serves as the name
                department = xmppContact.getKey();
                // For example, a key k gives department k, display name k and empty first and last
                // names.
                displayName = department;
                firstName = "";
                lastName = "";
            }
            this.contacts.add(new RoomMember(uri, xmppContact, department, displayName, firstName, lastName));
        }

        DisplayNames.sortParticipants(this.contacts);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for the no-contacts toast, which is shown just before
        // the activity finishes.
        this.context = this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_single_chat_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        this.toolbar.setVisibility(View.VISIBLE);
        // refreshFocus runs after toolbar is assigned, so it can also prepare the toolbar's menu.
        this.refreshFocus();
        this.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        this.toolbar.setTitle(R.string.start_new_chat);
        View.OnClickListener onBackButtonClickListener = new BackButtonListener(this);
        this.toolbar.setNavigationOnClickListener(onBackButtonClickListener);
        List<SortableItem> chatElements = new ArrayList<>();

        // Iterates over a read-only view of the ring manager's contacts. A roster Contact yields
        // at most one XmppContact; any other item is added unchanged.
        for (SortableItem contactElement : Collections.unmodifiableList(ClientCommonApplication.getInstance().getRingManager().getContacts())) {
            if (contactElement instanceof Contact) {
                // a roster contact is listed through the first of its jids that resolves
                Contact contact = (Contact) contactElement;
                ArrayList<String> xmppJids = contact.getJids();
                if (!xmppJids.isEmpty()) {
                    for (String xmppJid : xmppJids) {
                        XmppContact xmppContact = ClientCommonApplication.getInstance().getRingManager().getContact(xmppJid);
                        // When no contact exists for the jid, one is built from the roster
                        // contact's presence; a null result moves on to the next jid.
                        if (xmppContact == null) {
                            ClientCommonApplication.getInstance().getRingManager();
                            xmppContact = XmppContactManager.createContactFromPresence(contact);
                        }

                        if (xmppContact != null) {
                            chatElements.add(xmppContact);
                            break;
                        }
                    }
                }
                // A Contact with no jids, or with none that resolves, is left out of the list.
                continue;
            }
            chatElements.add(contactElement);
        }

        // With nothing to show, the activity is asked to finish, but setup still continues below
        // with an empty list.
        if (chatElements.size() == 0) {
            Toast.makeText(this.context, R.string.group_chat_no_contacts_found, 0).show();
            this.getActivity().finish();
        }

        this.populateContacts(chatElements);
        TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
            }

            @Override
            public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each text change cancels the previous search, and a cancelled AsyncTask does not
                // run onPostExecute, so an older result cannot overwrite a newer one.
                if (NewChatFragment.this.searchTask != null) {
                    NewChatFragment.this.searchTask.cancel(true);
                }

                if (NewChatFragment.this.contacts != null) {
                    NewChatFragment.this.searchTask = NewChatFragment.this.new ContactSearchTask(NewChatFragment.this.contacts);
                    ContactSearchTask task = NewChatFragment.this.searchTask;
                    // The query is trimmed: "  ann " searches for "ann", and a query of only
                    // spaces shows the whole list.
                    String[] query = new String[]{NewChatFragment.this.searchBuddies.getText().toString().trim()};
                    task.execute(query);
                }

            }
        };
        this.searchBuddies = (EditText) view.findViewById(R.id.search_buddies);
        EditText searchField = this.searchBuddies;
        // Without a search field no watcher is attached, and the list stays unfiltered.
        if (searchField != null) {
            searchField.addTextChangedListener(searchWatcher);
        }

        // The adapter starts on the full contacts list.
        this.adapter = new BuddyListAdapter(this.getActivity(), this.contacts, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(this.adapter);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (NewChatFragment.this.listener != null) {
                    ContactSelectionListener selectionListener = NewChatFragment.this.listener;
                    // position indexes filteredContacts, which must hold the rows the adapter
                    // shows for the click to pick the right member.
                    RoomMember member = (RoomMember) NewChatFragment.this.filteredContacts.get(position);
                    selectionListener.onContactSelected(member.getJid());
                }

            }
        };
        listView.setOnItemClickListener(itemClickListener);
        this.showKeyboardDelayed(this.searchBuddies);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.toolbar != null) {
            FragmentActivity activity = this.getActivity();
            View currentView = this.getView();
            CharSequence toolBarTitle = this.toolbar.getTitle();
            // On each resume the toolbar title is announced for accessibility.
            AccessibilityAnnouncer.announce(activity, currentView, toolBarTitle);
        }

    }

    @Override
    public final void refreshFocus() {
        // The activity's options menu is invalidated only while the fragment is attached. The
        // toolbar's own menu is prepared directly, a step skipped while toolbar is still null
        // before onViewCreated.
        if (this.getActivity() != null && !this.isDetached()) {
            this.getActivity().supportInvalidateOptionsMenu();
        }

        Toolbar currentToolbar = this.toolbar;

        if (currentToolbar != null) {
            android.view.Menu currentMenu = currentToolbar.getMenu();
            this.onPrepareOptionsMenu(currentMenu);
        }

    }

    public final void setListener(ContactSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected final View getFocusView() {
        // Returns no view; the search field gets focus through showKeyboardDelayed in
        // onViewCreated instead.
        return null;
    }

    /**
     * Holds the latest search so the next text change can cancel it.
     */
    private ContactSearchTask searchTask;

    /**
     * Filters the list it was given when created, working off the UI thread.
     */
    private final class ContactSearchTask extends AsyncTask<String, Void, ArrayList<RoomMember>> {
        private ArrayList<RoomMember> contacts;

        @Override
        protected final ArrayList<RoomMember> doInBackground(String... params) {
            ArrayList<RoomMember> filteredContacts = null;
            // An empty query returns the given list itself, so filteredContacts again refers to
            // contacts. A non-empty query returns the result of XmppContactManager.filterContacts
            // over a read-only view of that list.
            if (!TextUtils.isEmpty(params[0])) {
                ClientCommonApplication.getInstance().getRingManager();
                filteredContacts = XmppContactManager.filterContacts(params[0], Collections.unmodifiableList(this.contacts));
                return filteredContacts;
            } else
                return this.contacts;
        }

        public ContactSearchTask(ArrayList<RoomMember> contacts) {
            super();
            this.contacts = contacts;
        }

        @Override
        protected final void onPostExecute(ArrayList<RoomMember> filteredContacts) {
            // The result is stored before the adapter update, so item clicks and the shown rows
            // use the same list; the current search text goes to the adapter with it.
            NewChatFragment.this.filteredContacts = filteredContacts;
            NewChatFragment.this.adapter.setBuddies(filteredContacts, NewChatFragment.this.searchBuddies.getText().toString());
        }
    }
}
