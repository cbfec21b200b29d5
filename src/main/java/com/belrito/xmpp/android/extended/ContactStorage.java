/*
 * Saves an account's address book as XML passed through CryptoUtil.encrypt into the app's private
 * storage. saveToFile sets the account id on the session. The two-argument a then builds the XML
 * from the session's contacts, groups and favourites, and the three-argument a encrypts it and
 * writes it to a file named after that account id. Contacts, group members and favourites are
 * linked by each contact's position, written as its id. Failures while building the XML or opening
 * and writing the file are logged rather than thrown.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.util.Xml;
import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.f.CryptoUtil;
import com.belrito.xmpp.android.base.SortableItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public final class ContactStorage {
	
	public static void a(Context context, ExtendedPresenceManager extendedManager, String xml) {
		// Does nothing when StorageFiles.shouldWrite returns false for this account id and XML;
		// both StorageFiles calls get the plain XML, not the encrypted text.
		if(StorageFiles.shouldWrite(context, extendedManager.getAccountId(), xml)) {
			// encrypt runs outside the try, so an exception from it reaches the caller instead of
			// being logged.
			String c = CryptoUtil.encrypt(context, xml, extendedManager.getEncryptionKey());
			
			FileOutputStream os = null;
			
			try {
				// MODE_PRIVATE replaces any earlier file of the same name rather than appending to
				// it.
				os = context.openFileOutput(extendedManager.getAccountId(), Context.MODE_PRIVATE);
				// getBytes uses the platform default charset.
				os.write(c.getBytes());
                
				// Runs only after write returned normally, so a failed write is not recorded.
				StorageFiles.markWritten(context, extendedManager.getAccountId(), xml);
			} catch(Exception e) {
				// Opening and writing failures are logged and swallowed; the method returns
				// normally either way.
				Logger2.error("writeAddressbook exception", "error occurred while writing to file: " + e);
			} finally {
				try {
					os.close();
				} catch(Exception e) {
					 // ignore
				}
			}
		}
	}
	
	public static String a(ExtendedPresenceManager extendedManager, String timestamp) {
		// Builds the whole document in memory. Any exception, such as a ClassCastException from a
		// non-Contact item, leaves the result null and is only logged.
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String a = null;
		
		try {
			serializer.setOutput(writer);
	        serializer.startTag(null, "contact_storage");
	        // The namespace is written as an ordinary attribute on the root element.
	        serializer.attribute(null, "xmlns", "bsft-private-storage");
	        serializer.startTag(null, "addressbook");
	        serializer.attribute(null, "version", "1.0");
	        serializer.attribute(null, "timestamp", timestamp);
	        serializer.attribute(null, "schema-version", Integer.toString(extendedManager.getSchemaVersion()));
	        serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	        serializer.attribute(null, "xsi:noNamespaceSchemaLocation", "contact_store.xsd");
	        
	        // Sections come out as contacts, then groups, then favourites; each helper writes
	        // nothing, not even its wrapper element, when its list is empty.
	        c(extendedManager, serializer);
	        b(extendedManager, serializer);
	        a(extendedManager, serializer);
	
	        serializer.endTag(null, "addressbook");
	        serializer.endTag(null, "contact_storage");
	        serializer.endDocument();
	        serializer.flush();
	        
	        // Closing a StringWriter has no effect, so toString still returns the full text.
	        writer.close();
	        a = writer.toString();
		} catch (Exception e) {
			Logger2.error("writeAddressbook exception", "error occurred while creating xml file: " + e);
		}
		
		return a;
	}
	
	private static void c(ExtendedPresenceManager extendedManager, XmlSerializer serializer) throws IOException {
		// Iterates over a copy of the session's contact collection.
		ArrayList<SortableItem> contacts = new ArrayList<SortableItem>(extendedManager.getContacts());
		
		if(!contacts.isEmpty()) {
			serializer.startTag(null,  "contacts");
			
			for(SortableItem item : contacts) {
				// Every item must be a Contact; any other type throws ClassCastException, which
				// ends the whole build with a null result.
				Contact contact = (Contact) item;
				serializer.startTag(null, "contact");
				// This position is the id that the member and favourite elements below write, so
				// all three must come from the same getPosition value.
				serializer.attribute(null, "id", Integer.toString(contact.getPosition()));
				
				// The stored entry type from getType2, since getType would return the shown number
				// instead.
				if(!TextUtils.isEmpty(contact.getType2())) {
					serializer.attribute(null, "type", contact.getType2());
				}
				
				// Each optional element that follows is written only when its value is non-empty,
				// always in this fixed order.
				String displayName = contact.getLabel();
				if(!TextUtils.isEmpty(displayName)) {
					serializer.startTag(null, "display_name");
					serializer.text(displayName);
					serializer.endTag(null, "display_name");
				}
				
				String title = contact.getTitle();
				if(!TextUtils.isEmpty(title)) {
					serializer.startTag(null, "title");
					serializer.text(title);
					serializer.endTag(null, "title");
				}
				
				String department = contact.getDepartment();
				if(!TextUtils.isEmpty(department)) {
					serializer.startTag(null, "department");
					serializer.text(department);
					serializer.endTag(null, "department");
				}
				
				String firstName = contact.getFirstName();
				if(!TextUtils.isEmpty(firstName)) {
					serializer.startTag(null, "first_name");
					serializer.text(firstName);
					serializer.endTag(null, "first_name");
				}
				
				String lastName = contact.getLastName();
				if(!TextUtils.isEmpty(lastName)) {
					serializer.startTag(null, "last_name");
					serializer.text(lastName);
					serializer.endTag(null, "last_name");
				}
				
				String hiraFirstName = contact.getHiraganaFirstName();
				if(!TextUtils.isEmpty(hiraFirstName)) {
					serializer.startTag(null, "hiragana_first_name");
					serializer.text(hiraFirstName);
					serializer.endTag(null, "hiragana_first_name");
				}
				
				String hiraLastName = contact.getHiraganaLastName();
				if(!TextUtils.isEmpty(hiraLastName)) {
					serializer.startTag(null, "hiragana_last_name");
					serializer.text(hiraLastName);
					serializer.endTag(null, "hiragana_last_name");
				}
				
				String groupId = contact.getGroupId();
				if(!TextUtils.isEmpty(groupId)) {
					serializer.startTag(null, "group_id");
					serializer.text(groupId);
					serializer.endTag(null, "group_id");
				}
				
				// Only the first e-mail address is written; further entries in the contact's list
				// are not.
				String email = contact.getEmail();
				if(!TextUtils.isEmpty(email)) {
					serializer.startTag(null, "email");
					serializer.text(email);
					serializer.endTag(null, "email");
				}
				
				String web = contact.getWeb();
				if(!TextUtils.isEmpty(web)) {
					serializer.startTag(null, "web");
					serializer.text(web);
					serializer.endTag(null, "web");
				}
				
				// The six address parts use the same ExtendedStatus mapping as the Contact
				// getters; for example the postal code comes from getAddress.
				ExtendedStatus address = contact.getAddress();
				if(address != null) {
					String street = address.getName();
					if(!TextUtils.isEmpty(street)) {
						serializer.startTag(null, "street");
						serializer.text(street);
						serializer.endTag(null, "street");
					}
					
					String code = address.getAddress();
					if(!TextUtils.isEmpty(code)) {
						serializer.startTag(null, "postal_code");
						serializer.text(code);
						serializer.endTag(null, "postal_code");
					}
					
					String city = address.getStatusText();
					if(!TextUtils.isEmpty(city)) {
						serializer.startTag(null, "city");
						serializer.text(city);
						serializer.endTag(null, "city");
					}
					
					String region = address.getExtra();
					if(!TextUtils.isEmpty(region)) {
						serializer.startTag(null, "region");
						serializer.text(region);
						serializer.endTag(null, "region");
					}
					
					String country = address.getDeviceId();
					if(!TextUtils.isEmpty(country)) {
						serializer.startTag(null, "country");
						serializer.text(country);
						serializer.endTag(null, "country");
					}
					
					String location = address.getDescription();
					if(!TextUtils.isEmpty(location)) {
						serializer.startTag(null, "location");
						serializer.text(location);
						serializer.endTag(null, "location");
					}
				}
				String defaultJid = contact.getDefaultNumber();
				// Every communication entry whose jid equals this number gets default="true", so a
				// number present in two lists is marked twice. For example, defaultNumber "100"
				// with work phone "100" and extension "100" marks both entries.
				boolean hasDefaultJid = !TextUtils.isEmpty(defaultJid);
				
				List<ContactIdentity> workPhones = contact.getWorkPhones();
				for(ContactIdentity workPhone : workPhones) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "work_phone");
					
					if(hasDefaultJid && defaultJid.equals(workPhone.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					// The identity's email goes out as source and its phone as sequence, each only
					// when non-empty; the same pattern repeats for the lists below.
					if(!TextUtils.isEmpty(workPhone.getEmail())) {
						serializer.attribute(null, "source", workPhone.getEmail());
					}
					if(!TextUtils.isEmpty(workPhone.getPhone())) {
						serializer.attribute(null, "sequence", workPhone.getPhone());
					}
					
					serializer.text(workPhone.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<ContactIdentity> sipNumbers = contact.getSipNumbers();
				for(ContactIdentity sipNumber : sipNumbers) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "sip");
					
					if(hasDefaultJid && defaultJid.equals(sipNumber.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					if(!TextUtils.isEmpty(sipNumber.getEmail())) {
						serializer.attribute(null, "source", sipNumber.getEmail());
					}
					if(!TextUtils.isEmpty(sipNumber.getPhone())) {
						serializer.attribute(null, "sequence", sipNumber.getPhone());
					}
					
					serializer.text(sipNumber.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<ContactIdentity> homePhones = contact.getHomePhones();
				for(ContactIdentity homePhone : homePhones) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "home_phone");
					
					if(hasDefaultJid && defaultJid.equals(homePhone.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					if(!TextUtils.isEmpty(homePhone.getEmail())) {
						serializer.attribute(null, "source", homePhone.getEmail());
					}
					if(!TextUtils.isEmpty(homePhone.getPhone())) {
						serializer.attribute(null, "sequence", homePhone.getPhone());
					}
					
					serializer.text(homePhone.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<ContactIdentity> mobilePhones = contact.getMobilePhones();
				for(ContactIdentity mobilePhone : mobilePhones) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "mobile_phone");
					
					if(hasDefaultJid && defaultJid.equals(mobilePhone.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					if(!TextUtils.isEmpty(mobilePhone.getEmail())) {
						serializer.attribute(null, "source", mobilePhone.getEmail());
					}
					if(!TextUtils.isEmpty(mobilePhone.getPhone())) {
						serializer.attribute(null, "sequence", mobilePhone.getPhone());
					}
					
					serializer.text(mobilePhone.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<ContactIdentity> conferenceNumbers = contact.getConferenceNumbers();
				for(ContactIdentity conferenceNumber : conferenceNumbers) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "conference_number");
					
					if(hasDefaultJid && defaultJid.equals(conferenceNumber.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					
					// pin1 and pin2 come from the group and nickname fields where
					// Contact.addConferenceNumber stores them.
					String pin1 = conferenceNumber.getGroup();
					if(!TextUtils.isEmpty(pin1)) {
						serializer.attribute(null, "pin1", pin1);
					}
					
					String pin2 = conferenceNumber.getNickname();
					if(!TextUtils.isEmpty(pin2)) {
						serializer.attribute(null, "pin2", pin2);
					}
					
					if(!TextUtils.isEmpty(conferenceNumber.getEmail())) {
						serializer.attribute(null, "source", conferenceNumber.getEmail());
					}
					if(!TextUtils.isEmpty(conferenceNumber.getPhone())) {
						serializer.attribute(null, "sequence", conferenceNumber.getPhone());
					}
					
					serializer.text(conferenceNumber.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<ContactIdentity> extensionNumbers = contact.getExtensionNumbers();
				for(ContactIdentity extensionNumber : extensionNumbers) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "extension_number");
					
					if(hasDefaultJid && defaultJid.equals(extensionNumber.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					if(!TextUtils.isEmpty(extensionNumber.getEmail())) {
						serializer.attribute(null, "source", extensionNumber.getEmail());
					}
					if(!TextUtils.isEmpty(extensionNumber.getPhone())) {
						serializer.attribute(null, "sequence", extensionNumber.getPhone());
					}
					
					serializer.text(extensionNumber.getJid());
					serializer.endTag(null, "communication");
				}
				
				ContactIdentity bwUserId = contact.getBwUserId();
				// These three single identities are written only when set and are never marked as
				// default.
				if(bwUserId != null) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "bw_userid");
					
					if(!TextUtils.isEmpty(bwUserId.getEmail())) {
						serializer.attribute(null, "source", bwUserId.getEmail());
					}
					if(!TextUtils.isEmpty(bwUserId.getPhone())) {
						serializer.attribute(null, "sequence", bwUserId.getPhone());
					}
					
					serializer.text(bwUserId.getJid());
					serializer.endTag(null, "communication");
				}
				
				ContactIdentity pager = contact.getPager();
				if(pager != null) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "pager");
					
					if(!TextUtils.isEmpty(pager.getEmail())) {
						serializer.attribute(null, "source", pager.getEmail());
					}
					if(!TextUtils.isEmpty(pager.getPhone())) {
						serializer.attribute(null, "sequence", pager.getPhone());
					}
					
					serializer.text(pager.getJid());
					serializer.endTag(null, "communication");
				}
				
				ContactIdentity yahooId = contact.getYahooId();
				if(yahooId != null) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "yahoo_id");
					
					if(!TextUtils.isEmpty(yahooId.getEmail())) {
						serializer.attribute(null, "source", yahooId.getEmail());
					}
					if(!TextUtils.isEmpty(yahooId.getPhone())) {
						serializer.attribute(null, "sequence", yahooId.getPhone());
					}
					
					serializer.text(yahooId.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<ContactIdentity> otherNumbers = contact.getOtherNumbers();
				for(ContactIdentity otherNumber : otherNumbers) {
					serializer.startTag(null, "communication");
					// Other numbers carry their own display name as the type, unlike the fixed
					// types above.
					serializer.attribute(null, "type", otherNumber.getDisplayName());
					
					if(hasDefaultJid && defaultJid.equals(otherNumber.getJid())) {
						serializer.attribute(null, "default", "true");
					}
					if(!TextUtils.isEmpty(otherNumber.getEmail())) {
						serializer.attribute(null, "source", otherNumber.getEmail());
					}
					if(!TextUtils.isEmpty(otherNumber.getPhone())) {
						serializer.attribute(null, "sequence", otherNumber.getPhone());
					}
					
					serializer.text(otherNumber.getJid());
					serializer.endTag(null, "communication");
				}
				
				List<String> jids = contact.getJids();
				// Chat addresses get no source or sequence, and since addJid lower-cases them, a
				// default number matches here only in lower case.
				for(String jid : jids) {
					serializer.startTag(null, "communication");
					serializer.attribute(null, "type", "jid");
					
					if(hasDefaultJid && defaultJid.equals(jid)) {
						serializer.attribute(null, "default", "true");
					}
					
					serializer.text(jid);
					serializer.endTag(null, "communication");
				}
				
				serializer.endTag(null, "contact");
			}
			
			serializer.endTag(null, "contacts");
		}
	}
	
	private static void b(ExtendedPresenceManager extendedManager, XmlSerializer serializer) throws IOException {
		// Iterates over a copy of the session's groups.
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>(extendedManager.getGroups());
		
		if(!groups.isEmpty()) {
			serializer.startTag(null, "groups");
			
			for(ContactGroup group : groups) {
				serializer.startTag(null, "group");
				
				serializer.attribute(null, "id", Integer.toString(group.getId()));
				// q holds the group's sequence, the value ContactGroup.compareTo sorts by.
				serializer.attribute(null, "q", Integer.toString(group.getSequence()));
				serializer.attribute(null, "display_name", group.getName());

				List<SortableItem> members = group.getMembers();
				for(SortableItem member : members) {
					serializer.startTag(null, "member");
					// Members are written by position only, matching the contact ids above.
					serializer.attribute(null, "id", Integer.toString(member.getPosition()));
					serializer.endTag(null, "member");
				}
				
				serializer.endTag(null, "group");
			}
			
			serializer.endTag(null, "groups");
		}
	};

	private static void a(ExtendedPresenceManager extendedManager, XmlSerializer serializer) throws IOException {
		// A null favourites group throws NullPointerException, which the builder catches, leaving
		// the whole XML null.
		ContactGroup group = extendedManager.getFavourites();
		List<SortableItem> favourites = new ArrayList<SortableItem>(group.getMembers());
			
		if(!favourites.isEmpty()) {
			serializer.startTag(null, "favourites");

			int position = 0;
			
			// position is both the list index and, after the increment, the rank: the favourite at
			// index 0 gets q="1" and the one at index 2 gets q="3".
			while(position < favourites.size()) {
				serializer.startTag(null, "favourite");
				serializer.attribute(null, "id", Integer.toString(favourites.get(position).getPosition()));
				position++;
				// favourites are ranked from 1
				serializer.attribute(null, "q", Integer.toString(position));
				serializer.endTag(null, "favourite");
			}
			
			serializer.endTag(null, "favourites");
		}
	};

	/** Writes the session to the account's encrypted storage file. */
	public static void saveToFile(Context context, ExtendedPresenceManager session, String accountId) {
		// The account id has to be set first, because the writer uses it both for the StorageFiles
		// calls and as the file name.
		session.setAccountId(accountId);
		// Builds with the session's own timestamp; when building fails, the null result is still
		// passed on to the writer.
		a(context, session, a(session, session.getTimestamp()));
	}
}
