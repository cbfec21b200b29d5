package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.base.SortableItem;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.a.c.s;

public final class ExtendedPresenceManager implements s {
	public static int MODE_DEFAULT = 0;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;

	// Last-Modified Timestamp
	private String timestamp;
	/**
	 * Never below 3; see setLimit.
	 */
	private int limit;

	private int mode = MODE_DEFAULT;

	// Next temporary (negative) identifier
	private int tempIdCounter = -10;

	// All items (contacts)
	private ArrayList<SortableItem> items = new ArrayList<SortableItem>();

	// Contacts by id
	private HashMap<Integer, Contact> contactsById = new HashMap<Integer, Contact>();
	private HashMap<String, ArrayList<Contact>> contactsByJid = new HashMap<String, ArrayList<Contact>>();
	// Optimized search by phone number, see findContactByNumber()
	// Key is only the last 4 chars of the number
	private HashMap<String, ArrayList<Contact>> contactsByNumberSuffix = new HashMap<String, ArrayList<Contact>>();
	/**
	 * Filled by indexByJids and emptied by removeContact. setItems does not clear it.
	 */
	private ArrayList<Contact> contactsWithoutJids = new ArrayList<Contact>(); 

	// Contact groups
	private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
	private HashMap<Integer, ContactGroup> groupsById = new HashMap<Integer, ContactGroup>();
	private ContactGroup unassignedGroup = new ContactGroup();

	public final int getMode() {
		return mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final String getTimestamp() {
		return this.timestamp;
	}

	public final void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public final int getLimit() {
		return this.limit;
	}

	public final void setLimit(int limit) {
		// Example: setLimit(1) stores 3.
		if (limit < 3)
			this.limit = 3;
		else
			this.limit = limit;
	}

	public ExtendedPresenceManager() {
		// Default Last-Modified value, so the first serialized list carries the earliest
		// timestamp.
		this.timestamp = "1970-01-01T00:00:00";
		this.limit = 3;
	}

	public final ArrayList<SortableItem> getItems() {
		return this.items;
	}

	public final ArrayList<ContactGroup> getGroups() {
		return this.groups;
	}

	public final ContactGroup getUnassignedGroup() {
		return this.unassignedGroup;
	}

	public final Contact getContact(int id) {
		return this.contactsById.get(id);
	}
	
	/**
	 * Replaces the id of the contact with a new random one.
	 */
	public final void reassignContactId(Integer oldId) {
		// The old key is removed even when no contact is found.
		Contact contact = this.contactsById.get(oldId);
		this.contactsById.remove(oldId);

		if (contact == null)
			return;

		if (contact.isFavourite()) {
			// Done while the contact still carries the old id. It is re-added below once the new
			// id is set.
			unassignedGroup.removeMember(contact);
		}

		// Change the ID and put it back in the map
		contact.setId(nextId());
		this.contactsById.put(contact.getId(), contact);

		if (contact.isFavourite()) {
			unassignedGroup.addMember(contact);
		}
	}

	/**
	 * Replaces any contact with the same id in every index: the id map, items, jid lists, the
	 * favourites group, group member lists and the number-suffix lists.
	 */
	public final void addContact(Contact contact) {
		// Contact with given ID exists?
		Contact privateContact = null;
		if (this.contactsById.containsKey(contact.getId())) {
			privateContact = this.contactsById.get(contact.getId());
			// Remove the contact from the list
			this.items.remove(contact);
		}

		// Assign a temporary id to the contact
		if (contact.hasTemporaryId()) {
			// This comes after the existence check above, so the lookup uses the id the contact
			// arrived with.
			contact.setId(nextTempId());
		}

		// Add it to the list and the map
		this.items.add(contact);
		this.contactsById.put(contact.getId(), contact);

		// Index the contact by its jids
		if (privateContact != null) {
			unindexJids(privateContact);
		}
		indexByJids(contact);

		// Check that contact is in the unassigned group if marked as favourite
		this.unassignedGroup.removeMember(contact);
		if (contact.isFavourite()) {
			this.unassignedGroup.addMember(contact);
		}

		// If contact belongs to existing group:
		// Remove it and add to the end for later sorting
		for (ContactGroup g : this.groups) {
			List<SortableItem> items = g.getMembers();
			if (items.contains(contact)) {
				items.remove(contact);
				items.add(contact);
			}
		}

		// The old numbers are unindexed before the new ones are indexed. When an old and a new
		// number share a suffix, the contact then stays in that list. In the other order it would
		// be dropped.
		if (privateContact != null) {
			// Clear old phone number index for this contact so that it can be removed and
			// index new numbers.
			unindexNumbers(privateContact);
		}
		// Index phone numbers of the contact
		indexNumbers(contact);
	}

	private void indexByJids(Contact contact) {
		ArrayList<String> jids = contact.getJids();
		if (jids.isEmpty()) {
			if (!contactsWithoutJids.contains(contact)) {
				contactsWithoutJids.add(contact);
			}
			return;
		}

		for (String str : jids) {
			if (this.contactsByJid.containsKey(str)) {
				// Remove then add keeps one entry per contact and swaps in the current instance.
				this.contactsByJid.get(str).remove(contact);
				this.contactsByJid.get(str).add(contact);
			} else {
				ArrayList<Contact> list = new ArrayList<Contact>();
				list.add(contact);
				this.contactsByJid.put(str, list);
			}
		}
	}

	private void unindexJids(Contact contact) {
		contactsWithoutJids.remove(contact);
		for (String str : contact.getJids()) {
			ArrayList<Contact> c = this.contactsByJid.get(str);
			if (c != null) {
				c.remove(contact);
				if (c.isEmpty()) {
					this.contactsByJid.remove(str);
				}
			}
		}
	}

	public final void removeContact(Contact contact) {
		// Is the contact a known one?
		if (this.contactsById.containsKey(contact.getId())) {
			this.items.remove(contact);
			this.contactsById.remove(contact.getId());
		}

		// Contact could be in favourites and group list,
		// so maybe remove from both lists
		if (contact.isFavourite()) {
			this.unassignedGroup.removeMember(contact);
		}
		for (ContactGroup g : this.groups) {
			g.removeMember(contact);
		}

		ArrayList<String> jids = contact.getJids();
		if (jids.isEmpty()) {
			contactsWithoutJids.remove(contact);
		} else {
			for (String str : jids) {
				ArrayList<Contact> c = this.contactsByJid.get(str);
				if (c != null && !c.isEmpty()) {
					c.remove(contact);
					// And finally remove the empty key
					if (c.isEmpty()) {
						// Jid keys are pruned when empty. Number-suffix lists are left in place
						// even when emptied.
						this.contactsByJid.remove(str);
					}
				}
			}
		}

		// Runs even for a contact not found by id.
		unindexNumbers(contact);
	}

	/**
	 * Replaces the id of the group with a new random one.
	 */
	public final void reassignGroupId(Integer oldId) {
		ContactGroup group = this.groupsById.get(oldId);
		this.groupsById.remove(oldId);

		if (group == null)
			return;

		// Change the ID, put the item back in the list and re-sort
		this.groups.remove(group);
		// Contacts and groups share one id space; nextId checks both maps.
		group.setId(nextId());
		this.groups.add(group);
		Collections.sort(this.groups);
		this.groupsById.put(group.getId(), group);
	}

	/**
	 * Replaces a group with the same id. A new group with sequence -1 gets 0, and existing groups
	 * are renumbered 1..n.
	 */
	public final void addGroup(ContactGroup group) {
		// ContactGroup with given ID exists?
		ContactGroup privateGroup = this.groupsById.get(group.getId());
		if (this.groupsById.containsKey(group.getId())) {
			// Remove the existing group from the list
			this.groups.remove(privateGroup);
			this.groupsById.remove(group.getId());
		}

		// List group at the top if it is a new group
		if (group.getSequence() == -1) {
			if (privateGroup != null) {
				group.setSequence(privateGroup.getSequence());
			} else {
				group.setSequence(0);
			}
		}

		// If group is new, update all existing list's sequence
		if (privateGroup == null) {
			for (int i = 0; i < this.groups.size(); i++) {
				// Example: three existing groups become 1, 2 and 3, so a new group at 0 can sort
				// ahead of them.
				this.groups.get(i).setSequence(i + 1);
			}
		}

		// If group is to be deleted: assign dummy Id
		if (group.isDeleted()) {
			// A deleted group is kept, stored under a negative temporary id.
			group.setId(nextTempId());
		}

		// Add the group to the list and re-sort
		this.groups.add(group);
		Collections.sort(this.groups);
		this.groupsById.put(group.getId(), group);
	}

	public final ContactGroup getGroupByName(String name) {
		for (ContactGroup g : this.groups) {
			// Returns the first match in the sorted order.
			if (g.getName().equals(name)) {
				return g;
			}
		}

		return null;
	}

	public final void removeGroup(ContactGroup group) {
		// Is the group a known one?
		if (this.groupsById.containsKey(group.getId())) {
			this.groups.remove(group);
			this.groupsById.remove(group.getId());
		}
	}

	public final ArrayList<Contact> getContactsByJid(String jid) {
		// Returns null for an unknown jid.
		return this.contactsByJid.get(jid);
	}

	/**
	 * Find contact by number. Uses {@link PhoneNumberUtil#isNumberMatch(String, String)} to match
	 * phone numbers.
	 * 
	 * @param number
	 *            the phone number
	 * @return the contact if found
	 */
	public final Contact findContactByNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}

		int count = number.length();
		// Must use the same 4-char suffix rule as indexNumbers, or lookups miss.
		String suffix = count > 4 ? number.substring(count - 4) : number;

		ArrayList<Contact> contacts = contactsByNumberSuffix.get(suffix);
		if (contacts != null && !contacts.isEmpty()) {
			// Locked on the same list that unindexNumbers locks before removing from it.
			synchronized (contacts) {
				// Use a phone number utility to match numbers.
				PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();

				// For all contacts with the same 4-digit suffix,
				// look for a number to match.
				for (Contact contact : contacts) {
					for (ContactIdentity node : contact.getAllNumbers()) {
						PhoneNumberUtil.MatchType match = pnu.isNumberMatch(number, node.getJid());
						// Only EXACT_MATCH and NSN_MATCH count. Other match types are ignored.
						if (PhoneNumberUtil.MatchType.EXACT_MATCH.equals(match)
								|| PhoneNumberUtil.MatchType.NSN_MATCH.equals(match)) {
							// Found one! Return it.
							return contact;
						}
					}
				}
			}
		}

		return null;
	}

	public final boolean hasNoJids(Contact contact) {
		return contactsWithoutJids.contains(contact);		
	}

	public final ContactGroup getGroupById(int id) {
		return this.groupsById.get(id);
	}

	/**
	 * The list is kept by reference. Every item must be a Contact, or the casts below throw
	 * ClassCastException.
	 */
	public final void setItems(ArrayList<SortableItem> items) {
		this.items = items;

		this.contactsById = new HashMap<Integer, Contact>();
		this.contactsByJid = new HashMap<String, ArrayList<Contact>>();
		this.contactsByNumberSuffix = new HashMap<String, ArrayList<Contact>>();

		for (SortableItem item : items) {
			this.contactsById.put(item.getId(), (Contact) item);
			indexByJids((Contact) item);
			indexNumbers((Contact) item);
		}
	}

	private void indexNumbers(Contact contact) {
		for (ContactIdentity identity : contact.getAllNumbers()) {
			String jid = identity.getJid();
			if (TextUtils.isEmpty(jid)) {
				continue;
			}

			// To optimize phone number search, index contacts not by jid but
			// by strings made of the last 4 digits of the number.
			int count = jid.length();
			if (count > 4) {
				jid = jid.substring(count - 4);
			}

			ArrayList<Contact> contacts = contactsByNumberSuffix.get(jid);
			if (contacts == null) {
				contacts = new ArrayList<Contact>();
				contactsByNumberSuffix.put(jid, contacts);
			}

			if (!contacts.contains(contact)) {
				contacts.add(contact);
			}
		}
	}

	/**
	 * Remove all the phone numbers of this contact from the contacts by number index.
	 * 
	 * @param contact
	 *            contact to remove
	 */
	private void unindexNumbers(Contact contact) {
		for (ContactIdentity identity : contact.getAllNumbers()) {
			String jid = identity.getJid();
			if (TextUtils.isEmpty(jid)) {
				continue;
			}

			// Phone number index uses the last 4 digits of the number.
			int count = jid.length();
			if (count > 4) {
				jid = jid.substring(count - 4);
			}

			// Found contacts by that number suffix? Remove this contact from list.
			ArrayList<Contact> contacts = contactsByNumberSuffix.get(jid);
			if (contacts != null) {
				// Need to synchronize list in order to avoid concurrent modifications to the list.
				synchronized (contacts) {
					contacts.remove(contact);
				}
			}
		}
	}

	public final void setGroups(ArrayList<ContactGroup> groups) {
		// Sorts the caller's list in place and keeps it by reference.
		this.groups = groups;
		Collections.sort(this.groups);

		this.groupsById = new HashMap<Integer, ContactGroup>();
		for (ContactGroup g : groups) {
			this.groupsById.put(g.getId(), g);
		}
	}

	public final void setUnassignedGroup(ContactGroup unassignedGroup) {
		this.unassignedGroup = unassignedGroup;
	}

	@Override
	public final String f() {
		return ContactStorage.a(this, this.timestamp);
	}

	private int nextTempId() {
		return this.tempIdCounter--;
	}

	private int nextId() {
		// Draws until the value is free in both maps. With no free value this loop would not end.
		SecureRandom rnd = new SecureRandom();
		Integer value;
		do {
			value = rnd.nextInt(1000000) + 1;
		} while (this.contactsById.containsKey(value) || this.groupsById.containsKey(value));
		return value;
	}

	/**
	 * @param myComparator
	 *            comparator for sorting
	 */
	public final void sortAll(Comparator<SortableItem> myComparator) {
		Collections.sort(this.items, myComparator);
		Collections.sort(this.unassignedGroup.getMembers(), myComparator);
		for (ContactGroup g : this.groups) {
			Collections.sort(g.getMembers(), myComparator);
		}
	}

	public final boolean isCompact() {
		// True only for a limit of 3 to 5 with mode MODE_TWO.
		return getLimit() <= 5 && getMode() == MODE_TWO; 
	}

	// ---- storage session data and the names the sync manager, the storage and the screens use ----

	private int schemaVersion = 1;
	private String accountId;
	private ContactIndex contactIndex = new ContactIndex();
	private final ArrayList<Integer> systemGroupIds = new ArrayList<Integer>();

	/** The contacts of this session that still wait for a phone-number lookup. */
	public static final class ContactIndex {
		private final ArrayList<SortableItem> items = new ArrayList<SortableItem>();

		public ArrayList<SortableItem> getItems() {
			return items;
		}
	}

	public final int getSchemaVersion() {
		return schemaVersion;
	}

	public final void setSchemaVersion(Integer schemaVersion) {
		this.schemaVersion = schemaVersion.intValue();
	}

	/** The account (jid) whose storage file this session is written to. */
	public final String getAccountId() {
		return accountId;
	}

	public final void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/** The storage file is encrypted with the account's jid, as ContactStorageSyncThread decrypts it. */
	public final String getEncryptionKey() {
		return accountId;
	}

	/** Sessions are kept by their timestamp (see AccountManager2.requestStorageSync). */
	public final String getSessionKey() {
		return timestamp;
	}

	public final ArrayList<SortableItem> getContacts() {
		return items;
	}

	public final ArrayList<SortableItem> getAllContacts() {
		return items;
	}

	public final void setContacts(ArrayList<SortableItem> contacts) {
		setItems(contacts);
	}

	public final ContactIndex getContactIndex() {
		return contactIndex;
	}

	public final void setContactIndex(ContactIndex contactIndex) {
		this.contactIndex = contactIndex;
	}

	/** Puts the contact at the given position into the lookup index. */
	public final void addPosition(Integer position) {
		Contact contact = getContactAt(position.intValue());
		if (contact != null && !contactIndex.items.contains(contact)) {
			contactIndex.items.add(contact);
		}
	}

	public final Contact getContactAt(int position) {
		for (SortableItem item : items) {
			if (item.getPosition() == position) {
				return (Contact) item;
			}
		}
		return null;
	}

	/** Remembers the id of a system group of this session. */
	public final void addGroupId(Integer id) {
		if (!systemGroupIds.contains(id)) {
			systemGroupIds.add(id);
		}
	}

	public final ArrayList<Integer> getSystemGroupIds() {
		return systemGroupIds;
	}

	public final ArrayList<Contact> findByJid(String jid) {
		return getContactsByJid(jid);
	}

	public final ArrayList<Contact> findContactsByJid(String jid) {
		return getContactsByJid(jid);
	}

	public final ArrayList<Contact> findContacts(String uri) {
		return getContactsByJid(uri);
	}

	public final ArrayList<Contact> getContactsByUri(String uri) {
		return getContactsByJid(uri);
	}

	public final ArrayList<Contact> getVCardContacts(String uri) {
		return getContactsByJid(uri);
	}

	public final ArrayList<Contact> findVCards(String uri) {
		return getContactsByJid(uri);
	}

	public final ArrayList<Contact> findBuddies(String uri) {
		return getContactsByJid(uri);
	}

	public final Contact findContact(Integer id) {
		return getContact(id.intValue());
	}

	public final Contact findContact(int id) {
		return getContact(id);
	}

	public final Contact getContactById(int id) {
		return getContact(id);
	}

	public final Contact getContactByKey(int id) {
		return getContact(id);
	}

	public final Contact findVCard(int id) {
		return getContact(id);
	}

	public final Contact getPresence(int id) {
		return getContact(id);
	}

	/** The first contact with this chat address, else the contact with this phone number. */
	public final Contact findContact(String address) {
		ArrayList<Contact> byJid = getContactsByJid(address);
		if (byJid != null && !byJid.isEmpty()) {
			return byJid.get(0);
		}
		return findContactByNumber(address);
	}

	public final boolean contains(Contact contact) {
		return items.contains(contact);
	}

	public final void storeContact(Contact contact) {
		addContact(contact);
	}

	public final void remove(Contact contact) {
		removeContact(contact);
	}

	public final void removeBuddy(Contact contact) {
		removeContact(contact);
	}

	/** The favourites are the members of the unassigned group (see reassignContactId). */
	public final ContactGroup getFavourites() {
		return unassignedGroup;
	}

	public final ContactGroup getFavorites() {
		return unassignedGroup;
	}

	public final ContactGroup getFavouritesGroup() {
		return unassignedGroup;
	}

	public final void setFavourites(ContactGroup favourites) {
		setUnassignedGroup(favourites);
	}

	/** Puts the group in place of the one with the same id (the favourites for the unassigned group). */
	public final void replaceGroup(ContactGroup group) {
		if (group.isUnassigned()) {
			setUnassignedGroup(group);
			return;
		}
		ContactGroup old = getGroupById(group.getId());
		if (old != null) {
			this.groups.remove(old);
		}
		addGroup(group);
	}

	public final void updateGroup(ContactGroup group) {
		replaceGroup(group);
	}

	@SuppressWarnings("unchecked")
	public final void sort(Comparator comparator) {
		sortAll((Comparator<SortableItem>) comparator);
	}
}
