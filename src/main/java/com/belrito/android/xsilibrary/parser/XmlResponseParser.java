/*
 * Turns XML response bodies from the server into the library's model objects, with one static
 * method per kind of response and nothing shared but the log tag. Each public parse method starts
 * with createPullParser. That call rejects a null reader, steps onto the root element, and throws
 * for an html or ErrorInfo root. Most methods then walk the pull events. They remember the latest
 * start tag so a TEXT event can be matched to its element, clear it at end tags so whitespace
 * between elements is ignored, and use flags to track the enclosing wrapper. Most log failures and
 * throw NetworkProblemException; parseMeetMeConferencePins, parseDeviceToken, parseCollaborateUvs
 * and parseMobileIdentities swallow parse errors instead.
 */
package com.belrito.android.xsilibrary.parser;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.FeatureCodes;
import com.belrito.android.xsilibrary.address.BridgeData;
import com.belrito.android.xsilibrary.address.MeetMeBridge;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.Attribute;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.ClientInfo;
import com.belrito.android.xsilibrary.core.Configuration2;
import com.belrito.android.xsilibrary.core.ContactGroup;
import com.belrito.android.xsilibrary.core.Credentials;
import com.belrito.android.xsilibrary.core.DirectoryContact;
import com.belrito.android.xsilibrary.core.DirectoryGroup;
import com.belrito.android.xsilibrary.core.DirectoryListing;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ErrorResponse;
import com.belrito.android.xsilibrary.core.FormField;
import com.belrito.android.xsilibrary.core.ListingEntry;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.SectionEntry;
import com.belrito.android.xsilibrary.core.ServiceSection;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.Version;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so parsers are called without an instance; each call works only on its
 * own parser and local variables.
 */
public class XmlResponseParser {

	/**
	 * Tag for the error and finish messages logged by the parse methods; parseDate logs under its
	 * own fixed tag instead.
	 */
	private static final String logTag = Logger2.getTag(XmlResponseParser.class);

	public XmlResponseParser() {
	}

	/**
	 * Builds a UserProfile from a mobility settings response, with isXS selecting the second set
	 * of element names below; the result is non-null or the call throws NetworkProblemException.
	 */
	public static UserProfile parseMobility(Reader in, boolean isXS) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		UserProfile mobility = new UserProfile();
		try {
			String name = null;
			String id = null;
			int event;
			String tag = null;
			boolean enabled = false, alertClick = false, callCenters = false,
					sharing = false, diversion = false, callControl = false;
			ArrayList<String> validationCodes = new ArrayList<String>();
			boolean validationEnabled = false, bwmob = false, mobList = false;
			// Default element names. For an isXS response five of them are replaced, e.g. the
			// alerting flag is read from enableAlerting instead of active and the ring list from
			// devicesToRing instead of phonesToRing.
			String tagEnabled = "active", tagMobileNumber = "mobilePhoneNumber", tagDiversionInhibitor = "enableDiversionInhibitor", tagConfirmation = "requireAnswerConfirmation";
			String tagAddresses = "phonesToRing";
			if (isXS){
				tagEnabled = "enableAlerting";
				tagMobileNumber = "mobileNumber";
				tagDiversionInhibitor = "useDiversionInhibitor";
				tagConfirmation = "answerConfirmationRequired";
				tagAddresses = "devicesToRing";
			}
			// caEnabled is true only between the start and end of mobileCallAnchoringPolicy, so
			// enableCallAnchoring is read only inside that policy.
			boolean caEnabled = false;
			for (event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// Either root name opens the response. No field is captured before one of them
					// has started, and without one the method throws.
					if("BroadWorksMobility".equals(tag) || "BroadWorksMobilityMobileIdentity".equals(tag)) {
						bwmob = true;
					}
					// mobList marks the inside of mobileNumbersAlertList, whose mobileNumber
					// children are collected as a list instead of being taken as the profile's own
					// number.
					if("mobileNumbersAlertList".equals(tag)){
						mobList = true;
					}
					else if("mobileCallAnchoringPolicy".equals(tag)){
						caEnabled = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(bwmob){
						if(tagAddresses.equals(tag)){
							name = parser.getText();
						}
						else if(tagMobileNumber.equals(tag) && !mobList){
							id = parser.getText();
						}
						else if(tagEnabled.equals(tag)){
							// Flags are true only for the text true in any letter case; any other
							// text leaves them false.
							enabled = "true".equalsIgnoreCase(parser.getText());
						}
						else if("alertClickToDialCalls".equals(tag)){
							alertClick = "true".equalsIgnoreCase(parser.getText());
						}
						else if("alertGroupPagingCalls".equals(tag)){
							callCenters = "true".equalsIgnoreCase(parser.getText());
						}
						else if("broadworksCallControl".equals(tag)){
							callControl = "true".equalsIgnoreCase(parser.getText());
						}
						else if(tagDiversionInhibitor.equals(tag)){
							diversion = "true".equalsIgnoreCase(parser.getText());
						}
						else if(tagConfirmation.equals(tag)){
							sharing = "true".equalsIgnoreCase(parser.getText());
						}
						else if(caEnabled && "enableCallAnchoring".equals(tag)){
							validationEnabled = "true".equalsIgnoreCase(parser.getText());
						}
					}
					// Not gated by bwmob: alert-list numbers are collected wherever the list
					// element appears.
					if(mobList && "mobileNumber".equals(tag)){
						validationCodes.add(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Closing either wrapper ends its special handling; tag is then cleared so
					// text after the end tag matches no element.
					tag = parser.getName();
					if("mobileNumbersAlertList".equals(tag)){
						mobList = false;
					}
					else if("mobileCallAnchoringPolicy".equals(tag)){
						caEnabled = false;
					}
					tag = null;
					break;
				}
			}
			// Each captured value goes to the UserProfile setter paired with it here, e.g.
			// alertClickToDialCalls to setLocked, answer confirmation to setSharing and call
			// anchoring to setRoaming; code reading the profile must use the same pairing.
			if(bwmob){
				if(name != null){
					mobility.setName(name);
				}
				if(id != null){
					mobility.setId(id);
				}
				mobility.setEnabled(enabled);
				mobility.setLocked(alertClick);
				mobility.setHidden(callCenters);
				mobility.setVoiceMail(callControl);
				mobility.setVideo(diversion);
				mobility.setSharing(sharing);
				mobility.setRoaming(validationEnabled);
				mobility.setFeatures(validationCodes);
			}
			else{
				// No mobility root: null here turns into NetworkProblemException below.
				mobility = null;
			}
		} catch (Exception ex) {
			mobility = null;
			Logger2.error(logTag, "cannot parse BroadWorksMobility", ex);
		}
		if (mobility == null) {
			throw new NetworkProblemException();
		}
		return mobility;
	}

	/**
	 * Builds a CallLog from a plain or enhanced call log response and gives each entry the type of
	 * the section it sits in; throws NetworkProblemException on any failure.
	 */
	public static CallLog parseCallLogs(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		CallLog call_log = new CallLog();
		try {
			int event = parser.getEventType();
			String tag = null;
			// One CallRecord is filled across the TEXT events of an entry and replaced by a fresh
			// one once it is added, so entries never share an object.
			CallRecord call = new CallRecord();
			// -1 stays as the type of any entry seen before a received, placed or missed section
			// starts.
			int type = -1;
			boolean logs = false, entry = false;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// call types: received 64, placed 128, missed 32
					if ("CallLogs".equals(tag) || "EnhancedCallLogs".equals(tag)) {
						logs = true;
					} else if ("received".equals(tag)) {
						entry = false;
						type = 64;
					} else if ("placed".equals(tag)) {
						entry = false;
						type = 128;
					} else if ("missed".equals(tag)) {
						entry = false;
						type = 32;
					} else if ("callLogsEntry".equals(tag) || "enhancedCallLogsExtendedEntry".equals(tag)) {
						entry = true;
						// Selected marks records that came from enhancedCallLogsExtendedEntry
						// elements; plain callLogsEntry records get false.
						call.setSelected("enhancedCallLogsExtendedEntry".equals(tag));
					}
					break;
				case XmlPullParser.TEXT:
					// Fields are taken only inside a log root and after an entry start. The
					// element names of both entry forms are accepted side by side, e.g. name or
					// callingPresentationName.
					if (logs && entry) {
						if ("name".equals(tag) || "callingPresentationName".equals(tag)){
							call.setName(parser.getText());
						}
						else if ("phoneNumber".equals(tag) || "callingPresentationNumber".equals(tag)){
							call.setNumber(parser.getText());
						}
						else if ("time".equals(tag))
							call.setDate(parseDate(parser.getText()));
						else if ("callLogId".equals(tag))
							call.setCallId(parser.getText());
						else if ("subscriberType".equals(tag))
							call.setExtraName(parser.getText());
						else if ("dialedNumber".equals(tag)){
							call.setAltNumber(parser.getText());
						}
						else if ("calledNumber".equals(tag)){
							call.setAccountCode(parser.getText());
						}
						else if ("calledDirectoryName".equals(tag)){
							call.setAltName(parser.getText());
						}
						else if ("calledGroupId".equals(tag)){
							call.setSubject(parser.getText());
						}
						else if ("connectedNumber".equals(tag)){
							call.setExtraInfo(parser.getText());
						}
						else if ("connectedName".equals(tag)){
							call.setRemoteParty(parser.getText());
						}
						else if ("basicCallType".equals(tag)){
							call.setLocalNumber(parser.getText());
						}
						else if ("startTime".equals(tag)){
							// Timestamps are read as whole numbers. Non-numeric text throws
							// NumberFormatException, which fails the whole log with
							// NetworkProblemException.
							call.setTimestamp(Long.parseLong(parser.getText()));
						}
						else if ("answerTime".equals(tag)){
							call.setStartTime(Long.parseLong(parser.getText()));
						}
						else if ("releaseTime".equals(tag)){
							call.setEndTime(Long.parseLong(parser.getText()));
						}
						else if ("securityClassification".equals(tag)){
							call.setOwner(parser.getText());
						}
						else if ("redirectingNumber".equals(tag)){
							call.setForwardedFrom(parser.getText());
						}
						else if ("redirectingName".equals(tag)){
							call.setDirection(parser.getText());
						}
						else if ("redirectingReason".equals(tag)){
							call.setGroupType(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// The type is applied when the entry closes, from the section started most
					// recently; e.g. an entry inside placed gets 128.
					if (logs && ("callLogsEntry".equals(tag) || "enhancedCallLogsExtendedEntry".equals(tag))) {
						call.setType(type);
						call_log.addCall(call);
						call = new CallRecord();
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			call_log = null;
			Logger2.error(logTag, "parseCallLogXmlResponse", ex);
		}
		if (call_log == null) {
			throw new NetworkProblemException();
		}
		// Reached only on success; the order comes from CallLog.sortCalls.
		call_log.sortCalls();
		return call_log;
	}

	/**
	 * Reads an RFC 3339 date-time into a Time created for UTC and converts it to a Date. A
	 * TimeFormatException is logged and the current time is returned, so a bad format gives a Date
	 * rather than null.
	 */
	private static Date parseDate(String dateTime) {

		Date date = null;
		try {
			Time time = new Time("UTC");
			time.parse3339(dateTime);
			date = new Date(time.toMillis(true));
			return date;
		} catch (TimeFormatException e) {
			Logger2.warn("CommonFunction", "date=" + dateTime);
			Logger2.warn("CommonFunction", e.toString());
		}
		date = new Date();
		return date;
	}

	/**
	 * Appends each enterprise directory entry to the caller's list and returns
	 * totalAvailableRecords, or 0 when the root or the total is absent; fails with
	 * NetworkProblemException on parse errors.
	 */
	public static int parseEnterpriseDirectoryTotal(Reader in,
			ArrayList<Contact> directory) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		// open marks the enterprise root and file the first entry element. file stays true
		// afterwards, so later fields under the root are written to the pending contact.
		boolean error = false, open = false, file = false;
		Contact contact = new Contact();
		String dName = null, dValue = null, title = null;
		try {
			int event = parser.getEventType();
			String tag = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// Root and entry element names come from DirectoryType.ENTERPRISE, so both
					// must match the response.
					if (DirectoryType.ENTERPRISE.getXsiType().equals(tag)) {
						open = true;
					}
					else if (DirectoryType.ENTERPRISE.getElementName().equals(tag)) {
						file = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (open) {
						// The total is read anywhere under the root, whether before or between
						// entries.
						if ("totalAvailableRecords".equals(tag)) {
							dValue = parser.getText();
						}
						if (file) {
							// First and last names are held in title and dName and applied only
							// when the entry closes.
							if ("firstName".equals(tag)) {
								title = parser.getText();
							}
							else if ("lastName".equals(tag)) {
								dName = parser.getText();
							}
							else if ("number".equals(tag)) {
								// The remaining fields go to the Contact setter paired with each
								// element here, e.g. number to setMobile and extension to setWork;
								// readers of these contacts must use the same pairing.
								contact.setMobile(parser.getText());
							}
							else if ("extension".equals(tag)){
								contact.setWork(parser.getText());
							}
							else if ("mobile".equals(tag)){
								contact.setHome(parser.getText());
							}
							else if ("impId".equals(tag)){
								contact.setTitle(parser.getText());
							}
							else if ("userId".equals(tag)){
								contact.setEmail(parser.getText());
							}
							else if ("emailAddress".equals(tag)){
								contact.setSuffix(parser.getText());
							}
							else if ("addressLine1".equals(tag)){
								contact.setCompany(parser.getText());
							}
							else if ("addressLine2".equals(tag)){
								contact.setDepartment(parser.getText());
							}
							else if ("city".equals(tag)){
								contact.setJobTitle(parser.getText());
							}
							else if ("state".equals(tag)){
								contact.setWebsite(parser.getText());
							}
							else if ("zip".equals(tag)){
								contact.setStreet(parser.getText());
							}
							else if ("country".equals(tag)){
								contact.setCity(parser.getText());
							}
							else if ("bridgeId".equals(tag)){
								contact.setCountry(parser.getText());
							}
							else if ("roomId".equals(tag)){
								contact.setRegion(parser.getText());
							}
							else if ("groupId".equals(tag)){
								contact.setPhoneticMiddle(parser.getText());
							}
							else if ("title".equals(tag)){
								contact.setPostalCode(parser.getText());
							}
							else if ("yahooId".equals(tag)){
								contact.setSipAddress(parser.getText());
							}
							else if ("location".equals(tag)){
								contact.setNotes(parser.getText());
							}
							else if ("department".equals(tag)){
								contact.setNickname(parser.getText());
							}
							else if ("pager".equals(tag)){
								contact.setUri(parser.getText());
							}
							else if ("hiranganaFirstName".equals(tag)){
								contact.setPhoneticGiven(parser.getText());
							}
							else if ("hiranganaLastName".equals(tag)){
								contact.setPhoneticFamily(parser.getText());
							}
							else if ("personalPhone".equals(tag)){
								contact.setAltName(parser.getText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// At entry end the names are applied and the contact appended. A new Contact
					// and cleared names stop the next entry from altering the added object or
					// inheriting its names.
					if (open && DirectoryType.ENTERPRISE.getElementName().equals(tag)) {
						contact.setGivenName(title);
						contact.setFamilyName(dName);
						directory.add(contact);
						contact = new Contact();
						title = dName = null;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			error = true;
			Logger2.error(logTag, "parseDirTotalXmlResponse", ex);
		}
		// Contacts appended before a failure remain in the caller's list even though the call
		// throws.
		if (error) {
			throw new NetworkProblemException();
		}
		// E.g. total text 42 returns 42. Non-numeric text makes Integer.valueOf throw
		// NumberFormatException here, outside the try, so it reaches the caller as is.
		if (open && !TextUtils.isEmpty(dValue)) {
			return Integer.valueOf(dValue);
		}
		return 0;
	}

	/**
	 * Parses any non-enterprise directory response the same way but keeps only the name and number
	 * of each entry; enterprise responses are handed to parseEnterpriseDirectoryTotal.
	 */
	public static int parseDirectoryTotal(Reader in,
			 ArrayList<Contact> directory,
			 DirectoryType type) throws XsiException {
		if(DirectoryType.ENTERPRISE.equals(type)) {
			return parseEnterpriseDirectoryTotal(in, directory);
		}
		XmlPullParser parser = createPullParser(in);
		boolean error = false, open = false, file = false;
		Contact contact = new Contact();
		String dValue = null, title = null;
		try {
			int event = parser.getEventType();
			String tag = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// Root and entry names come from the given type. A null type fails at the
					// first start tag and ends as NetworkProblemException.
					if (type.getXsiType().equals(tag)) {
						open = true;
					}
					else if (type.getElementName().equals(tag)) {
						file = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (open) {
						if ("totalAvailableRecords".equals(tag)) {
							dValue = parser.getText();
						}
						if (file) {
							if ("name".equals(tag)) {
								title = parser.getText();
							} 
							else if ("number".equals(tag)) {
								contact.setMobile(parser.getText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (open && type.getElementName().equals(tag)) {
						// The entry name serves as both the given name and the sort key.
						contact.setGivenName(title);
						contact.setSortKey(title);
						directory.add(contact);
						contact = new Contact();
						title = null;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			error = true;
			Logger2.error(logTag, "parseDirTotalXmlResponse", ex);
		}
		if (error) {
			throw new NetworkProblemException();
		}
		// Same total rule as the enterprise parser: 0 when the root or the total is missing.
		if (open && !TextUtils.isEmpty(dValue)) {
			return Integer.valueOf(dValue);
		}
		return 0;
	}

	/**
	 * Lists the user's conference bridges, one MeetMeBridge per userBridge element, in document
	 * order.
	 */
	public static ArrayList<MeetMeBridge> parseMeetMeBridges(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		// error begins true and is cleared only after the loop ends without an exception, so any
		// parse failure leads to the throw below.
		boolean error = true, open = false;
		String cId = null;
		String name = null;
		String tPhone = null;
		String ext = null;
		String bridgeUri = null;
		boolean active = false;
		ArrayList<MeetMeBridge> bridges = new ArrayList<MeetMeBridge>();
		try {
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("MeetMeConferencingUserBridges".equals(tag)) {
						open = true;
					}
					else if("userBridge".equals(tag)){
						// Each userBridge start clears the fields, so a bridge missing an element
						// gets null or false rather than the previous bridge's value.
						cId = name = tPhone = ext = bridgeUri = null;
						active = false;
					}
					break;
				case XmlPullParser.TEXT:
					if (open) {
						if ("bridgeId".equals(tag)){
							cId = parser.getText();
						}
						else if ("name".equals(tag)) {
							name = parser.getText();
						}
						else if ("phoneNumber".equals(tag)) {
							tPhone = parser.getText();
						}
						else if ("extension".equals(tag)) {
							ext = parser.getText();
						}
						else if ("bridgeUri".equals(tag)) {
							bridgeUri = parser.getText();
						}
						else if("isActive".equals(tag)){
							// Boolean.parseBoolean gives true only for true in any letter case.
							active = Boolean.parseBoolean(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (open && "userBridge".equals(tag)) {
						// A bridge is built when its userBridge closes, from the values gathered
						// since its start.
						bridges.add(new MeetMeBridge(cId, name, tPhone, ext, bridgeUri, active));
					}
					tag = null;
					break;
				}
			}
			error = false;
		} catch (Exception ex) {
			Logger2.error(logTag, "parseMeetMeConferenceBridgeData", ex);
		}
		if (error) {
			throw new NetworkProblemException();
		}
		return bridges;
	}
	
	/**
	 * Lists the conferences of one bridge and attaches the given bridge to each BridgeData, in
	 * document order; same failure rule as parseMeetMeBridges.
	 */
	public static ArrayList<BridgeData> parseMeetMeConferences(Reader in, MeetMeBridge bridge) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		boolean error = true, open = false;
		String cId = null;
		String title = null;
		String type = null;
		String start = null;
		String bridgeUri = null;
		boolean active = false;
		ArrayList<BridgeData> conferences = new ArrayList<BridgeData>();
		try {
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("MeetMeConferencingUserConferences".equals(tag)) {
						open = true;
					}
					else if("userConference".equals(tag)){
						// Per-conference reset, as for bridges, so absent elements yield null or
						// false.
						cId = title = type = start = bridgeUri = null;
						active = false;
					}
					break;
				case XmlPullParser.TEXT:
					if (open) {
						if ("conferenceId".equals(tag)){
							cId = parser.getText();
						}
						else if ("title".equals(tag)) {
							title = parser.getText();
						}
						else if ("type".equals(tag)) {
							type = parser.getText();
						}
						else if ("startTime".equals(tag)) {
							start = parser.getText();
						}
						else if ("conferenceUri".equals(tag)) {
							bridgeUri = parser.getText();
						}
						else if("isActive".equals(tag)){
							active = Boolean.parseBoolean(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (open && "userConference".equals(tag)) {
						// Argument order here is bridge, id, title, type, active flag, start time,
						// URI; the start time is passed on as raw text.
						conferences.add(new BridgeData(bridge, cId, title, type, active, start, bridgeUri));
					}
					tag = null;
					break;
				}
			}
			error = false;
		} catch (Exception ex) {
			Logger2.error(logTag, "parseMeetMeConferenceBridgeData", ex);
		}
		if (error) {
			throw new NetworkProblemException();
		}
		return conferences;
	}
	
	/**
	 * Copies the moderator and security PINs from a conference response onto the given conference.
	 * It throws nothing, because even createPullParser's exceptions are caught and logged; the
	 * conference is left unchanged when reading fails before the root closes.
	 */
	public static void parseMeetMeConferencePins(Reader in, BridgeData conference){
		try{
			XmlPullParser parser = createPullParser(in);
			boolean open = false;
			String mPin = null;
			String sPin = null;
			int event = parser.getEventType();
			String tag = null;
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("MeetMeConferencingConference".equals(tag)){
						open = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(open){
						if("moderatorPin".equals(tag)){
							mPin = parser.getText();
						}
						else if("securityPin".equals(tag)){
							sPin = parser.getText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// Both PINs are written only when the root closes, each null if its element
					// was absent.
					if(open && "MeetMeConferencingConference".equals(tag)){
						conference.setModeratorPin(mPin);
						conference.setSecurityPin(sPin);
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
		}
		catch(Exception ex){
			Logger2.error(logTag, "parseMeetMeConferenceBridgeData", ex);
		}
	}

	/**
	 * Reads one forwarding-type service into a CallForwarding. feature picks the root element
	 * through FeatureCodes.nameForCode and decides which number and ring count elements are used.
	 */
	public static CallForwarding parseCallForwardingServices(Reader in, int feature) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		boolean open = false;
		String phone = null;
		final String tag = FeatureCodes.nameForCode(feature);
		boolean enabled = false, rClip = false;
		// Ring count used unless feature 202 supplies numberOfRings.
		int rings = 3;
		CallForwarding option = null;
		try {
			String textTag = null;
			int event;
			for (event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					textTag = parser.getName();
					// Fields are read only after the feature's own root element has started.
					if (tag.equals(textTag)) {
						open = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (open) {
						if ("forwardToPhoneNumber".equals(textTag)) {
							// only the features that forward to a phone number
							if((feature == 201) || (feature == 202) || 
									(feature == 203) || (feature == 204)) {
								phone = parser.getText();
							}
						}
						else if("remoteOfficeNumber".equals(textTag)){
							// For feature 205 the number comes from remoteOfficeNumber instead of
							// forwardToPhoneNumber.
							if(feature == 205) {
								phone = parser.getText();
							}
						}
						else if("numberOfRings".equals(textTag)){
							if(feature == 202) {
								// Non-numeric ring text throws NumberFormatException and fails the
								// call with NetworkProblemException.
								rings = Integer.parseInt(parser.getText());
							}
						}
						else if ("active".equals(textTag))
							enabled = "true".equalsIgnoreCase(parser.getText());
						else if ("ringSplash".equals(textTag))
							rClip = "true".equalsIgnoreCase(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Only the tag name is cleared here; open is kept.
					textTag = null;
					break;
				}
			}
			// Without the feature's root no CallForwarding is built, and the call throws.
			if(open) {
				option = new CallForwarding(enabled, phone, rClip, rings);
			}
		} catch (Exception ex) {
			Logger2.error(logTag, "parseServicesXmlResponse", ex);
		}
		if (option == null) {
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseServicesXmlResponse#finished");
		return option;
	}
	
	/**
	 * Reads voice messaging settings into a FormField; throws NetworkProblemException when the
	 * VoiceMessaging root is absent or reading fails.
	 */
	public static FormField parseVoiceMailServices(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		FormField voicemail = null;
		try {
			boolean enabled = false;
			boolean sendNotifyEmail = false;
			boolean sendCarbonCopy = false;
			boolean transferOnZero = false;
			boolean alwaysRedirect = false;
			boolean busyRedirect = false;
			boolean noAnswerRedirect = false;
			boolean usePhoneIndicator = false;
			boolean outOfPrimaryZone = false;
			String notifyEmail = null;
			String carbonCopyEmail = null;
			String processing = null;
			String deliveryEmail = null;
			String transferPhoneNumber = null;
			boolean open = false;
			String tag = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("VoiceMessaging".equals(tag))
						open = true;
					break;
				case XmlPullParser.TEXT:
					if (open) {
						// Independent ifs are used, but since tag holds a single name, at most one
						// matches per TEXT event.
						if ("active".equals(tag))
							enabled = "true".equalsIgnoreCase(parser.getText());
						if ("voiceMessageNotifyEmailAddress".equals(tag))
							notifyEmail = parser.getText(); 
						if ("voiceMessageCarbonCopyEmailAddress".equals(tag))
							carbonCopyEmail = parser.getText(); 
						if ("alwaysRedirectToVoiceMail".equals(tag))
							alwaysRedirect = "true".equalsIgnoreCase(parser.getText());
						if ("busyRedirectToVoiceMail".equals(tag))
							busyRedirect = "true".equalsIgnoreCase(parser.getText());
						if ("noAnswerRedirectToVoiceMail".equals(tag))
							noAnswerRedirect = "true".equalsIgnoreCase(parser.getText());
						if ("processing".equals(tag))
							processing = parser.getText(); 
						if ("voiceMessageDeliveryEmailAddress".equals(tag))
							deliveryEmail = parser.getText(); 
						if ("usePhoneMessageWaitingIndicator".equals(tag))
							usePhoneIndicator = "true".equalsIgnoreCase(parser.getText());
						if ("sendVoiceMessageNotifyEmail".equals(tag))
							sendNotifyEmail = "true".equalsIgnoreCase(parser.getText());
						if ("sendCarbonCopyVoiceMessage".equals(tag))
							sendCarbonCopy = "true".equalsIgnoreCase(parser.getText());
						if ("transferOnZeroToPhoneNumber".equals(tag))
							transferOnZero = "true".equalsIgnoreCase(parser.getText());
						if ("transferPhoneNumber".equals(tag))
							transferPhoneNumber = parser.getText();
						if ("outOfPrimaryZoneRedirectToVoiceMail".equals(tag))
							outOfPrimaryZone = "true".equalsIgnoreCase(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			// Text settings are applied only when non-empty, leaving FormField's own values
			// otherwise. Boolean settings are applied every time and are false when absent.
			if (open) {
				voicemail = new FormField();
				voicemail.setActive(enabled);
				if(!TextUtils.isEmpty(notifyEmail))
					voicemail.setNotifyEmailAddress(notifyEmail);
				if(!TextUtils.isEmpty(carbonCopyEmail))
					voicemail.setCarbonCopyEmailAddress(carbonCopyEmail);
				if(!TextUtils.isEmpty(processing))
					voicemail.setProcessing(processing);
				if(!TextUtils.isEmpty(deliveryEmail))
					voicemail.setDeliveryEmailAddress(deliveryEmail);
				if(!TextUtils.isEmpty(transferPhoneNumber))
					voicemail.setTransferPhoneNumber(transferPhoneNumber);
				voicemail.setAlwaysRedirectToVoiceMail(alwaysRedirect);
				voicemail.setBusyRedirectToVoiceMail(busyRedirect);
				voicemail.setNoAnswerRedirectToVoiceMail(noAnswerRedirect);
				voicemail.setUsePhoneMessageWaitingIndicator(usePhoneIndicator);
				voicemail.setSendNotifyEmail(sendNotifyEmail);
				voicemail.setSendCarbonCopy(sendCarbonCopy);
				voicemail.setTransferOnZero(transferOnZero);
				voicemail.setOutOfPrimaryZoneRedirectToVoiceMail(outOfPrimaryZone);
			}
		} catch (Exception ex) {
			voicemail = null;
			Logger2.error(logTag, "parseVoiceMailEnabledServiceRequest", ex);
		}
		if (voicemail == null) {
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseVoiceMailEnabledServiceRequest#finished");
		return voicemail;
	}
	
	/**
	 * Returns the active flag of the CallWaiting service, using CallSettings2 only as a holder
	 * under the code 212; throws when the root is absent or reading fails.
	 */
	public static boolean parseCallWaitingEnabled(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		CallSettings2 settings = new CallSettings2();
		try {
			String tag = null;
			boolean enabled = false;
			boolean callWaiting = false;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("CallWaiting".equals(tag)) {
						callWaiting = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (callWaiting) {
						if ("active".equals(tag))
							enabled = "true".equalsIgnoreCase(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			// E.g. active True under CallWaiting returns true, a missing active returns false, and
			// a missing root throws.
			if (callWaiting) {
				settings.setEnabled(212, enabled);
			}
			else{
				settings = null;
			}
		} catch (Exception ex) {
			settings = null;
			Logger2.error(logTag, "parseBroadWorksEnabledServicesXmlResponse", ex);
		}
		if (settings == null) {
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseBroadWorksEnabledServicesXmlResponse#finished");
		return settings != null ? settings.isEnabled(212)
				: false;
	}
	
	/**
	 * Returns the active flag of the RemoteOffice service, held in CallSettings2 under code 205;
	 * same rules as parseCallWaitingEnabled.
	 */
	public static boolean parseRemoteOfficeEnabled(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		CallSettings2 settings = new CallSettings2();
		try {
			String tag = null;
			boolean enabled = false;
			boolean remOffice = false;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("RemoteOffice".equals(tag)) {
						remOffice = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (remOffice) {
						if ("active".equals(tag))
							enabled = "true".equalsIgnoreCase(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			if (remOffice) {
				settings.setEnabled(205, enabled);
			}
			else{
				settings = null;
			}
		} catch (Exception ex) {
			settings = null;
			Logger2.error(logTag, "parseBroadWorksEnabledServicesXmlResponse", ex);
		}
		if (settings == null) {
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseBroadWorksEnabledServicesXmlResponse#finished");
		return settings != null ? settings.isEnabled(205)
				: false;
	}
	
	/**
	 * Builds the simultaneous-ring listing: an active flag, a complete flag taken from the
	 * incomingCalls text, and one entry per simRingLocation holding its address and confirmation
	 * flag.
	 */
	public static DirectoryListing parseSimRingServices(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		boolean enabled = false, callerPolicy = false, locationPolicy = false, location = false, criteria = false, confirmationRequired = false;
		DirectoryListing locations = new DirectoryListing();
		locations.setItems(new ArrayList<ListingEntry>());
		ListingEntry loc = null;
		String phone = null, policy = null;
		try{
			int event = parser.getEventType();
			String tag = null;
			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("SimultaneousRingPersonal".equals(tag)) {
						locationPolicy = true;
					}
					else if("simRingLocations".equals(tag)) {
						location = false;
						criteria = true;
					}
					else if("simRingLocation".equals(tag)){
						if(location){
							loc = new ListingEntry();
							if(phone != null)
								loc.setName(phone);
							loc.setSelected(confirmationRequired);
							locations.getItems().add(loc);
						}
						phone = null;
						location = true;
						confirmationRequired = false;
					}
					else if("criteriaActivation".equals(tag)){
						callerPolicy = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(locationPolicy){
						if("incomingCalls".equals(tag)) {
							policy = parser.getText();
						}
						else if("active".equals(tag)) {
							// the active state of a criteria activation is not used
							if(!callerPolicy) {
								enabled = "True".equalsIgnoreCase(parser.getText());
							}
						}
						// Addresses and confirmation flags are read only after simRingLocations
						// has started.
						if(criteria){
							if("address".equals(tag)){
								phone = parser.getText();
							}
							else if("answerConfirmationRequired".equals(tag)){
								confirmationRequired = "True".equalsIgnoreCase(parser.getText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("criteriaActivation".equals(tag)){
						callerPolicy = false;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
			if(locationPolicy){
				locations.setActive(enabled);
				// complete is true only for the incomingCalls text Do not Ring if on a Call,
				// compared ignoring case; absent text gives false.
				locations.setComplete(policy != null && policy.equalsIgnoreCase("Do not Ring if on a Call"));
				// Flushes the final pending location, which has no following start tag to trigger
				// it.
				if(location){
					loc = new ListingEntry();
					if(phone != null)
						loc.setName(phone);
					loc.setSelected(confirmationRequired);
					locations.getItems().add(loc);
				}
			}
			else{
				// No SimultaneousRingPersonal root: null here makes the method throw.
				locations = null;
			}
		}
		catch(Exception ex){
			locations = null;
			Logger2.error(logTag, "parseSimRingServicesXmlResponse", ex);
		}
		if(locations == null){
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseSimRingServicesXmlResponse#finished");
		return locations;
	}
	
	/**
	 * Builds the anywhere-location list. It holds the click-to-dial alert flag as visible, one
	 * CallAppearance per location with its description, number and active flag, and an enabled
	 * flag derived from the locations.
	 */
	public static CallAppearanceState parseAnywhereServices(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		boolean anywhere = false;
		boolean enabled = false;
		boolean alertAll = false;
		CallAppearanceState locations = new CallAppearanceState();
		locations.setCallAppearances(new ArrayList<CallAppearance>());
		CallAppearance location = null;
		boolean isLocation = false, policy = false, isPrimary = false;
		String address = null, phone = null;
		try{
			String tag = null;
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("BroadWorksAnywhere".equals(tag)) {
						anywhere = true;
					}
					else if("locations".equals(tag)) {
						// Entering locations clears isLocation, so nothing is flushed at the first
						// location start.
						isLocation = false;
						policy = true;
					}
					else if("location".equals(tag)){
						// Same deferred write as the sim-ring parser: a location is added when the
						// next one starts, with the fields gathered since its own start.
						if(isLocation){
							location = new CallAppearance();
							if(address != null) {
								location.setAddress(address);
							}
							if(phone != null) {
								location.setName(phone);
							}
							location.setPrimary(isPrimary);
							locations.getCallAppearances().add(location);
						}
						address = phone = null;
						isLocation = true;
						isPrimary = false;
					}
					else if("criteriaActivations".equals(tag)){
						// enabled here only marks being inside criteriaActivations, where all text
						// is skipped. It is reset at the end tag and is not the result's enabled
						// flag.
						enabled = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(anywhere && !enabled){
						if("alertAllLocationsForClickToDialCalls".equals(tag)){
							alertAll = "True".equalsIgnoreCase(parser.getText());
						}
						if(policy){
							if("description".equals(tag)) {
								address = parser.getText();
							}
							else if("phoneNumber".equals(tag)){
								phone = parser.getText();
							}
							else if("active".equals(tag)){
								// A location's active text is stored as its primary flag.
								isPrimary = "True".equalsIgnoreCase(parser.getText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("criteriaActivations".equals(tag)){
						enabled = false;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
			if(anywhere){
				locations.setVisible(alertAll);
				// Adds the last location, which no later start tag flushes.
				if(isLocation){
					location = new CallAppearance();
					if(address != null) {
						location.setAddress(address);
					}
					if(phone != null) {
						location.setName(phone);
					}
					location.setPrimary(isPrimary);
					locations.getCallAppearances().add(location);
				}
			}
			else{
				locations = null;
			}
		}
		catch(Exception ex){
			locations = null;
			Logger2.error(logTag, "parseBroadWorksAnywhereServicesXmlResponse", ex);
		}
		if(locations == null){
			throw new NetworkProblemException();
		}
		// The state counts as enabled when at least one location is primary; e.g. actives false
		// and True give enabled true, and no locations give false.
		boolean active = false;
		for(CallAppearance loc: locations.getCallAppearances()){
			if(loc.isPrimary()){
				active = true;
				break;
			}
		}
		locations.setEnabled(active);
		Logger2.info(logTag, "parseBroadWorksAnywhereServicesXmlResponse#finished");
		return locations;
	}
	
	/**
	 * Reads one anywhere location, ignoring everything inside criteriaActivation; throws when the
	 * BroadWorksAnywhereLocation root is absent.
	 */
	public static CallAppearance parseAnywhereLocation(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		boolean open = false, validation = false, clickToDial = false, hidden = false, confirmation = false, policy = false;
		CallAppearance loc = new CallAppearance();
		String address = null, phone = null;
		try{
			String tag = null;
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("BroadWorksAnywhereLocation".equals(tag)) {
						open = true;
					}
					else if("criteriaActivation".equals(tag)){
						// policy spans criteriaActivation, so its active and other flags are not
						// mixed with the location's own.
						policy = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(open && !policy){
						if("description".equals(tag)) {
							address = parser.getText();
						}
						else if("phoneNumber".equals(tag)){
							phone = parser.getText();
						}
						else if("active".equals(tag)){
							clickToDial = "True".equalsIgnoreCase(parser.getText());
						}
						else if("broadworksCallControl".equals(tag)){
							hidden = "True".equalsIgnoreCase(parser.getText());
						}
						else if("useDiversionInhibitor".equals(tag)){
							confirmation = "True".equalsIgnoreCase(parser.getText());
						}
						else if("answerConfirmationRequired".equals(tag)){
							validation = "True".equalsIgnoreCase(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("criteriaActivation".equals(tag)){
						policy = false;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
			if(open){
				if(address != null) {
					loc.setAddress(address);
				}
				if(phone != null) {
					loc.setName(phone);
				}
				// As in the location list and the settings screens: primary is the location's
				// active flag, active its broadworksCallControl flag.
				loc.setPrimary(clickToDial);
				loc.setActive(hidden);
				// useDiversionInhibitor goes to setHidden and answerConfirmationRequired to
				// setRegistered.
				loc.setHidden(confirmation);
				loc.setRegistered(validation);
			}
			else{
				loc = null;
			}
		}
		catch(Exception ex){
			loc = null;
			Logger2.error(logTag, "cannot parse BroadWorksAnywhereLoc", ex);
		}
		if(loc == null){
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");
		return loc;
	}
	
	/**
	 * Lists the service names under Services as licenses and marks each name FeatureCodes knows as
	 * dirty in a fresh CallSettings2; throws when the root is absent.
	 */
	public static CallSettings2 parseServices(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		CallSettings2 settings = new CallSettings2();
		try {
			String tag = null;
			ArrayList<String> licenses = new ArrayList<String>();
			int event = parser.getEventType();
			boolean services = false;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("Services".equals(tag)) {
						services = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (services){
						if("name".equals(tag)){
							String name = parser.getText();
							if(name != null){
								licenses.add(name);
								// Names without a feature code are kept only in the licenses list.
								Integer featureCode = FeatureCodes.codeForName(name);
								if(featureCode != null){
									settings.markDirty(featureCode.intValue());
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			if (services) {
				settings.setLicenses(licenses);
			}
			else{
				settings = null;
			}
		} catch (Exception ex) {
			settings = null;
			Logger2.error(logTag, "parseServicesXmlResponse", ex);
		}
		if (settings == null) {
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseServicesXmlResponse#finished");
		return settings;
	}
	
	/**
	 * Returns the text of the imrn element; its absence or any failure throws
	 * NetworkProblemException.
	 */
	public static String parseImrn(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		String name = null;
		boolean open = false;
		try {
			String tag = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("imrn".equals(tag)) {
						open = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(open && "imrn".equals(tag)){
						name = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			// This exception is caught just below, logged, and replaced by a new
			// NetworkProblemException.
			if(!open || name == null){
				throw new NetworkProblemException();
			}
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse call session response!", ex);
			throw new NetworkProblemException();
		}
		return name;
	}
	
	/**
	 * Builds a BridgeData from a conference info response, taking the id and PINs from the
	 * response and the title, bridge and start time from the caller.
	 */
	public static BridgeData parseConferenceInfo(String title, MeetMeBridge bridge, Reader in, String startTime) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		String conferenceId = null, moderatorPin = null, securityPin = null;
		boolean open = false;
		try {
			String tag = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("MeetMeConferencingConferenceInfo".equals(tag)) {
						open = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(open){
						if("conferenceId".equals(tag)){
							conferenceId = parser.getText();
						}
						else if("moderatorPin".equals(tag)) {
							moderatorPin = parser.getText();
						}
						else if("securityPin".equals(tag)){
							securityPin = parser.getText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			if(open){
				// Type is fixed as Reservationless and active as true. The URI is the bridge URI
				// plus /conference/ and the id; e.g. bridge URI b and id 12 give b/conference/12,
				// and a missing id gives text ending in null.
				BridgeData conference = new BridgeData(bridge, conferenceId, title, "Reservationless", true, startTime, bridge.getBridgeUri() + "/conference/" + conferenceId);
				conference.setModeratorPin(moderatorPin);
				conference.setSecurityPin(securityPin);
				return conference;
			}
			else{
				// Thrown inside the try, so it is logged and rethrown as a new
				// NetworkProblemException, like any other failure such as a null bridge.
				throw new NetworkProblemException();
			}
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse call session response!", ex);
			throw new NetworkProblemException();
		}
	}
	
	/**
	 * Only the first element is checked; the rest of the reader is not read, so malformed content
	 * after it passes.
	 */
	public static void validateResponse(Reader in) throws XsiException{
		createPullParser(in); // throws if the response is missing or an error response
	}
	
	/**
	 * Returns the call id and external tracking id from CallStartInfo as Credentials, each null if
	 * its element is absent; throws when the root is missing or reading fails.
	 */
	public static Credentials parseCallStartInfo(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		String id = null, trackingId = null;
		boolean open = false;
		try {
			String tag = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("CallStartInfo".equals(tag)) {
						open = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(open){
						if("callId".equals(tag)){
							id = parser.getText();
						}
						else if("externalTrackingId".equals(tag)){
							trackingId = parser.getText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			if(!open){
				throw new NetworkProblemException();
			}
			return new Credentials(id, trackingId);
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse call start response!", ex);
			throw new NetworkProblemException();
		}
	}
	
	/**
	 * Lists access devices, one ClientInfo per device. It walks nested loops instead of a flat
	 * event loop: the outer one runs until the AccessDevices end tag, an inner one per device
	 * until its accessDevice end tag, and another for the credentials block.
	 */
	public static ArrayList<ClientInfo> parseAccessDevices(Reader in) throws XsiException {
		ArrayList<ClientInfo> clients = new ArrayList<ClientInfo>();
		XmlPullParser parser = createPullParser(in);
		try{
			int event = parser.getEventType();
			// The parser sits on the root start tag left by createPullParser, so the first next
			// below moves into the children.
			String tag = parser.getName();
			while(event != XmlPullParser.END_TAG || !"AccessDevices".equals(tag)){
				event = parser.next();
				tag = parser.getName();
				switch(event){
				case XmlPullParser.START_TAG:
					// Any start tag at this level is taken as the start of a device; whitespace
					// and other events here fall through the switch.
					ClientInfo client = new ClientInfo();
					while(event != XmlPullParser.END_TAG || !"accessDevice".equals(tag)){
						// Each simple child is read by stepping to its TEXT and then to its end
						// tag; an empty element yields no TEXT and leaves the setter uncalled.
						if("deviceName".equals(tag) && event == XmlPullParser.START_TAG){
							if((event = parser.next()) == XmlPullParser.TEXT){
								// Element-to-setter pairing: deviceName to setPlatform,
								// deviceLevel to setVersion, deviceType to setDeviceName,
								// endpointType to setClientType, deviceLinePort to setClientId and
								// deviceTypeUrl to setServerName.
								client.setPlatform(parser.getText());
								parser.next(); //goes to end-tag
							}
						}
						else if("deviceLevel".equals(tag) && event == XmlPullParser.START_TAG){
							if((event = parser.next()) == XmlPullParser.TEXT){
								client.setVersion(parser.getText());
								parser.next(); //goes to end-tag
							}
						}
						else if("deviceType".equals(tag) && event == XmlPullParser.START_TAG){
							if((event = parser.next()) == XmlPullParser.TEXT){
								client.setDeviceName(parser.getText());
								parser.next(); //goes to end-tag
							}
						}
						else if("endpointType".equals(tag) && event == XmlPullParser.START_TAG){
							if((event = parser.next()) == XmlPullParser.TEXT){
								client.setClientType(parser.getText());
								parser.next(); //goes to end-tag
							}
						}
						else if("deviceLinePort".equals(tag) && event == XmlPullParser.START_TAG){
							if((event = parser.next()) == XmlPullParser.TEXT){
								client.setClientId(parser.getText());
								parser.next(); //goes to end-tag
							}
						}
						else if("deviceTypeUrl".equals(tag) && event == XmlPullParser.START_TAG){
							if((event = parser.next()) == XmlPullParser.TEXT){
								client.setServerName(parser.getText());
								parser.next(); //goes to end-tag
							}
						}
						else if("deviceUserNamePassword".equals(tag) && event == XmlPullParser.START_TAG){
							// Reads userName and password until the block's own end tag; userName
							// goes to setMode and password to setModel.
							while(event != XmlPullParser.END_TAG || !"deviceUserNamePassword".equals(tag)){
								event = parser.next();
								tag = parser.getName();
								if("userName".equals(tag) && event == XmlPullParser.START_TAG){
									if((event = parser.next()) == XmlPullParser.TEXT){
										client.setMode(parser.getText());
										event = parser.next(); //goes to end-tag
									}
								}
								else if("password".equals(tag) && event == XmlPullParser.START_TAG){
									if((event = parser.next()) == XmlPullParser.TEXT){
										client.setModel(parser.getText());
										event = parser.next(); //goes to end-tag
									}
								}
							}
						}
						// Advances inside the device; reaching the accessDevice end tag completes
						// it.
						event = parser.next();
						tag = parser.getName();
					}
					// Added even when none of its fields were present.
					clients.add(client);
				}
			}
		}
		catch(Exception ex){
			clients = null;
			Logger2.error(logTag, "Cannot parse device response!", ex);
		}
		if(clients == null){
			throw new NetworkProblemException();
		}
		return clients;
	}

	/**
	 * Returns the text of the last token element found anywhere, or null when there is none or
	 * reading fails; unlike most parsers here it does not throw once the parser is created.
	 */
	public static String parseDeviceToken(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		String token = null;
		try {
			int event = parser.getEventType();
			String tag = null;
			String value = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					if ("token".equals(tag)) {
						value = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			token = value;
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse device token", ex);
		}
		Logger2.info(logTag, "parseDeviceTokenXmlResponse#finished");
		return token;
	}

	/**
	 * Returns the recordingMode text under CallRecording; throws when the root, the element or its
	 * text is missing.
	 */
	public static String parseCallRecordingMode(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		String value = null;
		try {
			String tag = null;
			String mode = null;
			int event = parser.getEventType();
			boolean callRecording = false, recordingMode = false;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("CallRecording".equals(tag)) {
						callRecording = true;
					} else if ("recordingMode".equals(tag)) {
						recordingMode = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (callRecording && "recordingMode".equals(tag))
						mode = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			// Both flags plus text are needed: an empty recordingMode element leaves mode null,
			// which makes the call throw.
			if (callRecording && recordingMode) {
				value = mode;
			}
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse call recording", ex);
		}
		if (value == null) {
			throw new NetworkProblemException();
		}
		Logger2.info(logTag, "parseCallRecordingServicesXmlResponse#finished");
		return value;
	}

	/**
	 * Builds UserProfileData from a Profile response. Every field is set, null when its element is
	 * absent; throws when the root is missing or reading fails.
	 */
	public static UserProfileData parseProfile(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		UserProfileData profile = null;
		try {
			int event = parser.getEventType();
			String userId = null, firstName = null, lastName = null, phone = null, groupId = null, provider = null, expire = null, code = null, ext = null, email = null, impId = null, prefix = null, portalPassExp = null, fac=null, status=null;
			boolean open = false, isEnterprise = false;
			String tag = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("Profile".equals(tag)) {
						open = true;
					}
					if("serviceProvider".equals(tag)){
						// isEnterprise comes from an attribute of the serviceProvider start tag,
						// in no namespace. A missing attribute keeps false, and only true in any
						// case gives true; the element's text is read separately as the provider.
						String isEnt = parser.getAttributeValue(null, "isEnterprise");
						if(isEnt != null){
							isEnterprise = "true".equalsIgnoreCase(isEnt);
						}
					}
					break;
				case XmlPullParser.TEXT:
					// Text is read anywhere after the Profile start; registrations goes to
					// setRegistrations and fac to setFac.
					if (open) {
						if ("userId".equals(tag))
							userId = parser.getText();
						else if ("firstName".equals(tag))
							firstName = parser.getText();
						else if ("lastName".equals(tag))
							lastName = parser.getText();
						else if ("number".equals(tag))
							phone = parser.getText();
						else if ("groupId".equals(tag))
							groupId = parser.getText();
						else if ("serviceProvider".equals(tag))
							provider = parser.getText();
						else if ("passwordExpiresDays".equals(tag))
							expire = parser.getText();
						else if ("impId".equals(tag))
							impId = parser.getText();
						else if ("emailAddress".equals(tag))
							email = parser.getText();
						else if ("countryCode".equals(tag))
							code = parser.getText();
						else if ("nationalPrefix".equals(tag))
							prefix = parser.getText();
						else if ("extension".equals(tag))
							ext = parser.getText();
						else if ("portalPasswordChange".equals(tag))
							portalPassExp = parser.getText();
						else if ("registrations".equals(tag))
							status = parser.getText();
						else if ("fac".equals(tag))
							fac = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			if (open) {
				profile = new UserProfileData();
				profile.setUserId(userId);
				profile.setFirstName(firstName);
				profile.setLastName(lastName);
				profile.setOwnPhoneNumber(phone);
				profile.setGroupId(groupId);
				profile.setServiceProvider(provider);
				profile.setEnterprise(isEnterprise);
				profile.setPasswordExpiresDays(expire);
				profile.setCountryCode(code);
				profile.setExtension(ext);
				profile.setEmailAddress(email);
				profile.setImpId(impId);
				profile.setNationalPrefix(prefix);
				profile.setPortalPasswordChange(portalPassExp);
				profile.setFac(fac);
				profile.setRegistrations(status);
			}
		} catch (Exception ex) {
			profile = null;
			Logger2.error(logTag, "Cannot parse Profile", ex);
		}
		if (profile == null) {
			throw new NetworkProblemException();
		}
		return profile;
	}
	
	/**
	 * Builds a ContactGroup of call center memberships: the group name and id come from the
	 * agent's state and unavailable code, with one core Contact per callCenterDetails element. No
	 * root element is required, so an unrelated document yields an empty group rather than an
	 * error.
	 */
	public static ContactGroup parseCallCenterServices(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		ContactGroup group = new ContactGroup();
		try{
			int event = parser.getEventType();
			String tag = null, uri = null, queue = null, id = null, phone = null, exten = null;
			boolean trueish = false, falseish = false;
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					// agentACDState becomes the group name and agentUnavailableCode its id; both
					// are set after the loop, and the last occurrence wins.
					if("agentACDState".equals(tag)){
						uri = parser.getText();
					}
					else if("agentUnavailableCode".equals(tag)){
						queue = parser.getText();
					}
					else if("serviceUserId".equals(tag)){
						id = parser.getText();
					}
					else if("phoneNumber".equals(tag)){
						phone = parser.getText();
					}
					else if("extension".equals(tag)){
						exten = parser.getText();
					}
					else if("available".equals(tag)){
						trueish = "true".equalsIgnoreCase(parser.getText());
					}
					else if("isLogOffAllowed".equals(tag)){
						falseish = "true".equalsIgnoreCase(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("callCenterDetails".equals(tag)){
						// The core Contact type is named in full because the imported Contact is a
						// different class.
						com.belrito.android.xsilibrary.core.Contact member = new com.belrito.android.xsilibrary.core.Contact();
						if(id != null){
							member.setName(id);
						}
						// The phone number is preferred; the extension is used only when no
						// phoneNumber was seen for this entry.
						if(phone != null){
							member.setNumber(phone);
						}
						else if(exten != null){
							member.setNumber(exten);
						}
						// Flags are set only when true, so a false value leaves Contact's own
						// default.
						if(trueish){
							member.setFavorite(trueish);
						}
						if(falseish){
							member.setBlocked(falseish);
						}
						// The entry list is created at the first membership, so a response without
						// callCenterDetails leaves it null.
						if(group.getEntries() == null){
							group.setEntries(new ArrayList<com.belrito.android.xsilibrary.core.Contact>());
						}
						group.getEntries().add(member);
						// Reset for the next membership.
						id = phone = exten = null;
						trueish = falseish = false;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
			group.setName(uri);
			group.setId(queue);
		}
		catch(Exception ex){
			group = null;
			Logger2.error(logTag, "parseCallCenterServicesXmlResponse", ex);
		}
		if(group == null){
			throw new NetworkProblemException();
		}
		return group;
	}
	
	/**
	 * Returns the name text inside serviceInstanceProfile, the last one if there are several;
	 * throws when none is found.
	 */
	public static String parseServiceInstanceName(Reader in) throws XsiException {
		XmlPullParser parser = createPullParser(in);
		String name = null;
		try {
			String tag = null;
			String value = null;
			int event = parser.getEventType();
			boolean open = false;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("serviceInstanceProfile".equals(tag)) {
						open = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (open && "name".equals(tag))
						value = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// Leaving the profile stops later name elements from being taken.
					if ("serviceInstanceProfile".equals(tag)) {
						open = false;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
			name = value;
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse Profile", ex);
		}
		if (name == null) {
			throw new NetworkProblemException();
		}
		return name;
	}
	
	/**
	 * Builds a Configuration2 of agent unavailable codes: enabled and visible flags, plus the
	 * active codes as items, each mapped to its description through putAttribute.
	 */
	public static Configuration2 parseCallCenterUnavailableCodes(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		Configuration2 queues = new Configuration2();
		try{
			int event = parser.getEventType();
			String tag = null, validationCode = null, name = null;
			boolean trueish = false;
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					// The two flags are read anywhere; enableAgentUnavailableCodes sets enabled
					// and forceUseOfAgentUnavailableCodes sets visible.
					if("enableAgentUnavailableCodes".equals(tag)){
						queues.setEnabled("true".equalsIgnoreCase(parser.getText()));
					}
					if("forceUseOfAgentUnavailableCodes".equals(tag)){
						queues.setVisible("true".equalsIgnoreCase(parser.getText()));
					}
					if("active".equals(tag)){
						trueish = "true".equalsIgnoreCase(parser.getText());
					}
					if("code".equals(tag)){
						validationCode = parser.getText();
					}
					if("description".equals(tag)){
						name = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("unavailableCodeDetail".equals(tag)){
						// Only active codes with a code value are kept, and a missing description
						// falls back to the code; e.g. active true, code 5 and no description adds
						// item 5 mapped to 5.
						if(trueish && validationCode != null){
							// The items list is created lazily, so with no active codes getItems
							// stays null.
							if(queues.getItems() == null){
								queues.setItems(new ArrayList<String>());
							}
							if(name == null){
								name = validationCode;
							}
							queues.getItems().add(validationCode);
							queues.putAttribute(validationCode, name);
						}
						// Reset per detail so an inactive code's values never reach the next one.
						name = validationCode = null;
						trueish = false;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
		}
		catch(Exception ex){
			queues = null;
			Logger2.error(logTag, "parseCallCenterUnavailableCodeXmlResponse", ex);
		}
		if(queues == null){
			throw new NetworkProblemException();
		}
		return queues;
	}
	
	/**
	 * Reads the server's baseline version and its patched commands into a Version. serverType
	 * comes from baseline under commands under Versions, and there is one ServiceSection per
	 * patchedCommand with a uri and its version entries.
	 */
	public static Version parseServerVersion(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		String serverType = null;
		ArrayList<ServiceSection> sections = new ArrayList<ServiceSection>();
		try {
			String tag = null;
			int event = parser.getEventType();
			boolean version = false, commands = false, commandType=false, sectionOpen = false, sectionVersion = false;
			String uri = null, sectionVersionVersion = null;
			ArrayList<SectionEntry> entries = null;
			ArrayList<String> entryFeatures = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("Versions".equals(tag)) {
						version = true;
					}
					else if("commands".equals(tag)){
						if(version){
							commands = true;
						}
					}
					else if("baseline".equals(tag)) {
						if(commands){
							commandType = true;
						}
					}
					else if("patchedCommand".equals(tag)){
						// Each patchedCommand gets a fresh entries list; version elements count
						// only while one is open.
						if(commands){
							entries = new ArrayList<SectionEntry>();
							sectionOpen = true;
						}
					}
					else if("version".equals(tag)){
						if(sectionOpen){
							sectionVersion = true;
							entryFeatures = new ArrayList<String>();
						}
					}
					break;
				case XmlPullParser.TEXT:
					if("baseline".equals(tag) && commandType){
						serverType = parser.getText();
					}
					else if("uri".equals(tag) && sectionOpen){
						uri = parser.getText();
					}
					else if("value".equals(tag) && sectionVersion){
						sectionVersionVersion = parser.getText();
					}
					else if("feature".equals(tag) && sectionVersion){
						entryFeatures.add(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// A section is kept only when it had a uri; entries is then reset for the next
					// command.
					if ("patchedCommand".equals(tag)) {
						if(uri != null && entries != null){
							sections.add(new ServiceSection(uri, entries));
						}
						uri = null;
						entries = null;
						sectionOpen = false;
					}
					else if("version".equals(tag)){
						// A version entry needs a value; its features list is passed on as
						// gathered.
						if(sectionVersionVersion != null){
							entries.add(new SectionEntry(sectionVersionVersion, entryFeatures));
						}
						sectionVersionVersion = null;
						sectionVersion = false;
						entryFeatures = null;
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
			// Without the full Versions, commands, baseline nesting the result is discarded and
			// the call throws.
			if(!(version && commands && commandType)){
				serverType = null;
			}
		} catch (Exception ex) {
			serverType = null;
			Logger2.error(logTag, "Cannot parse server version", ex);
		}
		if(serverType == null){
			throw new NetworkProblemException();
		}
		return new com.belrito.android.xsilibrary.core.Version(serverType, sections);
	}

	/**
	 * Reads the bridge details and rooms of a collaborate response into a DirectoryGroup. Failures
	 * after the parser is created are logged and give null instead of an exception.
	 */
	public static DirectoryGroup parseCollaborateUvs(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		boolean roomInfo = false, isRoomsList = false;
		DirectoryGroup bridge = new DirectoryGroup();
		ArrayList<DirectoryContact> rooms = null;
		try{
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("Collaborate".equals(tag)) {
						roomInfo = true;
					}
					else if("bridgeInfo".equals(tag)){
						// isRoomsList covers both bridgeInfo and rooms, so the bridge fields are
						// read in either block.
						if(roomInfo){
							isRoomsList = true;
						}
					}
					else if("rooms".equals(tag)){
						if(roomInfo){
							rooms = new ArrayList<DirectoryContact>();
							isRoomsList = true;
						}
					}
					else if("room".equals(tag) && isRoomsList){
						rooms.add(parseRoom(tag, parser));
					}
					break;
				case XmlPullParser.TEXT:
					if(isRoomsList){
						if ("bridgeID".equals(tag))
							bridge.setBridgeId(parser.getText());
						else if ("phonenumber".equals(tag))
							bridge.setPhoneNumber(parser.getText());
						else if ("extension".equals(tag))
							bridge.setExtension(parser.getText());
						else if ("maxParticipants".equals(tag))
							bridge.setMaxParticipants(Integer.parseInt(parser.getText()));
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("bridgeInfo".equals(tag)){
						isRoomsList = false;
					}
					else if("rooms".equals(tag)){
						// Rooms are attached when the list closes.
						bridge.setRooms(rooms);
						isRoomsList = false;
					}
					tag = null;
					break;
				}
			}
		}
		catch(Exception ex){
			bridge = null;
			Logger2.error(logTag, "Cannot parse UVS data", ex);
		}
		return bridge;
	}
	
	// reads one room element; the parser is positioned on its start tag
	private static DirectoryContact parseRoom(String roomTag, XmlPullParser parser) throws Exception{
		// Fields are taken from any roomId, roomType or name element until the room's own end tag.
		DirectoryContact room = new DirectoryContact();
		String tag = roomTag;
		// Starts as START_TAG so the first pass only advances past the room start tag.
		int event = XmlPullParser.START_TAG;
		do {
			if (event == XmlPullParser.TEXT) {
				if ("roomId".equals(tag))
					room.setRoomId(parser.getText());
				else if ("roomType".equals(tag))
					room.setRoomType(parser.getText());
				else if ("name".equals(tag))
					room.setName(parser.getText());
			}
			event = parser.next();
			if(event == XmlPullParser.START_TAG){
				tag = parser.getName();
			}
			else if(event == XmlPullParser.END_TAG){
				// Clearing the tag at end tags stops whitespace between children from being read
				// as a value.
				tag = null;
			}
		} while (event != XmlPullParser.END_TAG || !roomTag.equals(parser.getName()));
		return room;
	}
	
	/**
	 * Prepares a namespace-aware pull parser on the reader, positions it on the first event, and
	 * checks the root name. A null reader, or any failure to create, feed or advance the parser,
	 * gives NetworkProblemException.
	 */
	private static XmlPullParser createPullParser(Reader in) throws XsiException{
		if(in == null){
			throw new NetworkProblemException();
		}
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness makes getName return local names, so comparisons with plain
			// names also work for prefixed elements.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(in);
			// Moves past the document start, so callers see the root start tag as their first
			// event.
			parser.next();
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot createXmlPullParser", ex);
			throw new NetworkProblemException();
		}
		String tagName = parser.getName();
		// An html root, checked ignoring case, gives a plain XsiException.
		if("html".equalsIgnoreCase(tagName)){
			throw new XsiException();
		}
		// An ErrorInfo root is read to the end and turned into an exception that is thrown here.
		if("ErrorInfo".equals(tagName)){
			throw buildErrorException(parser);
		}
		return parser;
	}
	
	/**
	 * Reads an ErrorInfo document from the current position and builds the exception to throw; it
	 * catches its own failures and does not throw itself.
	 */
	private static XsiException buildErrorException(XmlPullParser parser){
		// fail stays true if reading throws; clearlyDefined records that ErrorInfo was seen.
		boolean fail = true, clearlyDefined = false;
		int errorCode = 0;
		String errorDetail = null;
		try {
			String tag = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("ErrorInfo".equals(tag)) {
						clearlyDefined = true;
					}
					break;
				case XmlPullParser.TEXT:
					if ("summary".equals(tag)) {
						errorDetail = parser.getText();
					} else if ("errorCode".equals(tag)) {
						// A non-numeric errorCode throws, which leaves fail true but keeps any
						// summary already read.
						errorCode = Integer.parseInt(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
			fail = false;
		} catch (Exception ex) {
			Logger2.error(logTag, "Cannot parse error response!", ex);
		}
		// E.g. errorCode 12 with a summary gives an XsiRequestException with ErrorResponse(12,
		// summary), and with no errorCode the code is 0. With no summary the result is
		// NetworkProblemException if reading failed and XsiException otherwise.
		if(clearlyDefined && !TextUtils.isEmpty(errorDetail)){
			return new XsiRequestException(new ErrorResponse(errorCode, errorDetail));
		}
		return fail ? new NetworkProblemException(): new XsiException();
	}

	/**
	 * Reads personal assistant settings into an Attribute without requiring any root element.
	 * Boolean elements are compared exactly with lowercase true, so True gives false here, unlike
	 * most parsers in this class.
	 */
	public static Attribute parsePersonalAssistance(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		Attribute anywhere = new Attribute();
		try {
			int event = parser.getEventType();
			String tag = null;
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					// Pairing: presence to setName, enableExpirationTime to setEnabled,
					// expirationTime to setCurrentValue, enableTransferToAttendant to setRequired,
					// attendantNumber to setDefaultValue, ringSplash to setVisible.
					if("presence".equals(tag)) {
						anywhere.setName(parser.getText());
					}
					else if("enableExpirationTime".equals(tag)) {
						anywhere.setEnabled("true".equals(parser.getText()));
					}
					else if("expirationTime".equals(tag)) {
						anywhere.setCurrentValue(parser.getText());
					}
					else if("enableTransferToAttendant".equals(tag)) {
						anywhere.setRequired("true".equals(parser.getText()));
					}
					else if("attendantNumber".equals(tag)) {
						anywhere.setDefaultValue(parser.getText());
					}
					else if("ringSplash".equals(tag)) {
						anywhere.setVisible("true".equals(parser.getText()));
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			anywhere = null;
			Logger2.error(logTag, "parsePersonalAssistanceServicesXmlResponse", ex);
		}
		if(anywhere == null){
			throw new NetworkProblemException();
		}
		return anywhere;
	}
	
	/**
	 * Returns an item mapped to: [newVM, oldVM, newUrgentVM, oldUrgentVM]
	 * @param in
	 * @return HashMap
	 * @throws XsiException
	 */
	public static HashMap<String, String> parsePendingVoiceMessages(Reader in) throws XsiException{
		// Keys are present only for elements that appear anywhere in the response, and counts stay
		// as their text; e.g. newMessages 3 maps newVM to 3.
		XmlPullParser parser = createPullParser(in);
		HashMap<String, String> mwi = new HashMap<String, String>();
		try {
			int event = parser.getEventType();
			String tag = null;
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					if("newMessages".equals(tag)) {
						mwi.put("newVM", parser.getText());
					}
					else if("oldMessages".equals(tag)) {
						mwi.put("oldVM", parser.getText());
					}
					else if("newUrgentMessages".equals(tag)) {
						mwi.put("newUrgentVM", parser.getText());
					}
					else if("oldUrgentMessages".equals(tag)) {
						mwi.put("oldUrgentVM", parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = null;
					break;
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			mwi = null;
			Logger2.error(logTag, "parsePendingVoiceMessagesResponse", ex);
		}
		if(mwi == null){
			throw new NetworkProblemException();
		}
		return mwi;
	}
	
	/**
	 * Lists mobile identities from either a list of mobileIdentity elements or a single
	 * BroadWorksMobilityMobileIdentity response. Errors after the parser is created are logged,
	 * and the identities gathered so far are returned.
	 */
	public static ArrayList<MobileIdentity> parseMobileIdentities(Reader in) throws XsiException{
		XmlPullParser parser = createPullParser(in);
		ArrayList<MobileIdentity> ids = new ArrayList<MobileIdentity>();
		try{
			int event = parser.getEventType();
			// Empty strings rather than null, so TextUtils.isEmpty can test whether both values
			// were seen.
			String value = "", identityUri = "";
			boolean alertOne = false, networkActive = false;
			boolean flagSet = false;
			String tag = null;
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if("mobileIdentity".equals(tag) || "BroadWorksMobilityMobileIdentity".equals(tag)) {
						flagSet = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(flagSet){
						if("mobileNumber".equals(tag)){
							value = parser.getText();
						}
						else if("identityUri".equals(tag)){
							identityUri = parser.getText();
						}
						else if("enableAlerting".equals(tag)){
							alertOne = Boolean.parseBoolean(parser.getText());
						}
						else if("useMobilityCallingLineID".equals(tag)){
							networkActive = Boolean.parseBoolean(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if("mobileIdentity".equals(tag)){
						// A list entry is added only with both a number and an identity URI;
						// flagSet is cleared in both branches, so text outside the next identity
						// is not read.
						if(!TextUtils.isEmpty(value) && !TextUtils.isEmpty(identityUri)){
							ids.add(new MobileIdentity(value, identityUri, alertOne));
							value = "";
							identityUri = "";
							flagSet = false;
						}
						else{
							flagSet = false;
						}
					}
					else if("BroadWorksMobilityMobileIdentity".equals(tag)){
						// The single-identity form is added without the emptiness check and also
						// carries the calling line id flag.
						MobileIdentity id = new MobileIdentity(value, identityUri, alertOne);
						id.setUseMobilityCallingLineId(networkActive);
						ids.add(id);
					}
					tag = null;
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			Logger2.error(logTag, "cannot parse BroadWorks mobile identities", e);
		}
		return ids;
	}
}
