/*
 * Turns a contact-storage XML document into an ExtendedPresenceManager. parseXml builds a pull
 * parser over the string and hands it to parseContactStorage. That method walks events until the
 * contact_storage end tag and passes addressbook attributes, contacts, groups and favourites to
 * helper methods. Each helper calls next() until its own end tag, so when it returns the shared
 * parser is left on the end tag of the element it consumed. Groups and favourites name contacts by
 * id and resolve them through epm.findContact at the moment each id is read. Any exception is
 * logged, and the manager as built up to that point is returned.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.base.SortableItem;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ContactStorageParser {

	/**
	 * Null or empty input returns a fresh manager without creating a parser, so its mode is never
	 * set.
	 */
	public static ExtendedPresenceManager parseXml(String xml) {
		if (TextUtils.isEmpty(xml)) {
			return new ExtendedPresenceManager();
		}

		String utf8Xml;

		try {
			// The string is encoded with the platform default charset and decoded again as UTF-8;
			// if UTF-8 were reported unsupported, the input is used unchanged.
			utf8Xml = new String(xml.getBytes(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			utf8Xml = xml;
		}

		//get the factory
		XmlPullParser parser = null;
		// If factory creation or setInput throws, parser stays null and only the error is logged;
		// parseContactStorage then throws on its first call and returns an empty manager.
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			StringReader stringReader = new StringReader(utf8Xml);
			parser.setInput(stringReader);

		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.core",e.getMessage(), e);
		}
		return parseContactStorage(parser);
	}

	/**
	 * The parser may sit on any event before the contact_storage end tag; the loop stops only at
	 * that end tag or when the parser or a helper throws.
	 */
	public static ExtendedPresenceManager parseContactStorage(XmlPullParser parser) { 
		ExtendedPresenceManager epm = new ExtendedPresenceManager();

		try {
			int eventType = parser.getEventType();
			String elementName = parser.getName();
			while (!(eventType == XmlPullParser.END_TAG && ("contact_storage").equals(elementName))) {
				eventType = parser.next();				
				elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG){
					if ("addressbook".equals(elementName)) {
						Integer version;
						epm.setTimestamp(parser.getAttributeValue(null, "timestamp"));
						String _version = parser.getAttributeValue(null, "schema-version");
						// A missing or empty schema-version counts as 1, and "2" gives 2; text
						// that is not an integer, such as "2.0", throws NumberFormatException and
						// ends the whole parse.
						version = TextUtils.isEmpty(_version) ? 1 : new Integer(_version);
						
						epm.setSchemaVersion(version);
					} else if ("contacts".equals(elementName)) {
						// A second contacts element replaces the list set by the first.
						epm.setContacts(parseContacts(parser));
					} else if ("groups".equals(elementName)) {
						// Group members are looked up in epm as each id is read, so they can only
						// be found among the contacts epm holds at that point.
						parseGroups(parser, epm);
					} else if ("favourites".equals(elementName)) {
						parseFavourites(parser, epm);
					}
				}
			}
			
			// The mode is set only when the loop reaches the contact_storage end tag without an
			// exception.
			epm.setMode(ExtendedPresenceManager.MODE_TWO);

		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.core","", e);
		}
		return epm; 
	}

	/**
	 * Expects the parser on the favourites start tag and consumes through its end tag. Each
	 * resolved favourite is added to one group and flagged; ids for which findContact returns null
	 * are skipped, and a missing id attribute throws NumberFormatException.
	 */
	private static void parseFavourites(XmlPullParser parser, ExtendedPresenceManager epm) throws Exception{
		//<favourites>
		//<favourite id="4"/>
		//</favourites>
		
		ContactGroup favorites = new ContactGroup();
		
		int eventType = parser.getEventType();
		String elementName = parser.getName();

		while (!(eventType == XmlPullParser.END_TAG && ("favourites").equals(elementName))) {
			eventType = parser.next();				
			elementName = parser.getName();
			if (("favourite").equals(elementName) && (eventType == XmlPullParser.START_TAG)) {
				Contact member = epm.findContact(new Integer(parser.getAttributeValue(null,"id")));
				if (member != null) {
					favorites.addMember(member);
					member.setFavourite(true);
				}
			}
		}		
		// An empty group is still set when no favourite resolves.
		epm.setFavourites(favorites);
	}

	/**
	 * Groups keep document order, and an empty list is still set when the element has no group
	 * children.
	 */
	private static void parseGroups(XmlPullParser parser, ExtendedPresenceManager epm) throws Exception {
		ArrayList<ContactGroup> groupList = new ArrayList<ContactGroup>();
		ContactGroup cGroup;
		String elementName = parser.getName();

		int eventType = parser.getEventType();

		while (!(eventType == XmlPullParser.END_TAG && ("groups").equals(elementName))) {
			eventType = parser.next();				
			elementName = parser.getName();

			if (("group").equals(elementName) && (eventType == XmlPullParser.START_TAG)) {
				cGroup = parseGroup(parser, epm);
				groupList.add(cGroup);
			}
		}							
		epm.setGroups(groupList);
	}

	/**
	 * The id and q attributes must be integers, or NumberFormatException aborts the whole parse; a
	 * missing display_name leaves the name null.
	 */
	private static ContactGroup parseGroup(XmlPullParser parser, ExtendedPresenceManager epm) throws Exception {
		//<group id="999" q="1" display_name="group name"><member id="1"/></group>

		ContactGroup group = new ContactGroup();

		String elementName = parser.getName();

		int eventType = parser.getEventType();
		group.setId(new Integer(parser.getAttributeValue(null, "id")));
		group.setName(parser.getAttributeValue(null, "display_name"));
		group.setSequence(new Integer(parser.getAttributeValue(null, "q")));

		while (!(eventType == XmlPullParser.END_TAG && ("group").equals(elementName))) {

			eventType = parser.next();				
			elementName = parser.getName();

			if (("member").equals(elementName) && (eventType == XmlPullParser.START_TAG)) {

				// Members whose id findContact does not resolve are skipped without error.
				Contact member = epm.findContact( new Integer(parser.getAttributeValue(null,"id")));
				if (member != null)
					group.addMember(member);

			}
		}							
		return group;

	}

	/**
	 * A contact is skipped when the list already contains one that Contact.equals reports as
	 * equal, so the first occurrence wins.
	 */
	private static ArrayList<SortableItem> parseContacts(XmlPullParser parser) throws Exception{
		//<contact id="1" type="...">....</contact>

		ArrayList<SortableItem> contactList = new ArrayList<SortableItem>();
		Contact cContact;
		String elementName = parser.getName();

		int contactEvent = parser.getEventType();

		while (!(contactEvent == XmlPullParser.END_TAG && ("contacts").equals(elementName))) {

			contactEvent = parser.next();				
			elementName = parser.getName();

			if (("contact").equals(elementName) && (contactEvent == XmlPullParser.START_TAG)) {
				cContact = parseContact(parser);
				if (!contactList.contains(cContact))
					contactList.add(cContact);
			}
		}							
		return contactList;
	}

	/**
	 * Each known child element is read by stepping once to TEXT; the next call moves to that
	 * child's end tag, whose name is not contact, so the loop goes on. An element with no text,
	 * such as an empty title element, yields END_TAG on that step and the field stays unset.
	 */
	private static Contact parseContact(XmlPullParser parser) throws Exception{
		Contact contact = new Contact(); 

		String elementName = parser.getName();

		int conEvent = parser.getEventType();
		
		// Address parts are gathered in locals and combined once at the end, so they may appear in
		// any order inside the contact.
		String street = null;
		String postalCode = null;
		String city = null;
		String region= null;
		String country = null;
		String location = null;

		// A missing or non-integer id throws NumberFormatException, which aborts the whole parse
		// rather than only this contact.
		contact.setId(new Integer(parser.getAttributeValue(null, "id")));
		contact.setType(parser.getAttributeValue(null, "type"));
 
		// until an end tag of contact comes
		while (!(conEvent == XmlPullParser.END_TAG && ("contact").equals(elementName))) {
			conEvent = parser.next();				
			elementName = parser.getName();

			if (("display_name").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {

					contact.setDisplayName(parser.getText());

					conEvent = parser.next();
				}
			} else if (("title").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {

					contact.setTitle(parser.getText());

					conEvent = parser.next();

				}	
			} else if (("department").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {

					contact.setDepartment(parser.getText());

					conEvent = parser.next();

				}	
			} else if (("first_name").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setFirstName(parser.getText());					
					conEvent = parser.next();
				}	
			} else if (("last_name").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setLastName( parser.getText());				
					conEvent = parser.next();
				}	
			} else if (("hiragana_first_name").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setHiraganaFirstName(parser.getText());
					conEvent = parser.next();
				}	
			} else if (("hiragana_last_name").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setHiraganaLastName(parser.getText());
					conEvent = parser.next();
				}
			} else if (("group_id").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setGroupId(parser.getText());
					conEvent = parser.next();
				}
			} else if (("email").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setEmail(parser.getText());
					conEvent = parser.next();
				}
			} else if (("web").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					contact.setWeb(parser.getText());
					conEvent = parser.next();
				}	
			} else if (("street").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					street = parser.getText();
					conEvent = parser.next();
				}
			} else if (("postal_code").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					postalCode = parser.getText();
					conEvent = parser.next();
				}
			} else if (("city").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					city = parser.getText();
					conEvent = parser.next();
				}
			} else if (("region").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					region = parser.getText();
					conEvent = parser.next();
				}
			} else if (("country").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					country = parser.getText();
					conEvent = parser.next();
				}
			} else if (("location").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {

				if (parser.next() == XmlPullParser.TEXT) {
					location = parser.getText();
					conEvent = parser.next();
				}
			}
			else if (("communication").equals(elementName) && (conEvent == XmlPullParser.START_TAG)) {
				// Attributes are available only while the parser is on this start tag, so they are
				// all read before any next() call.
				conEvent = parser.getEventType();
				String type = parser.getAttributeValue(null, "type");	
				String source = parser.getAttributeValue(null, "source");	
				String sequence = parser.getAttributeValue(null, "sequence");	
				boolean result = false;
				// The default attribute is true only for "true" in any letter case; any other
				// value, or no attribute, leaves it false.
				String defaultNo = parser.getAttributeValue(null, "default");
				if (defaultNo != null)
					result = new Boolean(defaultNo);
				ContactIdentity cId = new ContactIdentity();
				
				// Attributes map onto ContactIdentity as sequence to phone, source to email and
				// type to display name; the element text later becomes its jid.
				cId.setPhone(sequence);
				cId.setEmail(source);
				cId.setDisplayName(type);
												
				// Each phone-like type adds the identity to its own list and, when default is
				// true, also records the text as the default number.
				if (("work_phone").equals(type)) {
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid(no);
						contact.addWorkPhone(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				} else if (("home_phone").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid( no);
						contact.addHomeNumber(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				} else if (("mobile_phone").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid( no);
						contact.addMobileNumber(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				} else if (("sip").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid( no);
						contact.addSipNumber(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				} else if (("jid").equals(type)){
					// For jid entries the text is passed to addJid directly, and the prepared
					// identity is not stored.
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						contact.addJid(no);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				} else if (("conference_number").equals(type)){
					// The conference pins go into the identity's group and nickname fields and
					// must be read before next() leaves the start tag.
					String pin1 = parser.getAttributeValue(null, "pin1");	
					String pin2 = parser.getAttributeValue(null, "pin2");	
					cId.setGroup(pin1);
					cId.setNickname(pin2);
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid(no);
						contact.addConferenceNumber(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				} else if (("extension_number").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid(no);
						contact.addExtensionNumber(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				}else if (("yahoo_id").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String id = parser.getText();
						cId.setJid(id);
						contact.setYahooId(cId);
						conEvent = parser.next();
					}
				}else if (("bw_userid").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String id = parser.getText();
						cId.setJid(id);
						contact.setBwUserId(cId);
						conEvent = parser.next();
					}
				}else if (("pager").equals(type)){
					if (parser.next() == XmlPullParser.TEXT) {
						String pager = parser.getText();
						cId.setJid(pager);
						contact.setPager(cId);
						conEvent = parser.next();
					}
				}
				else {
					// Any other type, including a missing type attribute, is stored as an other
					// number.
					if (parser.next() == XmlPullParser.TEXT) {
						String no = parser.getText();
						cId.setJid(no);
						contact.addOtherNumber(cId);
						if (result)
							contact.setDefaultNumber(no);
						conEvent = parser.next();
					}
				}			
			}
		}
		
		// An address is set even when no address element appeared, in which case all its parts are
		// null.
		ExtendedStatus status = new ExtendedStatus(street, postalCode, city, region, country, location);
		contact.setAddress(status);
		return contact;
	}

	
}
