/*
 * Lets the user name a contact group, pick its members from the roster and save it from the done
 * action. onViewCreated turns every roster contact into a sorted RoomMember list and shows it
 * through a BuddyListAdapter. A TokenTextView shows picked members as tokens, and its current
 * token starts a background SearchBuddyTask that narrows the list. selectedContacts, each member's
 * flag and the tokens are kept in step by list taps, token removal and the recovery of initial
 * ids. On done, the name is checked against the roster and the picked members are mapped back to
 * roster contacts by id; the group is then added and saved if it is new or has changed.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.view.TokenTextView;
import com.belrito.android.contacts.BuddyListAdapter;
import com.belrito.android.contacts.RoomMember;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class ContactGroupFragment extends FocusFragment implements TokenTextView.TokenListener {
	public static final String TAG = "j";

	/**
	 * Every roster contact as a RoomMember, built once in onViewCreated; each search filters this
	 * list.
	 */
	private ArrayList<RoomMember> contacts;

	/**
	 * What the list currently shows. It starts as the same object as contacts and is replaced by
	 * each search result, so a list tap's position is an index into it.
	 */
	private ArrayList<RoomMember> filteredContacts;

	/**
	 * The newest search; each keystroke cancels it before starting another.
	 */
	private SearchBuddyTask searchTask;

	private BuddyListAdapter adapter;

	TokenTextView searchView;

	/**
	 * Members picked so far, in pick order; these become the group's members on done. contains and
	 * remove use RoomMember equality.
	 */
	private ArrayList<RoomMember> selectedContacts = new ArrayList<>();

	private Toolbar toolbar;

	private EditText groupNameEdit;

	/**
	 * -101 marks a group that does not exist yet, so done always adds it as new; any other value
	 * is an existing group's id, whose name is preloaded.
	 */
	private int groupId = -101;

	private Context appContext;

	/**
	 * Contact ids to preselect when editing; null leaves nothing picked at start.
	 */
	private ArrayList<Integer> initialSelectedIds;

	public ContactGroupFragment() {
	}

	/**
	 * Used when editing a group: groupId selects it, and selectedIds are matched against
	 * RoomMember contact ids in onViewCreated.
	 */
	public ContactGroupFragment(int groupId, ArrayList<Integer> selectedIds) {
		this.groupId =  groupId;
		this.initialSelectedIds = selectedIds;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for hiding the soft keyboard when done is handled.
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_group_fragment, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.inflateMenu(R.menu.choose_participants_menu);
		// Runs after the menu is inflated so that onPrepareOptionsMenu can tint the done icon.
		refreshFocus();
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Toolbar menu taps go through the same handler as options items, so done also
				// works from the toolbar.
				return onOptionsItemSelected(item);
			}
		});
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setTitle(R.string.managegroup);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
				focusAndHideKeyboard(searchView);
			}
		});

		groupNameEdit = (EditText)view.findViewById(R.id.groupName);
		// Only an existing group's name is preloaded; an id the roster cannot find leaves the
		// field empty.
		if(groupId != -101) {
			ExtendedPresenceManager preClient = ClientCommonApplication.getInstance().getRingManager().getRoster();
			com.belrito.xmpp.android.extended.ContactGroup group = preClient.getGroupById(groupId);
			if(group != null) {
				groupNameEdit.setText(group.getName());
			}
		}

		final FragmentActivity activity = getActivity();

		List<SortableItem> buddies;
		// Copied into a new list, so the loop below works on a snapshot of the roster's contacts.
		buddies = new ArrayList<SortableItem>(ClientCommonApplication.getInstance().getRingManager().getRoster().getContacts());

		contacts = new ArrayList<>();
		// Aliased, not copied: until the first search, filteredContacts is contacts itself.
		filteredContacts = contacts;
		for (SortableItem item : buddies) {
			// Each roster item is cast to Contact; an entry of any other type throws
			// ClassCastException here.
			Contact buddyItem = ((Contact) item);
			String title = DisplayNames.formatVCardDisplayName(buddyItem);
			String sourceJid = null;
			XmppContact contact = null;
			// A contact with no JIDs gets its user id as text for the source JID (user id 42 gives
			// "42") and no XmppContact; otherwise its first JID is used and looked up.
			if (buddyItem.getJids().isEmpty()) {
				sourceJid = "" + buddyItem.getBwUserId();
			} else {
				sourceJid = buddyItem.getJids().get(0);
				contact = ClientCommonApplication.getInstance().getRingManager().getContact(sourceJid);
			}
			RoomMember roomContact = new RoomMember(sourceJid, contact, buddyItem.getLabel(), title,
					buddyItem.getFirstName(), buddyItem.getLastName(), buddyItem.getId());
			contacts.add(roomContact);
		}
		DisplayNames.sortParticipants(contacts);

		searchView = (TokenTextView) view.findViewById(R.id.searchView);
		searchView.setListener(this);

		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// cancel(true) keeps the older task's onPostExecute from running, so a slow, stale
				// search cannot overwrite a newer result.
				if (searchTask != null) {
					searchTask.cancel(true);
				}

				if (contacts != null) {
					searchTask = new SearchBuddyTask(contacts);
					// Only the token being typed is searched, not the whole field with its chosen
					// participants.
					searchTask.execute(searchView.getCurrentToken());
				}
			}
		});
		showKeyboardDelayed(searchView);

		// Shows tokens again for members already picked when the view is rebuilt for the same
		// fragment instance.
		for (RoomMember participant : selectedContacts) {
			if (participant.isFlagged()) {
				searchView.addParticipant(participant);
			}
		}

		//recover selected contact
		if(initialSelectedIds != null) {
			// Matches on getContactId(), which holds the contact id passed to RoomMember. userId
			// unboxes, so the comparison is by value.
			for (Integer userId : initialSelectedIds) {
				// Every member whose id matches is flagged, added to selectedContacts and shown as
				// a token.
				for (RoomMember contact : contacts) {
					if (contact.getContactId() == userId) {
						contact.setFlagged(true);
						selectedContacts.add(contact);
						searchView.addParticipant(contact);
					}
				}
			}
		}

		adapter = new BuddyListAdapter(activity, contacts, true);
		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 得到点击的联系人和其状态
				final RoomMember contact = filteredContacts.get(position);
				BuddyListAdapter.toggleChecked(view);

				// A tap toggles the member: if already picked it is removed and unflagged,
				// otherwise it is added and flagged, and the token view follows either change.
				if (selectedContacts.contains(contact)) {
					selectedContacts.remove(contact);
					contact.setFlagged(false);
					searchView.removeParticipant(contact);
				} else {
					selectedContacts.add(contact);
					contact.setFlagged(true);
					searchView.addParticipant(contact);
				}
			}
		});
	}

	@Override public void onResume() {
		super.onResume();
		if (toolbar != null) {
			// Reads the toolbar title aloud for accessibility each time the screen resumes.
			AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
		}
	}

	@Override
	public void refreshFocus() {
		// invalidate options menu
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			// The toolbar menu is not the activity's options menu, so it has to be prepared
			// directly here.
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem doneMenu = menu.findItem(R.id.done);
		if (doneMenu != null) {
			// Tints the done icon with the primary icon colour.
			Drawable icon = PresenceUtils.getPresenceDrawable(R.drawable.action_done_regular, PresenceUtils.getPrimaryIconColor());
			doneMenu.setIcon(icon);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int i = item.getItemId();
		if (i == R.id.done) {
			String groupName = groupNameEdit.getText().toString();
			FragmentActivity activity = getActivity();
			// Returns without saving when the activity is gone or finishing.
			if (activity == null || activity.isFinishing()) {
				return false;
			} else {
				// Saving is refused with a toast unless the roster's isCompact() is true.
				if(!ClientCommonApplication.getInstance().getRingManager().getRoster().isCompact()){
					ToastHelper.showToast(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
					return false;
				}
				if(TextUtils.isEmpty(groupName)) {
					Toast.makeText(activity, getString(R.string.please_input_group_name), Toast.LENGTH_SHORT).show();
					return false;
				}
                ContactGroup hasGroup = ClientCommonApplication.getInstance().getRingManager().getRoster().getGroupByName(groupName);
                // A clash counts only when the name belongs to a different group. For example,
                // editing group 7 while keeping its name finds group 7 itself, so groupExists is
                // false; a new group at -101 clashes with any found group whose id differs.
                boolean groupExists = hasGroup != null && (groupId != hasGroup.getId());
				if(groupExists) {
					Toast.makeText(activity, getString(R.string.group_exists), Toast.LENGTH_SHORT).show();
					return false;
				}
				XmppContactManager rc = ClientCommonApplication.getInstance().getRingManager();
				ExtendedPresenceManager preClient = rc.getRoster();
				//检查联系人是否全载入
				if(preClient.getContacts().isEmpty()) {
					rc.refreshPresence();
				}
				ArrayList<SortableItem> groupMems = new ArrayList<>();
				// Maps members back to roster items by contact id, in the order they were picked.
				for (RoomMember contact : selectedContacts){
					groupMems.add(preClient.getContactById(contact.getContactId()));
				}
				CommonUtils.hideSoftKeyboard(appContext, searchView);
				ContactGroup group = new ContactGroup();
				group.setId(groupId);
				group.setName(groupName);
				group.setMembers(groupMems);
				// A new group is always added and saved. An existing group is added and saved only
				// if it is not equal to the stored group, so an unchanged edit writes nothing.
				if(groupId ==  -101){
					preClient.addGroup(group);
					ClientCommonApplication.getInstance().getSipManager().saveGroup(group, preClient);
				} else { //需判断分组是否存在
					if(!group.equals(preClient.getGroupById(groupId))) {
						preClient.addGroup(group);
						ClientCommonApplication.getInstance().getSipManager().saveGroup(group, preClient);
					}
				}
			}

			// Reached only after the checks above pass; each earlier return leaves the screen open
			// so the user can correct the input.
			if (activity != null && !activity.isFinishing()) {
				activity.onBackPressed();
			}

			return true;
		}
		// Menu items other than done are not handled here.
		return false;
	}

	@Override
	public void onTokenRemoved(Object item) {
		// Called by TokenTextView when a token is deleted. It unpicks the member and refreshes the
		// list so that its check clears.
		RoomMember participant = (RoomMember) item;
		if (selectedContacts.contains(participant)) {
			selectedContacts.remove(participant);
			participant.setFlagged(false);
			searchView.removeParticipant(participant);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected View getFocusView() {
		return null;
	}

	/**
	 * Filters its source list off the main thread and hands the result to the adapter.
	 */
	private final class SearchBuddyTask extends AsyncTask<String, Void, ArrayList<RoomMember>> {
		private ArrayList<RoomMember> searchSource;

		@Override
		protected ArrayList<RoomMember> doInBackground(String... strings) {
			Logger2.logError(TAG, "SearchBuddieTask::doInBackground");
			ArrayList<RoomMember> result = searchSource;
			// An empty token returns the full source list itself, which restores the unfiltered
			// view.
			if (!TextUtils.isEmpty(strings[0])) {
				// Passed as an unmodifiable view, so filterContacts cannot change contacts.
				result = ClientCommonApplication.getInstance().getRingManager().filterContacts(strings[0], Collections.unmodifiableList(searchSource));
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<RoomMember> result) {
			Logger2.logError(TAG, "SearchBuddieTask::onPostExecute");
			// Runs on the main thread, so filteredContacts and the adapter change together before
			// a tap can read them.
			filteredContacts = result;
			adapter.setBuddies(result, searchView.getCurrentToken());
		}

		public SearchBuddyTask(ArrayList<RoomMember> contacts) {
			searchSource = contacts;
		}
	}
}
