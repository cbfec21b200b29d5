/*
 * Holds one address-book contact: names and their hiragana readings, job details, a postal address
 * kept as an ExtendedStatus, e-mail addresses, chat addresses and several typed lists of
 * ContactIdentity numbers. getKey picks the text used for sorting and compareTo.
 * getDefaultDisplayValue picks the number shown for the contact and also answers getType,
 * getPrimaryNumber and getMainNumber. Identity follows the inherited position alone: equals and
 * hashCode look at nothing else, and ContactStorage writes that position as the contact id that
 * groups and favourites point to. Many later methods are alternative names that forward to the
 * same fields, so either name reads and changes the same state.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.base.SortableItem;

import java.util.ArrayList;

public final class Contact extends SortableItem {

	private String firstName;
	private String lastName;
	/**
	 * getEmail reads only the first entry's value and editEmail changes only the first entry's
	 * jid, so later entries are kept but never shown or saved.
	 */
	private ArrayList<ContactIdentity> emails = new ArrayList<ContactIdentity>();
	private String web;
	/**
	 * When non-empty, this wins in getDefaultDisplayValue, and ContactStorage marks each saved
	 * entry whose jid equals it as the default.
	 */
	private String defaultNumber;
	
	/**
	 * Each list keeps insertion order, and the getters return these lists themselves, so a caller
	 * that adds or removes through a getter changes the contact.
	 */
	private ArrayList<ContactIdentity> sipNumbers = new ArrayList<ContactIdentity>();
	private ArrayList<ContactIdentity> homePhones = new ArrayList<ContactIdentity>();
	private ArrayList<ContactIdentity> conferenceNumbers = new ArrayList<ContactIdentity>();
	private ArrayList<ContactIdentity> workPhones = new ArrayList<ContactIdentity>();
	private ArrayList<ContactIdentity> mobilePhones = new ArrayList<ContactIdentity>();
	private ArrayList<ContactIdentity> extensionNumbers = new ArrayList<ContactIdentity>();
	/**
	 * Not read by getKey, getDefaultDisplayValue or getAllNumbers; ContactStorage writes each
	 * entry with its own display name as the type.
	 */
	private ArrayList<ContactIdentity> otherNumbers = new ArrayList<ContactIdentity>();
	
	private boolean isFavourite;
	
	/**
	 * Holds the postal parts in ExtendedStatus fields; the street getter reads getName, the postal
	 * code getter reads getAddress, and so on, as mapped in the getters below.
	 */
	private ExtendedStatus address;
	
	private boolean hidden = false;
	
	/**
	 * addJid stores each entry lower-cased; getJids and getAddresses return this same list.
	 */
	private ArrayList<String> jids = new ArrayList<String>();
	
	private String title;
	private String hiraganaFirstName;
	private String hiraganaLastName;
	private String groupId;
	private String department;
	private ContactIdentity bwUserId;
	private ContactIdentity yahooId;
	private ContactIdentity pager;
	/**
	 * The stored entry type, read by getType2, getContactType and getEntryType; getType does not
	 * return it.
	 */
	private String type;
	
	@Override
	public String getKey() {
		// Falls through to the first non-empty source: label, then the names, then the first chat
		// address, first conference number, first home phone, and otherwise "". With no label,
		// firstName "Ann" and an empty lastName give "Ann", and adding lastName "Lee" gives "Ann
		// Lee". Work, mobile, extension and SIP numbers are never used for the key.
		String key = "";
		if (!TextUtils.isEmpty(label)) {
			key = label;
		} else if (!TextUtils.isEmpty(firstName)) {
			if (!TextUtils.isEmpty(lastName)) {
				key = firstName + " " + lastName;
			} else {
				key = firstName;
			}
		} else if (!TextUtils.isEmpty(lastName)) {
			key = lastName;
		} else if(!jids.isEmpty()) {
			key = jids.get(0);
		} else if(!conferenceNumbers.isEmpty()) {
			key = conferenceNumbers.get(0).getJid();
		} else if(!homePhones.isEmpty()) { 
			key = homePhones.get(0).getJid();
		}
		return key;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/** The first e-mail address, null when there is none. */
	public String getEmail() {
		return emails.isEmpty() ? null : emails.get(0).getValue();
	}
	
	public String getWeb() {
		return web;
	}

	public ExtendedStatus getAddress() {
		return address;
	}
	
	public String getDefaultNumber() {
		return defaultNumber;
	}
	public String getDefaultDisplayValue() {

		// Preference order is the explicit default number, then the first work, extension, mobile,
		// home, conference and SIP entry; otherNumbers and jids are never considered, and "" comes
		// back when all are empty. A contact with only a mobile and a home phone shows the mobile
		// one.
		if (!TextUtils.isEmpty(defaultNumber)) {
			return defaultNumber;
		} else if (!workPhones.isEmpty()) {
			return workPhones.get(0).getJid();
		} else if (!extensionNumbers.isEmpty()) {
			return extensionNumbers.get(0).getJid();
		} else if(!mobilePhones.isEmpty()) { 
			return mobilePhones.get(0).getJid();
		} else if(!homePhones.isEmpty()) { 
			return homePhones.get(0).getJid();
		} else if(!conferenceNumbers.isEmpty()) { 
			// Only this branch uses toKey instead of getJid, so it returns whatever toKey builds
			// rather than the bare conference jid.
			return conferenceNumbers.get(0).toKey();
		} else if(!sipNumbers.isEmpty()) {
			return sipNumbers.get(0).getJid();
		}
		return "";
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/** Replaces the e-mail addresses with the given one (none for null). */
	public void setEmail(String email) {
		emails.clear();
		if (email != null) {
			addEmail(email);
		}
	}
	
	public void setWeb(String web) {
		this.web = web;
	}

	public void setAddress(ExtendedStatus address) {
		this.address = address;
	}
	
	public void setDefaultNumber(String defaultNumber) {
		this.defaultNumber = defaultNumber;
	}

	public ArrayList<ContactIdentity> getSipNumbers() {
		return sipNumbers;
	}

	public ArrayList<ContactIdentity> getHomePhones() {
		return homePhones;
	}

	public ArrayList<ContactIdentity> getConferenceNumbers() {
		return conferenceNumbers;
	}

	public ArrayList<ContactIdentity> getMobilePhones() {
		return mobilePhones;
	}

	public ArrayList<ContactIdentity> getOtherNumbers() {
		return otherNumbers;
	}
	
	public ArrayList<ContactIdentity> getExtensionNumbers() {
		return extensionNumbers;
	}

	public ArrayList<ContactIdentity> getWorkPhones() {
		return workPhones;
	}
	
	public ArrayList<String> getJids() {
		return jids;
	}

	public void editWorkPhone(String newWorkPhone) throws EditFailedException {
		// Only the first work phone changes. An empty list raises IndexOutOfBoundsException,
		// which, like any failure inside setJid, becomes EditFailedException without the original
		// cause.
		try {
			workPhones.get(0).setJid(newWorkPhone);
		} catch(Exception e) {
			throw new EditFailedException();
		}
	}
	
	public void editMobilePhone(String newMobilePhone) throws EditFailedException {
		try {
			// Same pattern as editWorkPhone, on the first mobile number.
			mobilePhones.get(0).setJid(newMobilePhone);
		} catch(Exception e) {
			throw new EditFailedException();
		}
	}
	
	public void editExtension(String newExtension) throws EditFailedException {
		try {
			// Same pattern as editWorkPhone, on the first extension number.
			extensionNumbers.get(0).setJid(newExtension);
		} catch(Exception e) {
			throw new EditFailedException();
		}
	}
	
	public void addWorkPhone(String workPhone) {
		// Each string-based adder wraps the value in a new ContactIdentity whose display name tags
		// the kind of number and whose jid holds the number itself.
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("work_phone");
		ci.setJid(workPhone);
		workPhones.add(ci);
	}

	public void addSipNumber(String sipNumber) {
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("sip");
		ci.setJid(sipNumber);
		sipNumbers.add(ci);
	}

	public void addHomeNumber(String homePhone) {
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("home_phone");
		ci.setJid(homePhone);
		homePhones.add(ci);
	}	
	
	public void addMobileNumber(String mobilePhone) {
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("mobile_phone");
		ci.setJid(mobilePhone);
		mobilePhones.add(ci);
	}
	
	public void addConferenceNumber(String number, String pin1, String pin2) {
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("conference_number");
		ci.setJid(number);
		// The two PINs are kept in the group and nickname slots; ContactStorage reads them back
		// from there as the pin1 and pin2 attributes.
		ci.setGroup(pin1);
		ci.setNickname(pin2);
		conferenceNumbers.add(ci);
	}
	
	public void addExtensionNumber(String number) {
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("extension_number");
		ci.setJid(number);
		extensionNumbers.add(ci);
	}
	
	public void addWorkPhone(ContactIdentity contactIdentity) {
		// The identity-based adders store the given object as is, without setting a display name.
		workPhones.add(contactIdentity);
	}
	
	public void addSipNumber(ContactIdentity sipNumber) {
		sipNumbers.add(sipNumber);
	}
	
	public void addHomeNumber(ContactIdentity homePhone) {
		homePhones.add(homePhone);
	}
	
	public void addMobileNumber(ContactIdentity contactIdentity) {
		mobilePhones.add(contactIdentity);
	}
	
	public void addConferenceNumber(ContactIdentity contactIdentity) {
		conferenceNumbers.add(contactIdentity);
	}
	
	public void addExtensionNumber(ContactIdentity contactIdentity) {
		extensionNumbers.add(contactIdentity);
	}
	
	public void addOtherNumber(ContactIdentity contactIdentity) {
		otherNumbers.add(contactIdentity);
	}
	
	public void addJid(String jid) {
		// Lower-cased with the default locale, so a defaultNumber compared against it when saving
		// matches only in lower case; a null jid throws NullPointerException.
		jids.add(jid.toLowerCase());
	}
	
	public void setFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public boolean isFavourite() {
		return isFavourite;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHiraganaFirstName() {
		return hiraganaFirstName;
	}

	public void setHiraganaFirstName(String hiraganaFirstName) {
		this.hiraganaFirstName = hiraganaFirstName;
	}

	public String getHiraganaLastName() {
		return hiraganaLastName;
	}

	public void setHiraganaLastName(String hiraganaLastName) {
		this.hiraganaLastName = hiraganaLastName;
	}
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}	
	
	public ContactIdentity getBwUserId() {
		return bwUserId;
	}

	public void setBwUserId(ContactIdentity bwUserId) {
		this.bwUserId = bwUserId;
	}

	public ContactIdentity getYahooId() {
		return yahooId;
	}

	public void setYahooId(ContactIdentity yahooId) {
		this.yahooId = yahooId;
	}

	public ContactIdentity getPager() {
		return pager;
	}

	public void setPager(ContactIdentity pager) {
		this.pager = pager;
	}
	
	@Override
	public int compareTo(Object another) {
		// Any non-Contact counts as smaller, so this contact sorts after it.
		if(!(another instanceof Contact)) {
			return 1;
		}
		
		Contact c = (Contact) another;
		String key1 = getKey();
		String key2 = c.getKey();
		
		// Case-insensitive order first; only keys that differ solely in case fall back to
		// case-sensitive order, so "Anna" sorts before "anna" because 'A' (65) is below 'a' (97).
		int result = key1.compareToIgnoreCase(key2);
		
		if(result == 0) {
			return key1.compareTo(key2);
		}
		
		return result;
	}
		
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		
		if(!(o instanceof Contact)) {
			return false;
		}
		
		Contact c = (Contact) o;
		
		// Two contacts with the same position are equal whatever their names or numbers;
		// ContactGroup's member checks and removals depend on this.
		return position == c.position;
	}
	
	public int hashCode() {
		// Uses position alone so it agrees with equals; position 3 gives 11 * 14 = 154.
		return 11 * (position + 11);
	}

	@Override
	public String getType() {
		// Replaces the inherited type with the shown number; the stored entry type is read through
		// getType2.
		return getDefaultDisplayValue();
	}
	
	public String getType2() {
		return type;
	}
	
	public void setType(String displayName) {
		type = displayName;
	}
	
	public ArrayList<ContactIdentity> getAllNumbers() {
		// Collects work, extension, mobile, conference and home entries, in that order, into a new
		// list that still holds the contact's own ContactIdentity objects. SIP numbers are added
		// only when all of those are empty, and otherNumbers never are.
		ArrayList<ContactIdentity> retval = new ArrayList<ContactIdentity>();
		retval.addAll(workPhones);
		retval.addAll(extensionNumbers);
		retval.addAll(mobilePhones);
		retval.addAll(conferenceNumbers);
		retval.addAll(homePhones);
		if (retval.size() == 0) {
			retval.addAll(sipNumbers);
		}
		return retval;
	}
	
	public String getHiraganaFullName() {
		// Nulls become "" so missing names can be compared, but a null hiragana field never equals
		// "", so missing readings still reach the else branch.
		String scribeFirstName = firstName == null ? "" : firstName;
		String scribeLastName = lastName == null ? "" : lastName;
		// Returns "" only when both readings equal the names, e.g. first name "Taro" with hiragana
		// first "Taro" and likewise for the last name. Otherwise it joins the last then the first
		// reading with no separator, skipping nulls.
		if(scribeFirstName.equals(hiraganaFirstName) && scribeLastName.equals(hiraganaLastName)) {
			return "";
		} else {
			String fullName = "";
			if(hiraganaLastName != null) {
				fullName += hiraganaLastName;
			}
			if(hiraganaFirstName != null) {
				fullName += hiraganaFirstName;
			}
			return fullName;
		}
	}

	// ---- names used by the contact screens and the storage ----

	public void setId(Integer id) {
		// Unboxes, so a null id throws NullPointerException.
		setId(id.intValue());
	}

	public boolean hasTemporaryId() {
		// Zero and positive ids count as stored ones.
		return getId() < 0;
	}

	/** The stored display name is the label. */
	public void setDisplayName(String displayName) {
		setLabel(displayName);
	}

	public void setKey(String key) {
		// Sets the label, which getKey prefers over every other source, so a non-empty key becomes
		// exactly this text.
		setLabel(key);
	}

	public ArrayList<ContactIdentity> getHomeNumbers() {
		return homePhones;
	}

	public ArrayList<ContactIdentity> getMobileNumbers() {
		return mobilePhones;
	}

	public ArrayList<ContactIdentity> getWorkNumbers() {
		return workPhones;
	}

	public void addHomePhone(String homePhone) {
		addHomeNumber(homePhone);
	}

	/** The chat addresses of the contact. */
	public ArrayList<String> getAddresses() {
		return jids;
	}

	public String getPrimaryNumber() {
		return getDefaultDisplayValue();
	}

	public String getMainNumber() {
		return getDefaultDisplayValue();
	}

	public String getExtension() {
		// Null, not "", when there is no extension number.
		return extensionNumbers.isEmpty() ? null : extensionNumbers.get(0).getJid();
	}

	public boolean isFavorite() {
		return isFavourite();
	}

	public void setFavorite(boolean favorite) {
		setFavourite(favorite);
	}

	public String getJobTitle() {
		return title;
	}

	public String getFurigana() {
		// Unlike getHiraganaFullName, the first reading comes before the last with a space
		// between; trim drops that space when one side is missing.
		String first = hiraganaFirstName != null ? hiraganaFirstName : "";
		String last = hiraganaLastName != null ? hiraganaLastName : "";
		return (first + " " + last).trim();
	}

	public String getFuriganaFirstName() {
		return hiraganaFirstName;
	}

	public String getFuriganaLastName() {
		return hiraganaLastName;
	}

	/** The postal address as parsed by ContactStorageParser (see ContactStorage for the order). */
	public ExtendedStatus getExtendedStatus() {
		return address;
	}

	public String getStreet() {
		// Each postal getter reads one ExtendedStatus field: street from getName, postal code from
		// getAddress, city from getStatusText, state from getExtra, country from getDeviceId and
		// location from getDescription. Each gives null when no address is set.
		return address != null ? address.getName() : null;
	}

	public String getPostalCode() {
		return address != null ? address.getAddress() : null;
	}

	public String getCity() {
		return address != null ? address.getStatusText() : null;
	}

	public String getState() {
		return address != null ? address.getExtra() : null;
	}

	public String getRegion() {
		// Region and state are the same stored part.
		return getState();
	}

	public String getCountry() {
		return address != null ? address.getDeviceId() : null;
	}

	public String getLocation() {
		return address != null ? address.getDescription() : null;
	}

	// The address setters replace the immutable ExtendedStatus, keeping its other parts.
	public void setStreet(String street) {
		// With no address set yet, the new ExtendedStatus holds only this part and null for the
		// others.
		address = new ExtendedStatus(street, getPostalCode(), getCity(), getState(), getCountry(), getLocation());
	}

	public void setPostalCode(String postalCode) {
		address = new ExtendedStatus(getStreet(), postalCode, getCity(), getState(), getCountry(), getLocation());
	}

	public void setCity(String city) {
		address = new ExtendedStatus(getStreet(), getPostalCode(), city, getState(), getCountry(), getLocation());
	}

	public void setRegion(String region) {
		address = new ExtendedStatus(getStreet(), getPostalCode(), getCity(), region, getCountry(), getLocation());
	}

	public void setCountry(String country) {
		address = new ExtendedStatus(getStreet(), getPostalCode(), getCity(), getState(), country, getLocation());
	}

	public void setLocation(String location) {
		address = new ExtendedStatus(getStreet(), getPostalCode(), getCity(), getState(), getCountry(), location);
	}

	public ArrayList<ContactIdentity> getEmails() {
		return emails;
	}

	public void addEmail(String email) {
		// Appends, so the new address becomes the first one, the only one saved, only when the
		// list was empty.
		ContactIdentity ci = new ContactIdentity();
		ci.setDisplayName("email");
		ci.setJid(email);
		emails.add(ci);
	}

	/**
	 * Only the first e-mail address changes. An empty list turns into EditFailedException.
	 */
	public void editEmail(String newEmail) throws EditFailedException {
		try {
			emails.get(0).setJid(newEmail);
		} catch(Exception e) {
			throw new EditFailedException();
		}
	}

	private String nickname;
	private String company;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	private int recordId = -1;

	/** The id of the phone address-book entry this contact was added from (-1: none). */
	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	/** The stored entry type ("conference" for a conference bridge entry). */
	public String getContactType() {
		return getType2();
	}

	public String getEntryType() {
		return getType2();
	}
}
