/*
 * Flattens one of three sources into a single set of display fields: a call record, an
 * address-book contact, or a roster item. Each constructor keeps its source and fills only the
 * fields that source supplies; the rest stay null, false, or the empty statusText default. Roster
 * items go through populate, which handles XmppContact and roster Contact entries and copies chat
 * presence data through populateFromContact. update reruns populate on the same instance without
 * clearing first, so any field the new item does not set keeps its earlier value. The later
 * getters expose the same fields again under card names.
 */
package com.belrito.android.common.fragments;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.contacts.LocationInfo;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactIdentity;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class ContactModel {

    /**
     * The object this model was built from; getHuntGroupName reads it only when it is a call
     * record.
     */
    private Object source;
    private String name;
    private String number;
    private String label;
    private String address;
    private String displayName;
    private String alias;
    private String title;
    private String primaryPhone;
    private String primaryPhoneType;
    private String primaryPhoneLabel;
    private String secondaryPhone;
    private String workPhone;
    private String mobilePhone;
    /**
     * Whether there is a number to use; each source derives it differently.
     */
    private boolean reachable;
    /**
     * Set only on the roster Contact path when no chat contact is found.
     */
    private boolean anonymous;
    private boolean primaryPhoneSet;
    private String firstName;
    private String lastName;
    /**
     * Empty by default; only the address-book and roster Contact paths overwrite it, and either
     * may set it to null.
     */
    private String statusText = "";
    /**
     * Null unless a roster item resolves to a chat contact.
     */
    private XmppContact contact;
    private String accountId;

    /**
     * Contact model constructor
     */
    public ContactModel(com.belrito.android.xsilibrary.core.CallRecord record) {
        source = record;
        // The record's sort index is used as the roster key. A match supplies the names; otherwise
        // the record's own display name is used.
        Contact aContact = ClientCommonApplication.getInstance().getRingManager().getRoster().getContactByKey(record.getSortIndex());
        if (aContact != null) {
            String company = aContact.getLabel();
            // An empty label or the literal "null null" leaves name null on this path.
            if (!TextUtils.isEmpty(company) && !company.equals("null null")) {
                name = company;
            }
            firstName = aContact.getFirstName();
            lastName = aContact.getLastName();
        } else {
            String userDisplayName = record.getDisplayName();
            // Empty, "Unavailable", "Private" and "Anonymous", in any letter case, all show the
            // localized unavailable string.
            if (TextUtils.isEmpty(userDisplayName) ||
                    "Unavailable".equalsIgnoreCase(userDisplayName) ||
                    "Private".equalsIgnoreCase(userDisplayName) ||
                    "Anonymous".equalsIgnoreCase(userDisplayName)) {
                name = ClientCommonApplication.getInstance().getString(R.string.unavailable);
            } else {
                name = userDisplayName;
            }
        }
        number = CallHistoryManager.getCallLogNumber(record, ClientCommonApplication.getInstance(), true);
        String phoneNumber = record.getFormattedNumber();
        // reachable is decided from the formatted number, not from the call-log number above; a
        // null number gives false.
        if (phoneNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            reachable = true;
        } else {
            reachable = false;
        }
    }

    /**
     * Contact model constructor
     */
    public ContactModel(com.belrito.android.xsilibrary.contact.Contact aContact) {
        source = aContact;
        name = aContact.getSortKey();
        firstName = aContact.getGivenName();
        lastName = aContact.getFamilyName();
        statusText = aContact.composeName();
        mobilePhone = aContact.getWork();
        workPhone = aContact.getHome();
        String generalCompany = aContact.getTitle();
        // An empty title or "Unknown" leaves label null.
        if (!TextUtils.isEmpty(generalCompany) && !generalCompany.equals("Unknown")) {
            label = generalCompany;
        }

        // Fall back to the reference value when no mobile number is set.
        if (StringUtils.isEmpty(aContact.getMobile())) {
            number = aContact.getReference().getValue();
        } else {
            number = aContact.getMobile();
        }
        // Reachable only when a primary number exists, whichever number was stored above.
        reachable = !TextUtils.isEmpty(aContact.getPrimaryNumber());
    }

    /**
     * Contact model constructor
     */
    public ContactModel(SortableItem item) {
        source = item;
        populate(item);
    }

    /**
     * Populates incoming item to fields
     *
     * @param item roster contact
     */
    private void populate(SortableItem item) {
        String label = item.getLabel();
        // An empty label or "null null" gives an empty name here, never null.
        if (TextUtils.isEmpty(label) || "null null".equals(label)) {
            name = "";
        } else {
            name = label;
        }
        if (item instanceof XmppContact) {
            contact = (XmppContact) item;
            populateFromContact(contact);
            // getType supplies the JID on this path. number is its user part, and reachable is
            // true only when that part is non-empty.
            String jid = contact.getType();
            if (!TextUtils.isEmpty(jid)) {
                number = UiUtils.getUserPart(jid);
                reachable = !TextUtils.isEmpty(number);
            } else {
                number = "";
                reachable = false;
            }
        } else if (item instanceof Contact) {
            Contact rosterContact = ((Contact) item);
            firstName = rosterContact.getFirstName();
            lastName = rosterContact.getLastName();
            statusText = rosterContact.getHiraganaFullName();
            List<String> jids = rosterContact.getJids();
            // Only the first JID is looked up. With no JIDs, contact is null.
            contact = null;
            if (jids.size() > 0) {
                contact = ClientCommonApplication.getInstance().getRingManager().getContact(jids.get(0));
                if (contact == null) {
                    // fall back to a contact built from the roster entry
                    contact = XmppContactManager.createContactFromPresence(rosterContact);
                }
            }
            if (contact != null) {
                populateFromContact(contact);
            } else {
                // With no chat contact, the chat fields are cleared, and anonymous is true only
                // when the entry has no conference numbers.
                displayName = null;
                label = null;
                address = null;
                alias = null;
                title = null;
                if (!rosterContact.getConferenceNumbers().isEmpty()) {
                    anonymous = false;
                } else {
                    anonymous = true;
                }
            }

            // extracting conference identity
            if (!rosterContact.getConferenceNumbers().isEmpty()) {
                // Only the first conference identity is used; its jid, group and nickname become
                // the primary phone, type and label.
                ContactIdentity conferenceIdentity = rosterContact.getConferenceNumbers().get(0);
                primaryPhoneSet = true;
                primaryPhone = conferenceIdentity.getJid();
                primaryPhoneType = conferenceIdentity.getGroup();
                primaryPhoneLabel = conferenceIdentity.getNickname();
            } else {
                primaryPhoneSet = false;
            }

            // extracting phone identity
            if (!rosterContact.getHomePhones().isEmpty()) {
                // secondaryPhone, number and mobilePhone keep any earlier value when their list is
                // empty, while workPhone is reset to null.
                secondaryPhone = rosterContact.getHomePhones().get(0).getJid();
            }
            if (!rosterContact.getWorkPhones().isEmpty()) {
                number = rosterContact.getWorkPhones().get(0).getJid();
            }
            if (!rosterContact.getMobilePhones().isEmpty()) {
                workPhone = rosterContact.getMobilePhones().get(0).getJid();
            } else {
                workPhone = null;
            }
            if (!rosterContact.getExtensionNumbers().isEmpty()) {
                mobilePhone = rosterContact.getExtensionNumbers().get(0).getJid();
            }
            accountId = rosterContact.getWeb();
            // Conference entries are never reachable; any other entry is reachable when it has a
            // default display value.
            if ("conference".equals(rosterContact.getEntryType()) ||
                    TextUtils.isEmpty(rosterContact.getDefaultDisplayValue())) {
                reachable = false;
            } else {
                reachable = true;
            }
        }
    }

    /**
     * Extracts fields from contact to current model
     *
     * @param contact xmpp contact
     */
    private void populateFromContact(XmppContact contact) {
        // This local shadows the statusText field, which stays unchanged here.
        String statusText = "";
        LocationInfo observer = contact.getObserver();
        if (observer != null) {
            statusText = observer.getDisplayText();
        }
        // Location text is used only for subscribed contacts; otherwise title is empty, not null.
        if (!TextUtils.isEmpty(statusText) && contact.isSubscribedTo()) {
            this.title = statusText;
        } else {
            this.title = "";
        }
        // Both displayName and label take the URI, which getAvatarUrl and getImAddress return.
        displayName = contact.getUri();
        label = contact.getUri();
        address = contact.getMyRoomId();
        // The alias is used only for subscribed contacts with a non-empty name; otherwise it is
        // empty.
        if (contact.isSubscribedTo() && !TextUtils.isEmpty(contact.getNameOrEmpty())) {
            alias = contact.getNameOrEmpty();
        } else {
            alias = "";
        }
    }


    public Object getSource() {
        return source;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getLabel() {
        return label;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }

    public boolean isPrimaryPhoneSet() {
        return primaryPhoneSet;
    }

    public String getPrimaryPhoneType() {
        return primaryPhoneType;
    }

    public String getPrimaryPhoneLabel() {
        return primaryPhoneLabel;
    }

    public String getSecondaryPhone() {
        return secondaryPhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public boolean isReachable() {
        return reachable;
    }

    public XmppContact getContact() {
        return contact;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    // Card names for the fields above, following how each field is filled: the conference
    // identity in primaryPhone (number), primaryPhoneType (pin1, the conference id) and
    // primaryPhoneLabel (pin2); the home number in secondaryPhone; the work or directory number
    // in number; the mobile number in workPhone; the extension in mobilePhone; the IM address in
    // label; the buddy's status text in alias; the location in title; the room id in address.

    public boolean hasConference() {
        return primaryPhoneSet;
    }

    public String getConferenceNumber() {
        return primaryPhone;
    }

    public String getConferenceId() {
        return primaryPhoneType;
    }

    public String getConferencePin() {
        return primaryPhoneLabel;
    }

    public String getPersonalNumber() {
        return secondaryPhone;
    }

    public String getWorkNumber() {
        return number;
    }

    public String getMobileNumber() {
        return workPhone;
    }

    public String getExtension() {
        return mobilePhone;
    }

    public String getImAddress() {
        return label;
    }

    public String getPersonalMessage() {
        return alias;
    }

    public String getLocation() {
        return title;
    }

    public String getRoomId() {
        return address;
    }

    public XmppContact getPresence() {
        return contact;
    }

    public boolean canSendSms() {
        // Same flag as isReachable.
        return reachable;
    }

    /** A roster entry with no chat contact behind it has no server avatar. */
    public boolean usesDefaultAvatar() {
        return anonymous;
    }

    /** Server avatars are keyed by the contact's URI. */
    public String getAvatarUrl() {
        return displayName;
    }

    public String getHuntGroupName() {
        // Null for any source other than a call record.
        return source instanceof com.belrito.android.xsilibrary.core.CallRecord ? ((com.belrito.android.xsilibrary.core.CallRecord) source).getHuntGroupName() : null;
    }

    /**
     * Replaces the source and refills from it; see populate for which fields carry over.
     */
    public void update(SortableItem item) {
        source = item;
        populate(item);
    }
}
