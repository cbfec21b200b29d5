/*
 * Shows the contacts tab: the roster as expandable groups, or, once a query is typed, as a flat
 * list of matches, with a filter spinner that switches to a directory panel or a local address
 * book panel. Query text arrives through onQueryTextChange and is stored in searchQuery, the one
 * query every panel reads. While the contacts panel is visible the query goes to applySearchQuery;
 * otherwise runSearch starts a LocalSearchTask and, when configured, a directory search whose
 * callbacks fill directoryResults and end in showSearchResults. Roster snapshots are taken under
 * resultsLock, and all view updates go through postToUi runnables. Long-pressing a row opens a
 * CustomDialog list whose action ids are routed by onSelectContactMenuItem or
 * onSelectSearchResultMenuItem.
 */
package com.welmelin.android.common.calllog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapters.ChatListAdapter2;
import com.belrito.android.common.adapters.ContactGroupAdapter;
import com.belrito.android.common.adapters.ContactListAdapter;
import com.belrito.android.common.adapters.FilterSpinnerAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.fragments.AddContactMenuFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.listeners.AddContactHost;
import com.belrito.android.common.listeners.ContactActionHandler;
import com.belrito.android.common.listeners.ContactsPageListener;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.Dismissable;
import com.belrito.android.common.lookup.LocalContactSearch;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.common.view.ContactFilterSpinner;
import com.belrito.android.common.view.DrawerListItem;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.SearchResultListener;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;
import com.welmelin.android.common.display.XsiErrors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * The fragment is its own listener for query text, group row events, the add-contact overflow menu
 * and directory search results. The two result callbacks do their work inside postToUi runnables
 * rather than touching views directly.
 */
public class ContactsFragment extends BaseChatFragment implements View.OnCreateContextMenuListener,
		SearchView.OnQueryTextListener, ContactGroupAdapter.ContactGroupListener, ContactsPageListener,
		SearchResultListener {
	private static final String logTag = Logger2.getTag(ContactsFragment.class);

	/**
	 * Set in onCreate from the host activity; it opens the detail screen for both roster contacts
	 * and directory entries.
	 */
	private ContactActionHandler mainActivity = null;

	/**
	 * 3 means chooser mode, taken from activity.isChooserMode() or setChooserMode; 1 otherwise. In
	 * mode 3 the contact context menu is not shown and the add-contact action bar item is hidden.
	 */
	private int viewMode = 1;

	private ContactGroupAdapter buddyListAdapter = null;

	private ExpandableListView contactExpandableList;
	private ListView contactListView;
	private RelativeLayout contactsLayout; // to toggle contacts panel

	private ContactFilterSpinner contactFilterSpinner;
	private FilterSpinnerAdapter filterAdapter = null;

	private ListView directoryListView;
	private RelativeLayout directoryLayout; // to toggle directory panel
	private ListView localListView;
	private RelativeLayout localLayout;

	/**
	 * Flat list of roster matches for a non-empty query. applySearchQuery creates it on first use,
	 * and onMyRoomHidden sets it back to null so that it is built again.
	 */
	private ContactListAdapter contactAdapter = null; // filtered

	private ChatListAdapter2 directoryAdapter = null;
	private ChatListAdapter2 localAdapter = null;

	/**
	 * Partial results are appended here and a final result list replaces it. runSearch clears it
	 * whenever a new query starts.
	 */
	private ArrayList<Contact> directoryResults = new ArrayList<Contact>();
	/**
	 * Written by LocalSearchTask on its background thread and read by showSearchResults on the UI
	 * thread.
	 */
	private ArrayList<Contact> localResults = new ArrayList<Contact>(); // local contact search results

	/**
	 * Held while refreshBuddyList takes its roster snapshot and while applySearchQuery runs
	 * searchContacts; the runnables posted from inside run later, after the lock is released.
	 */
	private Object resultsLock = new Object();

	private LinearLayout progressBarWidget;
	private TextView progressMessage;
	private TextView noMatchesMessage;
	private TextView minLettersErrorText;
	private TextView contactsEmptyText;
	private TextView directoryEmptyText;

	/**
	 * The query runSearch last started. Calling runSearch again with the same non-empty text only
	 * redraws the lists, and onSearchError reports its empty result against this value.
	 */
	private String lastQuery = "";
	private LinearLayout focusPool;

	/**
	 * 0 selects the contacts panel, 1 the directory panel and 2 the local address book panel; the
	 * filter spinner sets it.
	 */
	int filterMode = 0;

	private RelativeLayout addContactBarTablet; // tablet only
	private RelativeLayout addContactMenuOverflow; // tablet only

	private View searchSeparator;
	private SearchView searchView;
	private ImageButton searchButton;

	/**
	 * False from the start of each runSearch until onSearchResults runs. In directory mode,
	 * showSearchResults shows "no matches" only once this is true, so a search still in flight
	 * does not look empty.
	 */
	private boolean directoryLoaded = false;

	/**
	 * Set by the spinner's online filter; when true, refreshBuddyList passes contacts and every
	 * group through filterContacts before display.
	 */
	private boolean onlineOnly;
	/**
	 * One-shot flag set by reloadData and cleared by the refreshBuddyList runnable after it
	 * expands every group.
	 */
	private boolean expandAllOnRefresh;

	private LocalContactSearch localContactStore = new LocalContactSearch(ClientCommonApplication.getInstance());

	// Must be implemented by the hosting activity.
	public interface OnChatEventListener {
		/**
		 * Called with the roster item chosen in this tab; the host activity must implement it, as
		 * onAttach enforces.
		 */
		public void onContactSelected(SortableItem item);
	}

	private ContactsFragment.OnChatEventListener chatEventListener = null;

	/**
	 * Current search text, shared by all three panels; an empty value means the grouped roster is
	 * shown.
	 */
	private String searchQuery = "";

	/**
	 * Tag used to find the AddContactMenuFragment again when toggling, hiding or removing the
	 * tablet overflow menu.
	 */
	private String overflowFragmentTag = "MENU_OVERFLOW_FRAGMENT_CONTACTTAB";

	/**
	 * Replaced by buildFilterItems, which starts it at 0, before onCreateView applies it to the
	 * spinner.
	 */
	private int selectedFilterIndex = 1; // index of the selected filter in the filter list

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a MainActivity; any other activity fails here with a
		// ClassCastException.
		MainActivity activity = (MainActivity) getActivity();
		mainActivity = activity;

		// Show the tab contents
		if (activity.isChooserMode()) {
			viewMode = 3;
		} else {
			viewMode = 1;
		}

		// Needed so that onCreateOptionsMenu runs and the phone search widget gets wired up.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails at attach time, with a message naming the
			// activity, instead of at the first selection.
			chatEventListener = (ContactsFragment.OnChatEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChatEventListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.contactnogroup, container, false);

		focusPool = (LinearLayout) v.findViewById(R.id.focusPool);

		progressBarWidget = (LinearLayout) v.findViewById(R.id.progressbarwidget);
		// The progress bar starts visible; refreshBuddyList or the directory search paths hide it.
		progressBarWidget.setVisibility(View.VISIBLE);

		progressMessage = (TextView) v.findViewById(R.id.progressmessage);
		progressMessage.setText(R.string.loadingcontacts);
		progressMessage.setVisibility(View.VISIBLE);

		noMatchesMessage = (TextView) v.findViewById(R.id.noMatchesMessage);
		noMatchesMessage.setVisibility(View.GONE);

		minLettersErrorText = (TextView) v.findViewById(R.id.min_letters_error_text_view);
		minLettersErrorText.setVisibility(View.GONE);
		// The value of getRetryCount fills the placeholder of the message; if building the
		// formatted string throws, the unformatted string is used instead.
		String minLettersErrorMessage = "";
		if (!isDetached() && getActivity() != null) {
			String number = "";
			AccountSettings settings = ClientCommonApplication.getInstance().getUserConfig();
			int retryCount = settings.getRetryCount();
			try {
				number = Integer.toString(retryCount);
				minLettersErrorMessage = getString(
						R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search, number);
			} catch (Exception ex) {
				minLettersErrorMessage = getString(
						R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search);
			}
			if (minLettersErrorText != null) {
				minLettersErrorText.setText(minLettersErrorMessage);
			}
		}

		contactsLayout = (RelativeLayout) v.findViewById(R.id.contactsLayout);
		contactListView = v.findViewById(R.id.contactListView);
		contactListView.setOnCreateContextMenuListener(this);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// unfocus previous selections
				hideKeyboard();
				// no action if dialog is showing
				if (isDialogShowing()) {
					return;
				}
				// This list holds the flat search matches, so the row is read from contactAdapter
				// and only SortableItem rows are opened.
				Object object = contactAdapter.getItem(position);
				if (object instanceof SortableItem) {
					SortableItem item = (SortableItem) object;
					if (item != null) {
						openContact(item);
					}
				}
			}
		});
		contactExpandableList = (ExpandableListView) v.findViewById(R.id.contactExpandableListView);
		contactExpandableList.setItemsCanFocus(true);

		// filter list spinner
		filterAdapter = new FilterSpinnerAdapter(getActivity(), buildFilterItems());
		contactFilterSpinner = (ContactFilterSpinner) v.findViewById(R.id.contactFilterSpinner);
		contactFilterSpinner.setAdapter(filterAdapter);
		// The index comes from buildFilterItems, called just above, so the initial panel follows
		// the value read there.
		contactFilterSpinner.setSelection(selectedFilterIndex);
		contactFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				filterAdapter.selectItem(position);
				Object object = filterAdapter.getItem(position);
				if (object instanceof DrawerListItem) {
					DrawerListItem gadget = (DrawerListItem) object;
					minLettersErrorText.setVisibility(View.GONE);
					int sortOrder = gadget.getSortOrder();
					// Sort order 1 shows all contacts and 8 shows online contacts only, both in
					// filterMode 0; 2 selects the directory (filterMode 1) and 4 the local address
					// book (filterMode 2). Any other sort order leaves the panels as they are.
					// Every selection first hides the minimum-letters error.
					switch (sortOrder) {
						case 1:
							filterMode = 0;
							onlineOnly = false;
							showContactsPanel();
							break;
						case 8:
							filterMode = 0;
							onlineOnly = true;
							showContactsPanel();
							break;
						case 2:
							filterMode = 1;
							showDirectoryPanel();
							break;
						case 4:
							filterMode = 2;
							showDirectoryPanel();
							break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		directoryLayout = (RelativeLayout) v.findViewById(R.id.directoryLayout);
		directoryLayout.setVisibility(View.GONE);
		directoryListView = v.findViewById(R.id.directoryListView);
		directoryListView.setOnCreateContextMenuListener(this);
		// One listener serves both the directory and the local lists because both hold Contact
		// rows; it reads the row through parent.getItemAtPosition, so it works for whichever list
		// was tapped.
		AdapterView.OnItemClickListener directoryItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// unfocus previous selections
				hideKeyboard();
				// no action if dialog is showing
				if (isDialogShowing()) {
					return;
				}
				Object object = parent.getItemAtPosition(position);
				if (object instanceof Contact) {
					Contact contact = (Contact) object;
					if (contact != null) {
						openDirectoryEntry(contact);
					}
				}
			}
		};
		directoryListView.setOnItemClickListener(directoryItemClickListener);

		// local contact list layout
		localLayout = (RelativeLayout) v.findViewById(R.id.localLayout);
		localLayout.setVisibility(View.GONE);
		localListView = (ListView) v.findViewById(R.id.localListView);
		localListView.setOnCreateContextMenuListener(this);
		localListView.setOnItemClickListener(directoryItemClickListener);

		View emptyLocalContacts = v.findViewById(R.id.emptyLocalContacts);
		localListView.setEmptyView(emptyLocalContacts);

		// The grouped list and the flat search list share a single empty view, since only one of
		// them is visible at a time.
		View emptyContacts = v.findViewById(R.id.emptyContacts);
		contactExpandableList.setEmptyView(emptyContacts);
		contactListView.setEmptyView(emptyContacts);
		View emptyDirectory = v.findViewById(R.id.emptyDirectory);
		directoryListView.setEmptyView(emptyDirectory);

		contactsEmptyText = (TextView) v.findViewById(R.id.contactsEmptyText);
		// Hidden here; refreshBuddyList shows it when the contacts panel is visible and the roster
		// list it will display is empty.
		contactsEmptyText.setVisibility(View.INVISIBLE);
		directoryEmptyText = (TextView) v.findViewById(R.id.directoryEmptyText);

		return v;
	}

	/*
	 * Contact Group wrapper methods
	 */

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// ContactGroupAdapter reports group toggles through these callbacks, and the fragment
		// applies them to the ExpandableListView.
		contactExpandableList.collapseGroup(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		contactExpandableList.expandGroup(groupPosition);
	}

	/**
	 * Returns true only when a SortableItem child was found and opened. A showing dialog blocks
	 * the click, and false is returned then.
	 */
	@Override
	public boolean onChildClick(int groupPosition, int childPosition) {

		// unfocus previous selections
		hideKeyboard();
		// no action if dialog is showing
		if (isDialogShowing()) {
			return false;
		}

		Object object = buddyListAdapter.getChild(groupPosition, childPosition);
		if (object instanceof SortableItem) {
			SortableItem item = (SortableItem) object;
			if (item != null) {
				openContact(item);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onChildContextMenu(int groupPosition, int childPosition) {
		// Row events can arrive after onMyRoomHidden has cleared the adapter; without this check
		// getChild would be called on null.
		if (buddyListAdapter == null) {
			return;
		}
		Object object = buddyListAdapter.getChild(groupPosition, childPosition);
		if (object != null && (object instanceof SortableItem)) {
			SortableItem item = (SortableItem) object;
			Logger2.info(logTag, "onCreateContextMenu contact=" + item.getType());
			showContactContextMenu(item);
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		// Sends message 1 to the base class's messageHandler with a 100 ms delay, before the rest
		// of the view is wired.
		messageHandler.sendEmptyMessageDelayed(1, 100L);

		// Tablets use the search field and the add-contact bar inside the layout; phones hide that
		// bar and use the action bar widget set up in onCreateOptionsMenu.
		if (ClientCommonApplication.getInstance().isTablet()) {
			searchSeparator = view.findViewById(R.id.search_separator);
			searchView = (SearchView) view.findViewById(R.id.searchView);
			if (searchView != null) {
				searchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
				searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				searchView.setOnQueryTextListener(this);
				searchView.setFocusable(true);
				searchView.setFocusableInTouchMode(true);
				searchView.setOnCloseListener(new SearchView.OnCloseListener() {
					@Override
					public boolean onClose() {
						// Closing the search field brings the add-contact bar back; returning
						// false lets SearchView finish its own close.
						hideSearchBar();
						showAddContactBar();
						return false;
					}
				});
			}
			addContactBarTablet = (RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet);
			// wire up the search 'button' in the add contact bar
			searchButton = (ImageButton) addContactBarTablet.findViewById(R.id.search_button);
			if (searchButton != null) {
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The search button swaps the add-contact bar for the search field and
						// seeds the field with the current query.
						enterSearch();
						hideAddContactBar();
					}
				});
				Drawable drawable = PresenceUtils.getPresenceDrawable(R.drawable.action_search_regular,
						R.color.PrimaryButton);
				searchButton.setImageDrawable(drawable);
			}

			addContactMenuOverflow = (RelativeLayout) view.findViewById(R.id.addContactMenuOverflow);
			addContactMenuOverflow.setVisibility(View.GONE);
			addContactMenuOverflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissOverflowMenu();
				}
			});

			// wire up the add contact 'button'
			ImageButton addContactButton = (ImageButton) view.findViewById(R.id.add_contact_bottom_bar);

			if (addContactButton != null) {
				addContactButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without hasFunctionChat2, the button goes straight to the system contact
						// editor. Otherwise it toggles the AddContactMenuFragment: the first click
						// adds it, and later clicks show or hide the existing one, with the
						// overlay's visibility kept in step.
						if (!ClientCommonApplication.getInstance().hasFunctionChat2()) {
							openNewContact(); // opens Contacts app for new contact
							return;
						} else {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							AddContactMenuFragment f = (AddContactMenuFragment) fm.findFragmentByTag(overflowFragmentTag);

							if (f == null) {
								FragmentTransaction ft = fm.beginTransaction();
								AddContactMenuFragment addContactFragment = new AddContactMenuFragment();

								// Items picked in the overflow menu come back to
								// onAddContactItemSelected.
								addContactFragment.setListener(ContactsFragment.this);

								ft.add(R.id.addContactMenuOverflowContainer, addContactFragment, overflowFragmentTag);
								ft.commit();

								addContactMenuOverflow.setVisibility(View.VISIBLE);
							} else {
								FragmentTransaction ft = fm.beginTransaction();

								if (f.isHidden()) {
									ft.show(f);
									addContactMenuOverflow.setVisibility(View.VISIBLE);
								} else {
									ft.hide(f);
									addContactMenuOverflow.setVisibility(View.GONE);
								}

								ft.commit();
							}
						}
					}
				});
				addContactButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String tooltipText = getString(R.string.add_contact);
						MainActivity.showTooltip(v, tooltipText);
						// Returning true consumes the long press, so no click follows the tooltip.
						return true;
					}
				});
				addContactButton.setImageDrawable(PresenceUtils.getPresenceDrawable(R.drawable.action_add_regular, R.color.PrimaryButton));
			}

		} else {
			// hide add contact bar if in phone mode
			RelativeLayout addContactBar = (RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet);
			addContactBar.setVisibility(View.GONE);
		}

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		// Removes the overflow fragment so that it is not still open when the tab is resumed.
		dismissOverflowMenu();

		hideKeyboard();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On phones the action bar widget is reopened or collapsed to match searchQuery. runSearch
		// then runs on both layouts; when the query is non-empty and unchanged, it only redraws
		// the result lists.
		if (!ClientCommonApplication.getInstance().isTablet()) {
			if (!StringUtils.isEmpty(searchQuery)) {
				enterSearch();
			} else {
				exitSearch();
			}
		}
		runSearch();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onRoomsShown();
	}

	private void openContact(SortableItem item) {
		mainActivity.showContact(item);
	}

	private void openDirectoryEntry(Contact contact) {
		mainActivity.showDirectoryContact(contact);
	}

	@Override
	protected void onContactSelected(SortableItem item) {
		chatEventListener.onContactSelected(item);
	}

	@Override
	public void onMyRoomHidden() {
		// Detaches both roster adapters and the context-menu and search listeners. Because the
		// adapter fields become null, the next refresh builds new adapters, and the grouped list
		// then expands every group again.
		Logger2.logStart(logTag, "onClear()#started");
		super.onMyRoomHidden();
		buddyListAdapter = null;
		contactExpandableList.setAdapter(buddyListAdapter);
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setOnCloseListener(null);
		}
		if (directoryListView != null) {
			directoryListView.setOnCreateContextMenuListener(null);
		}
		if (localListView != null) {
			localListView.setOnCreateContextMenuListener(null);
		}
		contactAdapter = null;
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnCreateContextMenuListener(null);
		Logger2.logEnd(logTag, "onClear()#finished");
	}

	/**
	 * Re-applies the search so the lists are rebuilt, without expanding all groups.
	 */
	public final void refreshContacts() {
		// Passes false, so the groups keep their expanded or collapsed state.
		reloadData(false);
	}

	@Override
	protected void reloadData(boolean expandAll) {
		// The flag is read later by the runnable posted from refreshBuddyList; applySearchQuery
		// only reaches that method when the query is empty.
		expandAllOnRefresh = expandAll;
		applySearchQuery(searchQuery);
	}

	/**
	 * The roster contacts, the favourites group and a new list of the roster groups are read under
	 * resultsLock; the posted runnable filters, hides progress, updates the empty text and feeds
	 * the adapter on the UI thread.
	 */
	private void refreshBuddyList() {
		Logger2.logStart(logTag, "refreshBuddyList()#started");
		// get a copy of the sub data sets artifacts
		synchronized (resultsLock) {
			final ArrayList<ContactGroup> contactsCopy = new ArrayList<ContactGroup>();

			final List<SortableItem> contactList = ClientCommonApplication.getInstance().getRingManager().getContacts();
			final ContactGroup groupTemplate = ClientCommonApplication.getInstance().getRingManager().getRoster()
					.getFavouritesGroup();
			contactsCopy.addAll(ClientCommonApplication.getInstance().getRingManager().getRoster().getGroups());

			postToUi(new Runnable() {
				public void run() {

					List<SortableItem> finalContactList = contactList;
					ContactGroup finalGroupTemplate = groupTemplate;
					List<ContactGroup> finalContactsCopy = contactsCopy;
					// The online filter builds new lists and new ContactGroup objects through
					// filterBuddyGroups, so the roster's own groups are not changed.
					if (onlineOnly == true) {
						// filter contacts
						finalContactList = filterContacts(contactList);
						// get a condensed version of groupTemplate
						finalGroupTemplate = filterBuddyGroups(groupTemplate);
						List<ContactGroup> stash = new ArrayList<ContactGroup>();
						for (ContactGroup obj : contactsCopy) {
							ContactGroup filtered = filterBuddyGroups(obj);
							stash.add(filtered);
						}

						finalContactsCopy = stash;
					}
					// stop any progress spinner, hide any message
					progressBarWidget.setVisibility(View.GONE);
					progressMessage.setVisibility(View.GONE);

					if (contactsLayout.getVisibility() == View.VISIBLE) {
						// For example, if the online filter removes every contact, the list size
						// is 0, the keyboard is closed and contactsEmptyText appears.
						if (finalContactList.size() == 0) {
							hideKeyboard();
							contactsEmptyText.setVisibility(View.VISIBLE);
						} else {
							contactsEmptyText.setVisibility(View.INVISIBLE);
						}
						noMatchesMessage.setVisibility(View.GONE);
					}
					// The first build expands every group. Later refreshes update the existing
					// adapter only when hasFunctionChat2 is set; otherwise it keeps the data it
					// was created with.
					if (buddyListAdapter == null) {
						buddyListAdapter = new ContactGroupAdapter(getActivity(), finalContactList, finalGroupTemplate,
								finalContactsCopy, ContactsFragment.this);
						contactExpandableList.setAdapter(buddyListAdapter);

						for (int i = 0; i < buddyListAdapter.getGroupCount(); i++) {
							contactExpandableList.expandGroup(i);
						}
					} else if (ClientCommonApplication.getInstance().hasFunctionChat2()) {
						buddyListAdapter.setData(finalContactList, finalGroupTemplate, finalContactsCopy);
					}
					// Consumed once, so only the refresh that reloadData(true) asked for
					// re-expands all groups.
					if (expandAllOnRefresh) {
						expandAllOnRefresh = false;
						for (int i = 0; i < buddyListAdapter.getGroupCount(); i++) {
							contactExpandableList.expandGroup(i);
						}
					}
				}
			});

		}
		Logger2.logEnd(logTag, "refreshBuddyList()#finished");
	}

	public void setChooserMode(boolean chooserMode) {
		// Before onCreateView has run, focusPool is null and the call does nothing, so viewMode
		// keeps the value chosen in onCreate.
		if (focusPool == null) {
			return;
		}
		if (chooserMode) {
			viewMode = 3;
			return;
		}
		viewMode = 1;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger2.logStart(logTag, "onCreateContextMenu()#started");
		// handle context menu for contacts
		if (v == contactExpandableList && menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo
				&& buddyListAdapter != null) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

			long packedPos = info.packedPosition;
			int type = ExpandableListView.getPackedPositionType(packedPos);

			if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				return; // contact group
			}
			int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
			int childPos = ExpandableListView.getPackedPositionChild(packedPos);
			Object object = buddyListAdapter.getChild(groupPos, childPos);
			if (object != null && (object instanceof SortableItem)) {
				SortableItem item = (SortableItem) object;
				Logger2.info(logTag, "onCreateContextMenu contact=" + item.getType());
				showContactContextMenu(item);
			}
		} else if (v == contactListView && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Object object = contactAdapter.getItem(info.position);
			if (object != null && object instanceof SortableItem) {
				SortableItem item = (SortableItem) object;
				Logger2.info(logTag, "onCreateContextMenu contact=" + item.getType());
				showContactContextMenu(item);
			}
		} else if (v == directoryListView && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Rows in the directory list are Contact objects, so the cast matches the adapter
			// given to it in showSearchResults.
			Contact contact = (Contact) directoryListView.getItemAtPosition(info.position);
			Logger2.info(logTag, "onCreateContextMenu directoryListView");
			if (contact != null) {
				onCreateSearchContextMenu(contact);
			}
		}
		Logger2.logEnd(logTag, "onCreateContextMenu()#finished");
	}

	/**
	 * Builds the directory-entry dialog: voice call (1000) when audio is enabled, video call
	 * (1012) when video is enabled, and view profile (1013) in every case. actionIds runs parallel
	 * to the rows; for example, with audio off and video on, row 0 maps to 1012 and row 1 to 1013.
	 */
	private void onCreateSearchContextMenu(final Contact contact) {
		Logger2.logStart(logTag, "onCreateSearchContextMenu()#started");

		// Feedback constant 0 is HapticFeedbackConstants.LONG_PRESS.
		getView().performHapticFeedback(0);

		ArrayList<ActionItem> items = new ArrayList<ActionItem>();
		final ArrayList<Integer> actionIds = new ArrayList<Integer>();
		if (ClientCommonApplication.getInstance().getCallController().isAudioEnabled()) {
			items.add(new ActionItem(getString(R.string.contextmenu_voicecall), 1000));
			actionIds.add(1000);
		}
		if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
			items.add(new ActionItem(getString(R.string.contextmenu_videocall), 1012));
			actionIds.add(1012);
		}
		items.add(new ActionItem(getString(R.string.view_profile), 1013));
		actionIds.add(1013);

		ItemListAdapter adapter = new ItemListAdapter(getActivity(), items);

		ListView list = new ListView(getActivity());
		list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.ContentBackground));
		list.setAdapter(adapter);
		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
		builder.setTitle((CharSequence) DisplayNames.getContactDisplayName(contact)).setCustomView(list)
				.setCancelable(true).setCanceledOnTouchOutside();
		// dialog is the base class's field; the click handler closes it through dismissDialog
		// before running the chosen action.
		dialog = builder.create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int actionId = actionIds.get(position);
				dismissDialog();
				onSelectSearchResultMenuItem(actionId, contact);
			}
		});

		dialog.show();
		Logger2.logEnd(logTag, "onCreateSearchContextMenu()#finished");
	}

	private void showContactContextMenu(final SortableItem contact) {
		Logger2.logStart(logTag, "onCreateContactContextMenu()#started   contact=" + String.valueOf(contact));

		// No menu appears while a contact is being chosen.
		if (viewMode == 3) {
			return; // chooser active
		}

		getView().performHapticFeedback(0);

		ArrayList<ActionItem> items = new ArrayList<ActionItem>();
		// A roster contact gets call actions only when it has a non-empty default display value.
		// Any other item needs a type with a non-empty user part. Voice also needs the license
		// check, and video needs the call controller.
		boolean isContact = (contact instanceof com.belrito.xmpp.android.extended.Contact);
		if (isContact) {
			com.belrito.xmpp.android.extended.Contact myRoomContact = (com.belrito.xmpp.android.extended.Contact) contact;
			if (!TextUtils.isEmpty(myRoomContact.getDefaultDisplayValue())) {
				if (LicenseManager.getInstance().isVoiceCallEnabled()) {
					ActionItem item = new ActionItem(getString(R.string.contextmenu_voicecall), 1000);
					items.add(item);
				}
				if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
					ActionItem item = new ActionItem(getString(R.string.contextmenu_videocall), 1012);
					items.add(item);
				}
			}
		} else {
			String type = contact.getType();
			boolean showCallTypeControls = (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(UiUtils.getUserPart(type)));

			if (showCallTypeControls) {
				if (LicenseManager.getInstance().isVoiceCallEnabled()) {
					ActionItem item = new ActionItem(getString(R.string.contextmenu_voicecall), 1000);
					items.add(item);
				}
				if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
					ActionItem item = new ActionItem(getString(R.string.contextmenu_videocall), 1012, (byte) 0x0);
					items.add(item);
				}
			}
		}

		// With chat licensed, an XmppContact gets chat, join room when it has a room id, view
		// profile, and subscribe or unsubscribe depending on isUnsubscribed. A roster contact gets
		// chat only when it has at least one JID; its room id comes from the XmppContact found by
		// the first JID. It always gets view profile and the favourites toggle, and subscribe
		// whenever no XmppContact was found or it is unsubscribed.
		if (LicenseManager.getInstance().isChatEnabled()) {
			if (contact instanceof XmppContact) {
				ActionItem item = new ActionItem(getString(R.string.contextmenu_chat), 1002);
				items.add(item);

				XmppContact xmppContact = (XmppContact) contact;
				// Join room
				String roomId = xmppContact.getMyRoomId();
				if(!TextUtils.isEmpty(roomId)){
					item = new ActionItem(getString(R.string.join_room), 1021);
					items.add(item);
				}

				item = new ActionItem(getString(R.string.view_profile), 1013);
				items.add(item);

				// show subscribe/unsubscribe option only when it's needed
				if (xmppContact.isUnsubscribed()) {
					item = new ActionItem(getString(R.string.contextmenu_subscribe), 1014);
					items.add(item);
				} else {
					item = new ActionItem(getString(R.string.contextmenu_unsubscribe), 1015);
					items.add(item);
				}
			} else if (isContact) {
                com.belrito.xmpp.android.extended.Contact contactInfo = (com.belrito.xmpp.android.extended.Contact)contact;

                List<String> jidsList = contactInfo.getJids();
                XmppContact xmppContact = null;

                String jid = null;
                if(jidsList.size() > 0) {
                    jid = jidsList.get(0);
                    xmppContact = ClientCommonApplication.getInstance().getRingManager().getContact(jid);
                    ActionItem item = new ActionItem(getString(R.string.contextmenu_chat), 1002);
                    items.add(item);
                }

                String roomId = null;
                if(xmppContact != null){
                    roomId = xmppContact.getMyRoomId();
                }

                // Join room
                if(!TextUtils.isEmpty(roomId)){
                    ActionItem item = new ActionItem(getString(R.string.join_room), 1021);
                    items.add(item);
                }

                ActionItem item = new ActionItem(getString(R.string.view_profile), 1013);
                items.add(item);

                if(contactInfo.isFavourite() == true) {
                    item = new ActionItem(getString(R.string.remove_from_favorites), 1019);
                } else {
                    item = new ActionItem(getString(R.string.add_to_favorites), 1018);
                }
                items.add(item);

                // show subscribe/unsubscribe option only when it's needed
                if(jidsList.size() > 0){
                    if (xmppContact == null || xmppContact.isUnsubscribed()) {
                        item = new ActionItem(getString(R.string.contextmenu_subscribe), 1014);
                        items.add(item);
                    } else {
                        item = new ActionItem(getString(R.string.contextmenu_unsubscribe), 1015);
                        items.add(item);
                    }
                }
			}
		}

		// Remove (1005) is appended for every item, so the dialog never opens empty.
		ActionItem item = new ActionItem(getString(R.string.remove), 1005);
		items.add(item);

		final ItemListAdapter adapter = new ItemListAdapter(getActivity(), items);

		ListView list = new ListView(getActivity());
		list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.ContentBackground));
		list.setAdapter(adapter);
		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
		builder.setTitle((CharSequence) DisplayNames.getDisplayName(contact)).setCustomView(list)
				.setCancelable(true).setCanceledOnTouchOutside();
		dialog = builder.create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The action id is read from the adapter entry for the tapped row.
				int actionId = adapter.getEntry(position).getId();
				dismissDialog();

				onSelectContactMenuItem(actionId, contact);
			}
		});

		dialog.show();
		Logger2.logEnd(logTag, "onCreateContactContextMenu()#finished");
	}

	private void onSelectContactMenuItem(int actionId, SortableItem contact) {
		Logger2.logStart(logTag, "onSelectContactMenuItem()#started   contact=" + String.valueOf(contact));
		// Calls, chat and remove go to the base class's onContactCommand2 with the item as it is;
		// view profile opens the contact screen.
		switch (actionId) {
			case 1000:
			case 1002:
			case 1005:
			case 1012:
				onContactCommand2(contact, actionId);
				break;
			case 1013:
				openContact(contact);
				break;
			case 1014:
			case 1015:
			case 1021:
			case 1022:
			case 1023:
				// act on the XMPP contact behind a roster contact
				if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
					com.belrito.xmpp.android.extended.Contact contactInfo = (com.belrito.xmpp.android.extended.Contact) contact;
					XmppContact xmppContact = null;
					List<String> jidsList = contactInfo.getJids();
					if (jidsList.size() > 0) {
						xmppContact = ClientCommonApplication.getInstance().getRingManager().getContact(jidsList.get(0));
						if (xmppContact == null) {
							xmppContact = ClientCommonApplication.getInstance().getRingManager().createContactFromPresence(contactInfo);
						}
					}
					if (xmppContact != null) {
						onContactCommand2(xmppContact, actionId);
					}
				} else {
					onContactCommand2(contact, actionId);
				}
				break;
			case 1018:
			case 1019:
				// The favourites toggle needs a connection. The flag is flipped, the contact is
				// removed from or added to the favourites group, the group is saved through the
				// SIP manager, and listeners are notified. Offline, a toast is shown; when
				// connected but the item is not a roster contact, nothing happens.
				if (ClientCommonApplication.getInstance().isConnected() && contact instanceof com.belrito.xmpp.android.extended.Contact) {
					com.belrito.xmpp.android.extended.Contact contactInfo = (com.belrito.xmpp.android.extended.Contact) contact;
					ExtendedPresenceManager roster = ClientCommonApplication.getInstance().getRingManager().getRoster();
					ContactGroup favourites = roster.getFavouritesGroup();
					boolean favourite = contactInfo.isFavourite();
					contactInfo.setFavourite(!favourite);
					if (favourite) {
						favourites.removeMember(contactInfo);
					} else {
						favourites.addMember(contactInfo);
					}
					ClientCommonApplication.getInstance().getSipManager().saveFavorites(favourites, roster);
					ClientCommonApplication.getInstance().getRingManager().notifyContactsChanged();
				} else if (!ClientCommonApplication.getInstance().isConnected()) {
					Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
		Logger2.logEnd(logTag, "onSelectContactMenuItem()#finished   contact=" + String.valueOf(contact));
	}

	/**
	 * Calls go to the entry's primary number, and view profile opens the directory detail. The
	 * method returns true for every id, known or not.
	 */
	public boolean onSelectSearchResultMenuItem(int itemId, Contact contact) {
		Logger2.logStart(logTag, "onSelectSearchResultMenuItem()#started");
		CallHelper callHelper = new CallHelper(getActivity());
		switch (itemId) {
			case 1000:
				callHelper.makeVoiceCall(contact.getPrimaryNumber());
				break;
			case 1012:
				callHelper.makeVideoCall(contact.getPrimaryNumber());
				break;
			case 1013:
				openDirectoryEntry(contact);
				break;
			default:
				break;
		}
		return true;
	}

	public void showContactsPanel() {
		// The panel is switched only when it is not already visible; the query is still applied
		// each time so the list matches searchQuery.
		if (contactsLayout.getVisibility() != View.VISIBLE) { // guard against
																// screen
																// flicker
			noMatchesMessage.setVisibility(View.GONE);
			contactsLayout.setVisibility(View.VISIBLE);
			localLayout.setVisibility(View.GONE);
			directoryLayout.setVisibility(View.GONE);

		}
		// filter contacts by current search criteria (if any)
		applySearchQuery(searchQuery);
	}

	/**
	 * The contacts panel is always hidden, and filterMode picks the directory or the local panel.
	 * The progress text changes to "searching" before runSearch possibly shows it.
	 */
	public void showDirectoryPanel() {
		contactsLayout.setVisibility(View.GONE);
		if (filterMode == 1) {
			if (directoryLayout.getVisibility() != View.VISIBLE) { // guard
																	// against
																	// screen
																	// flicker
				localLayout.setVisibility(View.GONE);
				directoryLayout.setVisibility(View.VISIBLE);
			}
		} else if (filterMode == 2) {
			if (localLayout.getVisibility() != View.VISIBLE) { // guard against screen flicker
				directoryLayout.setVisibility(View.GONE);
				localLayout.setVisibility(View.VISIBLE);
			}
		}
		progressMessage.setText(R.string.searchingcontacts);
		noMatchesMessage.setVisibility(View.GONE);

		if (directoryResults == null) {
			directoryResults = new ArrayList<Contact>();
		}

		runSearch();
	}

	private void exitSearch() {
		if (ClientCommonApplication.getInstance().isTablet()) {
			hideSearchBar();
			showAddContactBar();
		}
		if (searchView != null) {
			// Setting an empty query fires onQueryTextChange, which clears searchQuery and brings
			// back the grouped roster.
			searchView.setQuery("", true);

			searchView.setIconified(true); // set whether search box shows only as icon
			searchView.clearFocus();
		}
		hideKeyboard();
	}

	private void enterSearch() {
		if (ClientCommonApplication.getInstance().isTablet()) {
			showSearchBar();
			hideAddContactBar();
		}
		if (searchView != null) {
			// Setting the query here also fires onQueryTextChange with the current searchQuery, so
			// the lists are rebuilt for it.
			searchView.setQuery(searchQuery, true); // seed the search bar with current search query

			searchView.setIconified(false); // set whether search box shows only as icon
			searchView.clearFocus();
		}

		// Only tablets focus the field and raise the keyboard; on phones the widget opens with the
		// keyboard closed.
		if (ClientCommonApplication.getInstance().isTablet()) {
			if (searchView != null) {
				searchView.requestFocus();
				CommonUtils.showSoftKeyboard(getActivity(), searchView);
			}
		} else {
			hideKeyboard();
		}
	}

	private boolean isActivityAlive() {
		return (getActivity() != null && !getActivity().isFinishing());
	}

	// required for the action bar search widget to operate correctly
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the menu already contains the search item, the contacts menu has been inflated
		// before, and inflating it again would add duplicate items.
		if (menu.findItem(R.id.action_search) != null) {
			super.onCreateOptionsMenu(menu, inflater);
			return;
		}
		inflater.inflate(R.menu.contacts_menu, menu);

		if (isActivityAlive()) {
			MenuItem action_search = menu.findItem(R.id.action_search);

			// Tablets remove the action bar search and add-contact items because the layout
			// already has its own search field and add-contact bar.
			if (ClientCommonApplication.getInstance().isTablet()) {
				if (action_search != null) {
					menu.removeItem(action_search.getItemId());
				}
				MenuItem addContactButton = menu.findItem(R.id.addcontact);
				if (addContactButton != null) {
					menu.removeItem(addContactButton.getItemId());
				}
			} else{
				// search widget
				if (action_search != null) {
					searchView = (SearchView) MenuItemCompat.getActionView(action_search);
					if(searchView != null) {
						searchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
						searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						searchView.setOnQueryTextListener(this);
						searchView.setFocusable(true);
						searchView.setFocusableInTouchMode(true);

						// The search icon is tinted with the primary icon color through SRC_ATOP,
						// so only its opaque pixels take the color.
						PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), PresenceUtils.getPrimaryIconColor()), PorterDuff.Mode.SRC_ATOP);
						ImageView view = (ImageView) searchView.findViewById(R.id.search_button);
						if (view != null) {
							view.getDrawable().setColorFilter(colorFilter);
						}
					}
				}
				// tint the add contact icon
				MenuItem addContactButton = menu.findItem(R.id.addcontact);
				addContactButton.setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_add_regular, PresenceUtils.getPrimaryIconColor()));

				// Set visibility
				if (viewMode == 3) {
					addContactButton.setVisible(false);
				} else {
					addContactButton.setVisible(true);
				}
				// Without hasFunctionChat2 the submenu drops the IM, conference and local entries;
				// the group entry is removed in every case.
				if (!ClientCommonApplication.getInstance().hasFunctionChat2()) {
					addContactButton.getSubMenu().removeItem(R.id.addimcontact);
					addContactButton.getSubMenu().removeItem(R.id.addconferencecontact);
					addContactButton.getSubMenu().removeItem(R.id.addlocalcontact);
				}
				addContactButton.getSubMenu().removeItem(R.id.addgroup);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Any open overflow menu is closed each time the menu is prepared.
		dismissOverflowMenu();
		// phone mode: keep the action bar search widget in sync with the current query
		if (!ClientCommonApplication.getInstance().isTablet() && (searchView != null)) {
			// Phone mode: a collapsed widget with a pending query is reopened, and an expanded
			// widget with no query is collapsed through exitSearch.
			if (!TextUtils.isEmpty(searchQuery) && searchView.isIconified()) {
				enterSearch();
			} else if (searchView.isIconified() == false && TextUtils.isEmpty(searchQuery)) {
				exitSearch();
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With hasFunctionChat2, addcontact is not handled here; it falls through to super so its
		// submenu can open. addgroup also falls through after opening the group screen.
		if (item.getItemId() == R.id.addcontact) {

			if (!ClientCommonApplication.getInstance().hasFunctionChat2()) {
				openNewContact(); // opens Contacts app for new contact
				return true;
			}
		} else if (item.getItemId() == R.id.addimcontact) {
			openImContact(); // opens IM dialog for new contact
			return true;
		} else if (item.getItemId() == R.id.addconferencecontact) {
			openConferenceAdd(); // opens conference add dialog
			return true;
		} else if (item.getItemId() == R.id.addlocalcontact) {
			openNewContact(); // opens Contacts app for new contact
			return true;
		} else if (item.getItemId() == R.id.addgroup) {
			openAddGroup();
		}

		return super.onOptionsItemSelected(item);
	}

	private void openAddGroup(){
		FragmentActivity activity = getActivity();
		if(activity instanceof ChatActionListener){
			ChatActionListener dismissable = (ChatActionListener) activity;
			dismissable.openContactGroupScreen();
		}
	}

	private void openNewContact() {
		// Opens the system editor for a new contact with an empty phone number of type mobile; if
		// no app can handle the intent, a "not supported" toast is shown.
		Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

		addIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
		// mobile is the default number type
		addIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		try {
			startActivity(addIntent);
		} catch (ActivityNotFoundException ex) {
			ToastHelper.showToast(getContext(), getString(R.string.feature_not_supported));
		}
	}

	private void openConferenceAdd() {
		FragmentActivity activity = getActivity();
		// Does nothing when the host activity does not implement AddContactHost.
		if (activity instanceof AddContactHost) {
			AddContactHost contactActionHandler = (AddContactHost) activity;
			contactActionHandler.showAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
		}
	}

	private void openImContact() {
		FragmentActivity activity = getActivity();
		if (activity instanceof AddContactHost) {
			AddContactHost contactActionHandler = (AddContactHost) activity;
			contactActionHandler.showAddContact(ContactAddFragment.ACTION_ADD_IM);
		}
	}

	// -------------------------------------------------------------------------------------------
	// implements SearchResultListener
	// -------------------------------------------------------------------------------------------

	private void showSearchResults(String query) {
		ArrayList<Contact> results;
		if (filterMode == 1) {
			results = directoryResults;
			DisplayNames.sortXsiUsers(results);
		} else if (filterMode == 2) {
			results = localResults;
		} else {
			return;
		}
		if (results == null) {
			results = new ArrayList<Contact>();
		}
		// update list
		FragmentActivity activity = getActivity();
		if (!isDetached() && activity != null) {
			if (filterMode == 2) {
				if (localAdapter == null) {
					localAdapter = new ChatListAdapter2(activity, results, query);
					localListView.setAdapter(localAdapter);
				} else {
					localAdapter.setItems(results, query);
					localAdapter.notifyDataSetChanged();
				}
			} else {
				// searchAllDirectories hides the directory list while it runs, so the list is
				// shown again once results are drawn.
				if (directoryListView.getVisibility() == View.GONE) {
					directoryListView.setVisibility(View.VISIBLE);
				}
				if (directoryAdapter == null) {
					directoryAdapter = new ChatListAdapter2(activity, results, query);
					directoryListView.setAdapter(directoryAdapter);
				} else {
					directoryAdapter.setItems(results, query);
					directoryAdapter.notifyDataSetChanged();
				}
			}
			// show "no matches"
			boolean resultsEmpty = (results == null || results.isEmpty());
			boolean queryEmpty = TextUtils.isEmpty(query);
			if (resultsEmpty && !queryEmpty
					&& (filterMode == 2 || directoryLoaded)) {
				noMatchesMessage.setVisibility(View.VISIBLE);
			} else {
				noMatchesMessage.setVisibility(View.GONE);
			}

			updateMinLettersError(query);
		}
	}

	@Override
	public void onPartialSearchResults(final ArrayList<Contact> results, final String query) {
		postToUi(new Runnable() {
			public void run() {
				if (getContext() == null) {
					return;
				}
				// Results for any other query are dropped, compared without case. For example,
				// partial results for "an" that arrive after the user typed "ann" are not added.
				if (query.equalsIgnoreCase(searchQuery)) {
					// add to directory results artifact
					if (results != null) {
						directoryResults.addAll(results);
					}
					// update list
					showSearchResults(query);
				}
			}
		});
	}

	@Override
	public void onSearchResults(final ArrayList<Contact> result, final String query) {
		postToUi(new Runnable() {
			public void run() {
				// The loaded flag is set and the progress bar hidden even when the result belongs
				// to an earlier query or the fragment has no context.
				directoryLoaded = true;

				// hide the progress bar
				progressBarWidget.setVisibility(View.GONE);
				Context context = getContext();
				if (context == null) {
					return;
				}
				if (query.equalsIgnoreCase(searchQuery)) {
					// store directory results artifact
					if (result != null) {
						// A null result counts as a failed search: a toast is shown, the earlier
						// directoryResults stay, and the announcement reports no results.
						directoryResults = result;
					} else {
						Toast.makeText(context, R.string.search_failed, Toast.LENGTH_SHORT).show();
					}
					// post accessibility message regarding search results
					if ((result == null) || result.size() == 0) {
						AccessibilityAnnouncer.announce(context, new View(context),
								getString(R.string.accessibility_search_no_results));
					} else {
						AccessibilityAnnouncer.announce(context, new View(context),
								getString(R.string.accessibility_search_results, Integer.toString(result.size())));
					}
					// update list based on result artifact
					showSearchResults(query);
				}
			}
		});
	}

	/**
	 * Shows the error, then reports an empty final result for lastQuery so that the progress bar
	 * is hidden and directoryLoaded is set. Nothing happens when the fragment is detached.
	 */
	@Override
	public void onSearchError(final XsiException e) {
		FragmentActivity activity = getActivity();
		if (activity != null && !isDetached()) {
			XsiErrors.showXsiError(activity, e);
			onSearchResults(new ArrayList<Contact>(), lastQuery);
		}
	}

	// -------------------------------------------------------------------------------------------
	// end SearchResultListener
	// -------------------------------------------------------------------------------------------

	private void runSearch() {
		final String query = searchQuery;
		// An empty query is never treated as a repeat, so it always starts a fresh search; a
		// repeated non-empty query only redraws the lists.
		if (lastQuery.equals(query) && !TextUtils.isEmpty(query)) {
			showSearchResults(query); // simulate directory update; just refresh empty lists
			return;
		}
		lastQuery = query;
		// clear directory results for fresh results
		directoryResults.clear();
		directoryLoaded = false;
		// The local search runs for every new query, whatever the panel, so switching to the local
		// panel finds results ready.
		new LocalSearchTask().execute(query);

		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (!app.hasUcConfiguration()) {
			return;
		}

		AccountSettings settings = app.getUserConfig();
		boolean callbackEnabled = settings.isCallbackEnabled();
		boolean ipDialing = settings.isIpDialing();
		int numberLen = settings.getRetryCount();
		int mtuSize = settings.getMtuSize();
		List<DirectoryType> accountScopes = settings.getAccountScopes();
		// With callback and IP dialing both on, every query, even an empty one, searches all
		// directories, with the list hidden and progress shown. With callback only, a query
		// searches when it is "*" or at least getRetryCount characters long; for example, with a
		// value of 3, "ab" draws the lists at once and "abc" calls searchDirectory with
		// getMtuSize. Progress is shown only when the directory panel is on screen.
		if (callbackEnabled && ipDialing) {
			directoryListView.setVisibility(View.GONE);
			progressBarWidget.setVisibility(View.VISIBLE);
			progressMessage.setVisibility(View.VISIBLE);
			noMatchesMessage.setVisibility(View.GONE);
			app.getXsiManager().searchAllDirectories(query, this, accountScopes);
		} else {
			if (callbackEnabled && (query.equals("*") || query.length() >= numberLen)) {
				if (directoryLayout.isShown()) {
					progressBarWidget.setVisibility(View.VISIBLE);
					progressMessage.setVisibility(View.VISIBLE);
					noMatchesMessage.setVisibility(View.GONE);
				}
				app.getXsiManager().searchDirectory(query, this, mtuSize, accountScopes);
			} else {
				// immediately refresh screen (for empty list message)
				progressBarWidget.setVisibility(View.GONE);
				progressMessage.setVisibility(View.GONE);
				showSearchResults(query);
			}
		}
	}

	/**
	 * doInBackground runs off the UI thread; without contacts permission localResults keeps its
	 * earlier contents. onPostExecute draws results for the query it searched, without comparing
	 * it to the current searchQuery.
	 */
	private class LocalSearchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Logger2.debug(logTag, "LocalSearchTask::doInBackground");
			String query = params[0];
			if (PermissionChecks.hasContactsPermissions()) {
				localResults = localContactStore.search(query);
			}
			return query;
		}

		@Override
		protected void onPostExecute(String result) {
			Logger2.debug(logTag, "LocalSearchTask::onPostExecute");
			showSearchResults(result);
		}
	}

	private void applySearchQuery(final String query) {
		// An empty query shows the grouped roster and refreshes it; otherwise the roster is
		// searched under resultsLock and the flat list is filled in a posted runnable.
		if (TextUtils.isEmpty(query)) {
			// show buddy adapter, remove search adapter
			hideContactList();
			showContactGroups();
			refreshBuddyList();
		} else {
			// remove buddy adapter, show search item list
			hideContactGroups();
			showContactList();

			synchronized (resultsLock) {
				final List<SortableItem> matches = ClientCommonApplication.getInstance().getRingManager().searchContacts(query);

				postToUi(new Runnable() {
					public void run() {
						// The "no matches" message is changed only while the contacts panel is
						// visible, so it cannot override the state of the directory panels.
						if (contactsLayout.getVisibility() == View.VISIBLE) {
							if (matches.size() == 0) {
								noMatchesMessage.setVisibility(View.VISIBLE);
							} else {
								noMatchesMessage.setVisibility(View.GONE);
							}
						}
						// no progress indicator for contact search
						contactsEmptyText.setVisibility(View.INVISIBLE);

						if (contactAdapter == null) {
							contactAdapter = new ContactListAdapter(getActivity(), matches, query);
							contactListView.setAdapter(contactAdapter);
						} else {
							contactAdapter.setContacts(matches, query);
						}
					}
				});
			}

		}
	}

	/**
	 * Works on a copy, so the caller's list is not changed. A roster contact is removed when
	 * isHidden() is false, and an XmppContact when isUnknown() is true; items of any other type
	 * are kept.
	 */
	private static List<SortableItem> filterContacts(List<SortableItem> contacts) {
		List<SortableItem> filtered = new ArrayList<>();
		filtered.addAll(contacts);

		for (Iterator<SortableItem> iterator = filtered.iterator(); iterator.hasNext();) {
			SortableItem item = iterator.next();

			if (item instanceof com.belrito.xmpp.android.extended.Contact) {
				com.belrito.xmpp.android.extended.Contact check = (com.belrito.xmpp.android.extended.Contact) item;
				if (check.isHidden() == false) {
					iterator.remove();
				}
			} else if (item instanceof XmppContact) {
				XmppContact check = (XmppContact) item;
				if (check.isUnknown() == true) {
					iterator.remove();
				}
			}
		}
		return filtered;
	}

	/**
	 * Builds a new group with the same name, id and sequence and the filtered members, leaving the
	 * input group unchanged.
	 */
	private static ContactGroup filterBuddyGroups(ContactGroup contacts) {
		List<SortableItem> groupMemebers = new ArrayList<>();
		groupMemebers.addAll(contacts.getMembers());
		groupMemebers = filterContacts(groupMemebers);

		ContactGroup filteredGroup = new ContactGroup();
		filteredGroup.setName(contacts.getName());
		filteredGroup.setId(contacts.getId());
		filteredGroup.setSequence(contacts.getSequence());
		filteredGroup.setMembers(groupMemebers);
		return filteredGroup;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Returning false leaves SearchView's own handling in place; the query itself is applied
		// here on every change.
		searchQuery = query;
		if (contactsLayout.getVisibility() == View.VISIBLE) {
			applySearchQuery(query);
		} else {
			runSearch();
		}
		updateMinLettersError(query);
		return false;
	}

	/**
	 * The error appears only in directory mode with callback on and IP dialing off, for a
	 * non-empty query other than "*" that is shorter than getRetryCount, which are the cases where
	 * runSearch skips the remote search. For example, with a value of 3, "ab" shows it and "abc"
	 * hides it.
	 */
	private void updateMinLettersError(String query) {
		AccountSettings settings = ClientCommonApplication.getInstance().getUserConfig();
		boolean callbackEnabled = settings.isCallbackEnabled();
		int numberLen = settings.getRetryCount();
		if (callbackEnabled && filterMode == 1
				&& (!TextUtils.isEmpty(query) && !"*".equals(query))
				&& query.length() < numberLen
				&& !settings.isIpDialing()) {
			minLettersErrorText.setVisibility(View.VISIBLE);
		} else {
			minLettersErrorText.setVisibility(View.GONE);
		}
	}

	// returns true if it is ok to exit out of the tab
	public boolean closeSearchIfOpen() {
		// Returns false after closing an open search, so the first back press closes the search
		// and a later one may leave the tab.
		boolean sv = (searchView != null);
		if (sv) {
			boolean searchViewOpen = !searchView.isIconified();
			if (searchViewOpen) {
				exitSearch();
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onMyRoomShown() {
		boolean sv = (searchView != null);
		// The keyboard is closed when the tablet search field is visible or the search widget is
		// expanded.
		boolean tablet = ClientCommonApplication.getInstance().isTablet() && sv && searchView.getVisibility() == View.VISIBLE;
		boolean searchViewOpen = sv && !searchView.isIconified();
		if (tablet || searchViewOpen) {
			hideKeyboard(); // close keyboard if search is open, or if the tablet search bar is visible
		}
		super.onMyRoomShown();
	}

	/**
	 * Removes the overflow fragment rather than hiding it, so the next add-contact click builds a
	 * new one.
	 */
	public void dismissOverflowMenu() {
		if (isActivityAlive()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(overflowFragmentTag);

			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(f).commit();
			}

			if (addContactMenuOverflow != null) {
				addContactMenuOverflow.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAddContactItemSelected(int actionId) {
		// 0 adds an IM contact, 1 a conference, 2 opens the system contact editor and 3 the group
		// screen. Afterwards the overflow fragment is hidden but kept, together with its overlay.
		switch (actionId) {
			case 0: {
				openImContact();
				break;
			}
			case 1: {
				openConferenceAdd();
				break;
			}
			case 2: {
				openNewContact();
				break;
			}
			case 3: {
				openAddGroup();
				break;
			}
		}
		if (isActivityAlive()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(overflowFragmentTag);

			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (!f.isHidden()) {
					ft.hide(f).commit();
				}
			}

			addContactMenuOverflow.setVisibility(View.GONE);
		}
	}

	private List<DrawerListItem> buildFilterItems() {
		List<DrawerListItem> items = new ArrayList<DrawerListItem>();

		// The all (1) and online (8) filters are offered only with hasFunctionChat2. The local
		// entry is always added, and the directory entry (2) only when callback is enabled.
		if (ClientCommonApplication.getInstance().hasFunctionChat2()) {

			// all / online contacts filters
			if (!isDetached() && getActivity() != null) {
				DrawerListItem group = new DrawerListItem(getString(R.string.uc_one_contacts), getString(R.string.all),
						R.drawable.contacts_filter_all, 1);
				items.add(group);
				group = new DrawerListItem(null, getString(R.string.online), R.drawable.contacts_filter_online,
						8);
				items.add(group);
			}
		}
		// group
		DrawerListItem group = new DrawerListItem(getString(R.string.contact_directories),
				getString(R.string.local_address_book), getString(R.string.local));
		items.add(group);
		if (ClientCommonApplication.getInstance().getUserConfig().isCallbackEnabled()) {
			group = new DrawerListItem(null, getString(R.string.directory), R.drawable.contacts_filter_directory,
					2);
			items.add(group);
		}

		selectedFilterIndex = 0;
		int sortOrder = -1;
		// get current tab - Hidden Pref list is a human readable form not matching internal sort orders
		String name = ClientCommonApplication.getInstance().getUserConfig().getRingtone();
		if ("All".equalsIgnoreCase(name)) {
			sortOrder = 1;
		} else if ("Online".equalsIgnoreCase(name)) {
			sortOrder = 8;
		} else if ("Local".equalsIgnoreCase(name)) {
			sortOrder = 4;
		} else if ("Directory".equalsIgnoreCase(name)) {
			sortOrder = 2;
		}

		// Without hasFunctionChat2, all, online and unrecognised names fall back to the directory.
		// If no item carries the chosen sort order, the index stays 0; for example, without
		// hasFunctionChat2 and with callback disabled, "All" becomes 2, no item matches, and the
		// first item is selected.
		if (ClientCommonApplication.getInstance().hasFunctionChat2()) {
			if (sortOrder == -1) {
				sortOrder = 1;
			}
		} else {
			if (sortOrder == -1 || sortOrder == 1 || sortOrder == 8) {
				sortOrder = 2;
			}
		}

		for (DrawerListItem item : items) {
			if (item.getSortOrder() == sortOrder) {
				selectedFilterIndex = items.indexOf(item);
				break;
			}
		}

		return items;
	}

	public void selectDirectoryEntry(Contact directoryEntry) {
		// Marks the directory entry in the directory list, if that list has been built.
		if (directoryAdapter != null) {
			directoryAdapter.setSelected(directoryEntry);
		}
	}

	public void selectContact(SortableItem contact) {
		// The adapter is chosen by searchQuery: the grouped adapter when it is empty, the flat
		// match list otherwise.
		if(TextUtils.isEmpty(searchQuery)){
			if (buddyListAdapter != null) {
				buddyListAdapter.selectContact(contact);
			}
		}else{
			if(contactAdapter != null){
				contactAdapter.setSelected(contact);
			}
		}
	}

	public void refreshAdapters() {
		// Selection is cleared only in lists that are currently visible.
		if (contactExpandableList != null && contactExpandableList.getVisibility() == View.VISIBLE) {
			if (buddyListAdapter != null) {
				buddyListAdapter.clearSelection();
			}
		}
		if (directoryListView != null && directoryListView.getVisibility() == View.VISIBLE) {
			if (directoryAdapter != null) {
				directoryAdapter.clearSelection();
			}
		}
		if (contactListView != null && contactListView.getVisibility() == View.VISIBLE) {
			if (contactAdapter != null) {
				contactAdapter.clearSelected();
			}
		}
	}

	private void showContactGroups() {
		// The show and hide helpers change visibility only from the opposite state and skip views
		// that do not exist yet.
		if (contactExpandableList != null && contactExpandableList.getVisibility() == View.GONE) {
			contactExpandableList.setVisibility(View.VISIBLE);
		}
	}

	private void hideContactGroups() {
		if (contactExpandableList != null && contactExpandableList.getVisibility() == View.VISIBLE) {
			contactExpandableList.setVisibility(View.GONE);
		}
	}

	private void showContactList() {
		if (contactListView != null && contactListView.getVisibility() == View.GONE) {
			contactListView.setVisibility(View.VISIBLE);
		}
	}

	private void hideContactList() {
		if (contactListView != null && contactListView.getVisibility() == View.VISIBLE) {
			contactListView.setVisibility(View.GONE);
		}
	}

	private void hideSearchBar() {
		if (searchSeparator != null) {
			searchSeparator.setVisibility(View.GONE);
		}
		if (searchView.getVisibility() == View.VISIBLE) {
			searchView.setVisibility(View.GONE);
		}
	}

	private void showSearchBar() {
		if (searchSeparator != null) {
			searchSeparator.setVisibility(View.VISIBLE);
		}
		if (searchView.getVisibility() == View.GONE) {
			searchView.setVisibility(View.VISIBLE);
		}
	}

	private void hideAddContactBar() {
		if (addContactBarTablet.getVisibility() == View.VISIBLE) {
			addContactBarTablet.setVisibility(View.GONE);
		}
	}

	private void showAddContactBar() {
		if (addContactBarTablet.getVisibility() == View.GONE) {
			addContactBarTablet.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected View getFocusView() {
		// The base class gets focusPool as the view that takes focus.
		return focusPool;
	}

	/**
	 * The tab has no field to focus; its options menu is rebuilt.
	 */
	@Override
	public void refreshFocus() {
		invalidateMenu();
	}

	public void invalidateMenu() {
		// Asks the activity to rebuild its options menu, so onCreateOptionsMenu and
		// onPrepareOptionsMenu run again.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting does nothing extra, because searching already happens on each text change.
		return false;
	}
}
