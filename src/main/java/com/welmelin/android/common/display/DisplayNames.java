/*
 * Static helpers that turn directory (XSI) contacts, vCards, roster contacts, room members, call
 * records and the user's profile into display, short and sort names, and that copy a directory
 * contact's fields into a vCard. Most strings are built by formatName, buildInitials,
 * isLastNameFirst and orderName, inherited from UiUtils, with the configured name order passed in.
 * Roster contacts and vCards are looked up through the application's ring manager. Directory
 * searches go through its XSI manager, and only when voicemail is enabled in the user config. The
 * sort helpers read isSortByLastName once per sort and compare lowercased names.
 */
package com.welmelin.android.common.display;

import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.fragments.ContactModel;
import com.belrito.android.contacts.RoomMember;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.ContactIdentity;
import com.belrito.xmpp.android.extended.EditFailedException;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.extended.ExtendedStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Helper methods for apps displays of names.
 *
 */
public final class DisplayNames extends UiUtils {

    /**
     * Create contact.
     *
     * @param uri
     * @param displayName
     * @return XmppContact
     */
    public static XmppContact createContact(String uri, String displayName) {
        // The new contact gets subscription "none" and priority -1000, and the given display name
        // is used unchanged.
        XmppContact contact = new XmppContact();
        // remove resource
        final int slashLocationIndex = uri.indexOf('/');
        // Drops everything from the first slash, so "ann@host/phone" becomes "ann@host"; a uri
        // without a slash is kept whole.
        if (slashLocationIndex != -1) {
            uri = uri.substring(0, slashLocationIndex != -1 ? slashLocationIndex : uri.length());
        }
        contact.setJid(uri);
        contact.setSubscription("none");
        contact.setPriority(-1000);
        contact.setDisplayName(displayName);
        return contact;
    }

    /**
     * Fill 'newContact' with information from 'sourceUser'.
     *
     * @param newContact
     * @param userList
     */
    public static void fillVCard(com.belrito.xmpp.android.extended.Contact newContact, ArrayList<Contact> userList) {
        // Only the first list entry is used. A null or empty list leaves newContact untouched.
        if (userList == null || userList.isEmpty()) {
            return;
        }
        Contact sourceUser = userList.get(0);
        newContact.setFirstName(sourceUser.getFirstName());
        newContact.setLastName(sourceUser.getLastName());
        newContact.setTitle(sourceUser.getTitle());
        newContact.setCity(sourceUser.getCity());
        newContact.setRegion(sourceUser.getRegion());
        newContact.setStreet(sourceUser.getStreet());
        newContact.setCountry(sourceUser.getCountry());
        newContact.setPostalCode(sourceUser.getPostalCode());
        // The ExtendedStatus built from the whole source user becomes the vCard address.
        ExtendedStatus status = new ExtendedStatus(sourceUser);
        newContact.setAddress(status);
        // Empty source values are skipped here, so a later call on the same vCard only appends
        // through the add methods.
        if (!TextUtils.isEmpty(sourceUser.getPhoneNumber())) {
            newContact.addWorkPhone(sourceUser.getPhoneNumber());
        }
        if (!TextUtils.isEmpty(sourceUser.getEmail())) {
            newContact.addEmail(sourceUser.getEmail());
        }
        if (!TextUtils.isEmpty(sourceUser.getMobileNumber())) {
            newContact.addMobileNumber(sourceUser.getMobileNumber());
        }
        if (!TextUtils.isEmpty(sourceUser.getYahooId())) {
            // yahoo ID
            ContactIdentity newID = new ContactIdentity();
            newID.setValue(sourceUser.getYahooId());
            newID.setType("yahoo_id");
            newContact.setYahooId(newID);
        }
        if (!TextUtils.isEmpty(sourceUser.getPager())) {
            // paging ID
            ContactIdentity newID = new ContactIdentity();
            newID.setValue(sourceUser.getPager());
            newID.setType("pager");
            newContact.setPager(newID);
        }
        if (!TextUtils.isEmpty(sourceUser.getUserId())) {
            // BroadWorks user ID
            ContactIdentity newID = new ContactIdentity();
            newID.setValue(sourceUser.getUserId());
            newID.setType("bw_userid");
            newContact.setBwUserId(newID);
        }
    }

    /**
     * Update 'destContact' with information from 'userList'.
     *
     * @param isUpdated
     * @param destContact
     * @param userList
     * @return true if 'isUpdated' was set or anything was changed.
     */
    public static boolean updateVCard(boolean isUpdated, com.belrito.xmpp.android.extended.Contact destContact, ArrayList<Contact> userList) {
        // The incoming flag is returned unchanged here, so callers can chain calls and accumulate
        // one "changed" result.
        if (userList == null || userList.isEmpty()) {
            return isUpdated;
        }
        Contact sourceUser = userList.get(0);
        // Each plain field goes through isDifferentValue. A null source value overwrites a
        // non-empty destination with null; for example, a destination city "Leeds" with a source
        // city null sets the city to null and flags the update.
        if (isDifferentValue(destContact.getFirstName(), sourceUser.getFirstName())) {
            destContact.setFirstName(sourceUser.getFirstName());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getLastName(), sourceUser.getLastName())) {
            destContact.setLastName(sourceUser.getLastName());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getCity(), sourceUser.getCity())) {
            destContact.setCity(sourceUser.getCity());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getRegion(), sourceUser.getRegion())) {
            destContact.setRegion(sourceUser.getRegion());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getStreet(), sourceUser.getStreet())) {
            destContact.setStreet(sourceUser.getStreet());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getCountry(), sourceUser.getCountry())) {
            destContact.setCountry(sourceUser.getCountry());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getPostalCode(), sourceUser.getPostalCode())) {
            destContact.setPostalCode(sourceUser.getPostalCode());
            isUpdated = true;
        }
        if (isDifferentValue(destContact.getTitle(), sourceUser.getTitle())) {
            destContact.setTitle(sourceUser.getTitle());
            isUpdated = true;
        }
        ExtendedStatus status = new ExtendedStatus(sourceUser);
        // The address is replaced whenever a status built from the source does not equal the
        // stored one.
        if (!status.equals(destContact.getAddress())) {
            isUpdated = true;
            destContact.setAddress(status);
        }
        if (!TextUtils.isEmpty(sourceUser.getPhoneNumber())) {
            // Only the first stored work phone is compared, and by substring: a stored "+44 20
            // 1234" already contains a source "1234", so nothing changes. An empty list gets an
            // add instead.
            if (destContact.getWorkPhones().isEmpty()) {
                destContact.addWorkPhone(sourceUser.getPhoneNumber());
                isUpdated = true;
            } else if (!destContact.getWorkPhones().get(0).getValue().contains(sourceUser.getPhoneNumber())) {
                try {
                    destContact.editWorkPhone(sourceUser.getPhoneNumber());
                    // When editWorkPhone throws EditFailedException, the flag is left as it was
                    // and the old number stays.
                    isUpdated = true;
                } catch (EditFailedException ex) {}
            }
        }
        if (!TextUtils.isEmpty(sourceUser.getMobileNumber())) {
            if (destContact.getMobileNumbers().isEmpty()) {
                destContact.addMobileNumber(sourceUser.getMobileNumber());
                isUpdated = true;
            } else if (!destContact.getMobileNumbers().get(0).getValue().contains(sourceUser.getMobileNumber())) {
                try {
                    destContact.editMobilePhone(sourceUser.getMobileNumber());
                    isUpdated = true;
                } catch (EditFailedException ex) {}
            }
        }
        // Unlike phone and mobile, an empty source email clears every stored email.
        if (!TextUtils.isEmpty(sourceUser.getEmail())) {
            if (destContact.getEmails().isEmpty()) {
                destContact.addEmail(sourceUser.getEmail());
                isUpdated = true;
            } else if (!destContact.getEmails().get(0).getValue().contains(sourceUser.getEmail())) {
                try {
                    destContact.editEmail(sourceUser.getEmail());
                    isUpdated = true;
                } catch (EditFailedException ex) {}
            }
        } else if (!destContact.getEmails().isEmpty()) {
            destContact.getEmails().clear();
            isUpdated = true;
        }
        // The three identities are replaced only when the source value is non-empty and differs
        // from the stored value; an empty source keeps the stored identity.
        if (!TextUtils.isEmpty(sourceUser.getUserId()) && (destContact.getBwUserId() == null || !sourceUser.getUserId().equals(destContact.getBwUserId().getValue()))) {
            ContactIdentity newID = new ContactIdentity();
            newID.setValue(sourceUser.getUserId());
            newID.setType("bw_userid");
            destContact.setBwUserId(newID);
            isUpdated = true;
        }
        if (!TextUtils.isEmpty(sourceUser.getPager()) && (destContact.getPager() == null || !sourceUser.getPager().equals(destContact.getPager().getValue()))) {
            ContactIdentity newID = new ContactIdentity();
            newID.setValue(sourceUser.getPager());
            newID.setType("pager");
            destContact.setPager(newID);
            isUpdated = true;
        }
        if (!TextUtils.isEmpty(sourceUser.getYahooId()) && (destContact.getYahooId() == null || !sourceUser.getYahooId().equals(destContact.getYahooId().getValue()))) {
            ContactIdentity newID = new ContactIdentity();
            newID.setValue(sourceUser.getYahooId());
            newID.setType("yahoo_id");
            destContact.setYahooId(newID);
            isUpdated = true;
        }
        return isUpdated;
    }

    /**
     * Compare string-values for non-equality; a null 'rhs' only differs from a non-empty 'lhs'.
     *
     * @param lhs
     * @param rhs
     * @return Boolean
     */
    private static boolean isDifferentValue(String lhs, String rhs) {
        // Examples: ("a","b") is true, (null,"a") is true, ("a",null) is true, ("",null) is false
        // and (null,null) is false.
        return (rhs != null && !rhs.equals(lhs)) || (rhs == null && !TextUtils.isEmpty(lhs));
    }

    /**
     * Remove parameters from URI and look up the matching XSI contact.
     *
     * @param inUri
     * @return Contact
     */
    public static Contact stripScheme(String inUri) {
        // Cuts at the first semicolon, so "sip:ann@x;user=phone" is searched as "sip:ann@x". A
        // null or empty inUri is passed to the search as it is.
        if (!TextUtils.isEmpty(inUri)) {
            if (inUri.contains(";")) {
                inUri = inUri.substring(0, inUri.indexOf(";"));
            }
        }
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        // Only the first search hit is returned. Disabled voicemail, an empty result or an
        // XsiException all yield null.
        if (application.getUserConfig().isVoicemailEnabled()) {
            try {
                ArrayList<Contact> contactList = application.getXsiManager().searchContacts(inUri, application.getUserConfig().getAccountScopes());
                if (contactList != null && !contactList.isEmpty()) {
                    return contactList.get(0);
                }
            } catch (XsiException ex) {
            }
        }
        return null;
    }

    /**
     * Returns user's identity from XSI contact. Returns empty string if lookup fails.
     *
     * @param username
     * @return String
     */
    public static String lookupUserDisplayName(String username) {
        // Stays empty when voicemail is disabled, the search finds nothing, or an XsiException is
        // thrown.
        String identity = "";
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        if (application.getUserConfig().isVoicemailEnabled()) {
            try {
                Contact contact;
                ArrayList<Contact> contacts = application.getXsiManager().findUserContacts(username);
                if (!contacts.isEmpty()) {
                    contact = contacts.get(0);
                    // The name comes from the first matching contact, through formatContactName.
                    identity = formatContactName(contact);
                }
            } catch (XsiException xe) {
            }
        }
        return identity;
    }

    /**
     * Sort name according to User settings.
     *
     * @param people
     */
    public static void sortVCards(ExtendedPresenceManager people) {
        // The setting is read once, before sorting, so every comparison in one sort uses the same
        // order.
        final boolean sortByLastName = isSortByLastName();
        people.sort(new Comparator() {
            @Override
            public final int compare(Object obj1, Object obj2) {
                String str1;
                String str2;
                // vCards use their name and both name parts. Other items pass only their name, so
                // the order setting affects only the split vCard parts.
                if (obj1 instanceof com.belrito.xmpp.android.extended.Contact) {
                    final com.belrito.xmpp.android.extended.Contact v1 = (com.belrito.xmpp.android.extended.Contact) obj1;
                    str1 = formatName(v1.getName(), v1.getFirstName(), v1.getLastName(), sortByLastName, true);
                } else {
                    str1 = formatName(((SortableItem) obj1).getName(), null, null, sortByLastName, true);
                }
                // An empty formatted name falls back to the item's display name before the
                // lowercased comparison.
                if (TextUtils.isEmpty(str1)) {
                    str1 = ((SortableItem) obj1).getDisplayName();
                }
                if (obj2 instanceof com.belrito.xmpp.android.extended.Contact) {
                    final com.belrito.xmpp.android.extended.Contact v1 = (com.belrito.xmpp.android.extended.Contact) obj2;
                    str2 = formatName(v1.getName(), v1.getFirstName(), v1.getLastName(), sortByLastName, true);
                } else {
                    str2 = formatName(((SortableItem) obj2).getName(), null, null, sortByLastName, true);
                }
                if (TextUtils.isEmpty(str2)) {
                    str2 = ((SortableItem) obj2).getDisplayName();
                }
                return str1.toLowerCase().compareTo(str2.toLowerCase());
            }
        });
    }

    /**
     * Sort XSI name according to User settings.
     *
     * @param users
     */
    public static void sortXsiUsers(ArrayList<Contact> users) {
        final boolean sortByLastName = isSortByLastName();
        Collections.sort(users, new Comparator() {
            @Override
            public final int compare(Object obj1, Object obj2) {
                final Contact v1 = (Contact) obj1;
                final Contact v2 = (Contact) obj2;
                // Unlike the other sorts, there is no fallback when the formatted name is empty.
                return formatName(v1.getDisplayName(), v1.getFirstName(), v1.getLastName(), sortByLastName, true).toLowerCase().compareTo(formatName(v2.getDisplayName(), v2.getFirstName(), v2.getLastName(), sortByLastName, true).toLowerCase());
            }
        });
    }


    /**
     * Sort participant names.
     *
     * @param model
     */
    public static void sortParticipants(ArrayList<RoomMember> model) {
        final boolean sortByLastName = isSortByLastName();
        Collections.sort(model, new Comparator() {
            @Override
            public final int compare(Object obj1, Object obj2) {

                RoomMember rx1 = (RoomMember) obj1;
                RoomMember rx2 = (RoomMember) obj2;

                String str1 = formatName(rx1.getXmppName(), rx1.getFirstName(), rx1.getLastName(), sortByLastName, true);
                // Members without a usable name sort by their jid.
                if (TextUtils.isEmpty(str1)) {
                    str1 = rx1.getJid();
                }

                String str2 = formatName(rx2.getXmppName(), rx2.getFirstName(), rx2.getLastName(), sortByLastName, true);
                if (TextUtils.isEmpty(str2)) {
                    str2 = rx2.getJid();
                }
                return str1.toLowerCase().compareTo(str2.toLowerCase());
            }
        });
    }

    /**
     * Add participant to list of RoomMemmbers.
     *
     * @param chat
     * @param participants
     * @param jid
     */
    public static void addParticipant(GroupChatBean chat, List<RoomMember> participants, String jid) {
        String displayName = null, xmppName = null, firstName = null, lastName = null;
        XmppContact contact = ClientCommonApplication.getInstance().getRingManager().findContact(jid);
        ArrayList<com.belrito.xmpp.android.extended.Contact> contacts = ClientCommonApplication.getInstance().getRingManager().getVCardManager().findVCards(jid);
        // Name sources in order of preference: the first stored vCard, then the roster contact's
        // display name, then the raw jid.
        if (contacts != null && !contacts.isEmpty()) {
            com.belrito.xmpp.android.extended.Contact contact2 = contacts.get(0);
            displayName = formatVCardDisplayName(contact2);
            xmppName = contact2.getName();
            firstName = contact2.getFirstName();
            lastName = contact2.getLastName();
        } else if (contact != null) {
            displayName = contact.getDisplayName();
            xmppName = displayName;
        } else {
            displayName = jid;
            xmppName = displayName;
        }
        // A guest with stored guest info takes its name from that info; the guest list's first two
        // entries become the first and last name, and xmppName is cleared.
        if (GroupChatBean.isGuestJid(jid)) {
            if (chat.hasGuestInfo(jid)) {
                ArrayList<String> name = chat.getGuestOccupant(jid);
                displayName = joinNameParts(name);
                firstName = name.get(0);
                lastName = name.get(1);
                xmppName = null;
            }
        }
        // The member carries the roster contact found above, which can be null, and its
        // affiliation in this chat.
        RoomMember roomMember = new RoomMember(jid, contact, xmppName, displayName, firstName, lastName, chat.getAffiliation(jid));
        participants.add(roomMember);
    }

    /**
     * Join name list.
     *
     * @param names
     */
    public static String joinNameParts(ArrayList<String> names) {
        // Examples: ["Ann"] gives "Ann"; ["Ann","Lee"] gives "Ann Lee", or "Lee, Ann" when the
        // last name comes first. If either part contains CJK, the result is "LeeAnn" with no
        // separator. A null list, or any size other than 1 or 2, gives "".
        if (names != null) {
            if (names.size() == 1) {
                return names.get(0);
            } else if (names.size() == 2) {
                final String firstName = names.get(0);
                final String lastName = names.get(1);
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                    return "";
                }
                if (TextUtils.isEmpty(firstName)) {
                    return lastName;
                }
                if (TextUtils.isEmpty(lastName)) {
                    return firstName;
                }
                if (StringUtils.containsCjk(firstName) || StringUtils.containsCjk(lastName)) {
                    return lastName + firstName;
                }
                if (isLastNameFirst()) {
                    return lastName + ", " + firstName;
                } else {
                    return firstName + " " + lastName;
                }
            }
        }
        return "";
    }

    /**
     * Convenience method for getting the user's display name. Returns empty string if unavailable.
     *
     * @return String
     */
    /**
     * The name of a chat address from the first vCard stored for it, else from the roster
     * contact; empty when neither is known.
     */
    public static String forJid(String jid) {
        // Returns "" for an empty jid, or when neither a vCard nor a roster display name exists.
        if (TextUtils.isEmpty(jid)) {
            return "";
        }
        XmppContactManager manager = ClientCommonApplication.getInstance().getRingManager();
        ArrayList<com.belrito.xmpp.android.extended.Contact> vCards = manager.getVCardManager().findVCards(jid);
        if (vCards != null && !vCards.isEmpty()) {
            return formatVCardName(vCards.get(0));
        }
        XmppContact contact = manager.findContact(jid);
        return contact != null && contact.getDisplayName() != null ? contact.getDisplayName() : "";
    }

    /** The name of a group member (its vCard). */
    public static String forMember(com.belrito.xmpp.android.extended.Contact member) {
        return formatVCardName(member);
    }

    public static String getOwnDisplayName() {
        // Stays empty when there is no profile; otherwise the name is built from the profile's
        // first and last name only.
        String displayName = "";
        final UserProfileData profileData = ClientCommonApplication.getInstance().getUserProfile();
        if (profileData != null) {
            displayName = buildInitials(null, profileData.getFirstName(), profileData.getLastName());
        }
        return displayName;
    }

    /**
     * Formats name for use in bottom sheet fragment.
     *
     * @return
     */
    public static String formatFragmentName(ContactModel model) {
        return buildInitials(model.getName(), model.getFirstName(), model.getLastName());
    }

    /**
     * Formats name for use with participant list.
     *
     * @param participant
     * @return String
     */
    public static String formatParticipantName(RoomMember participant) {
        return buildInitials(participant.getDisplayName(), participant.getFirstName(), participant.getLastName());
    }

    /**
     * Name of a directory (XSI) contact, as initials source: sort key, else given and family name.
     */
    public static String formatContactName(Contact contact) {
        return buildInitials(contact.getSortKey(), contact.getGivenName(), contact.getFamilyName());
    }

    /**
     * Display name of a directory (XSI) contact in the configured name order; the composed name
     * when no parts are known.
     */
    public static String getContactDisplayName(Contact contact) {
        // When formatName yields nothing, the contact's composed name is used.
        String text = formatName(contact.getSortKey(), contact.getGivenName(), contact.getFamilyName(), isLastNameFirst(), true);
        if (TextUtils.isEmpty(text)) {
            text = contact.composeName();
        }
        return text;
    }

    /**
     * An address used as a name: the scheme ("sip:", "xmpp:", "tel:") and the domain are dropped,
     * so "sip:ann@example.org" gives "ann". Plain names are returned as they are.
     */
    public static String formatAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        String text = address;
        // colon > 0 and the fixed prefix list mean only these four schemes are stripped;
        // "tel:+123" gives "+123".
        int colon = text.indexOf(':');
        if (colon > 0 && (text.startsWith("sip:") || text.startsWith("sips:") || text.startsWith("xmpp:") || text.startsWith("tel:"))) {
            text = text.substring(colon + 1);
        }
        int at = text.indexOf('@');
        // at > 0 keeps a string that starts with "@" whole, while "ann@x" without a scheme still
        // gives "ann".
        if (at > 0) {
            text = text.substring(0, at);
        }
        return text;
    }

    /**
     * A caller name as shown in a new contact: see formatAddress.
     */
    public static String formatDisplayName(String name) {
        return formatAddress(name);
    }

    /**
     * Name of the other party of a call history record (see formatPresenceName).
     */
    public static String getCallerName(CallRecord callRecord) {
        return formatPresenceName(callRecord);
    }

    /**
     * Display name of a contact card model.
     */
    public static String getDisplayName(ContactModel model) {
        return formatFragmentDisplayName(model);
    }

    /**
     * Display name of a roster or vCard item.
     */
    public static String getDisplayName(SortableItem item) {
        return getInitials(item);
    }

    /**
     * Name the default avatar of a contact card model is drawn from.
     */
    public static String getAvatarName(ContactModel model) {
        return formatFragmentName(model);
    }

    public static String getShortName(ContactModel model) {
        return formatFragmentName(model);
    }

    public static String getShortName(Contact contact) {
        return formatContactName(contact);
    }

    public static String getShortName(SortableItem item) {
        // vCards get the short form (formatName with false as its last argument); other items use
        // their display name as is.
        if (item instanceof com.belrito.xmpp.android.extended.Contact) {
            return formatVCardShortName((com.belrito.xmpp.android.extended.Contact) item);
        }
        return item.getDisplayName();
    }

    /**
     * True when phone book names are shown last name first (the alternative display name of the
     * device contacts).
     */
    public static boolean useAlternativeDisplayName() {
        return isLastNameFirst();
    }

    /**
     * Format vCard name, without sort ordering.
     *
     * @param ie
     * @return String
     */
    public static String formatVCardName(com.belrito.xmpp.android.extended.Contact ie) {
        return buildInitials(ie.getName(), ie.getFirstName(), ie.getLastName());
    }

    /**
     * Format name from the vCard if present, else from the XMPP contact.
     *
     * @param vCard
     * @param xmppContact
     * @return String
     */
    public static String formatCallerName(com.belrito.xmpp.android.extended.Contact vCard, XmppContact xmppContact) {
        String displayName;
        // When vCard is null, xmppContact must not be null, because its name is read directly.
        if (vCard != null) {
            displayName = formatVCardName(vCard);
        } else {
            displayName = formatAddress(xmppContact.getName());
        }
        return displayName;
    }

    /**
     * Returns display name, depending on object type.
     *
     * @param item
     * @return String
     */
    public static String getInitials(SortableItem item) {
        String text = null;
        if (item instanceof com.belrito.xmpp.android.extended.Contact) {
            text = formatVCardDisplayName((com.belrito.xmpp.android.extended.Contact) item);
        } else {
            text = item.getDisplayName();
        }
        return text;
    }

    /**
     * Format name for presence invitations.
     *
     * @param callRecord
     * @return String
     */
    public static String formatPresenceName(CallRecord callRecord) {
        // The vCard is found by the record's sort index.
        com.belrito.xmpp.android.extended.Contact vCard = ClientCommonApplication.getInstance().getRingManager().getVCardManager().findVCard(callRecord.getSortIndex());
        String displayName;
        if (vCard != null) {
            displayName = formatVCardDisplayName(vCard);
        } else {
            displayName = callRecord.getDisplayName();
            // An empty caller name, or any of the listed placeholders in any letter case, is
            // replaced with the localized "unavailable" string.
            if (TextUtils.isEmpty(displayName) || "Unavailable".equalsIgnoreCase(displayName) || "Private".equalsIgnoreCase(displayName) || "Anonymous".equalsIgnoreCase(displayName)) {
                displayName = ClientCommonApplication.getInstance().getString(R.string.unavailable);
            }
        }
        return displayName;
    }

    /**
     * Format vCard display name.
     *
     * @param contact
     * @return String
     */
    public static String formatVCardDisplayName(com.belrito.xmpp.android.extended.Contact contact) {
        String text = formatName(contact.getName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), true);
        // Falls back to the vCard's own display name when formatName returns empty.
        if (TextUtils.isEmpty(text)) {
            text = contact.getDisplayName();
        }
        return text;
    }

    /**
     * Format vCard short display name.
     *
     * @param contact
     * @return String
     */
    public static String formatVCardShortName(com.belrito.xmpp.android.extended.Contact contact) {
        // Same as formatVCardDisplayName, but formatName is called with false as its last
        // argument, the short form.
        String text = formatName(contact.getName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), false);
        if (TextUtils.isEmpty(text)) {
            text = contact.getDisplayName();
        }
        return text;
    }

    /**
     * Format profile display name.
     *
     * @param profile
     * @return String
     */
    public static String formatProfileName(UserProfileData profile) {
        // No full name is passed, so the result depends only on the profile's first and last name.
        return formatName(null, profile.getFirstName(), profile.getLastName(), isLastNameFirst(), true);
    }

    /**
     * Format fragment display name.
     *
     * @param model
     * @return String
     */
    public static String formatFragmentDisplayName(ContactModel model) {
        return formatName(model.getName(), model.getFirstName(), model.getLastName(), isLastNameFirst(), true);
    }

    /**
     * Format vCard name with order.
     */
    public static String formatVCardNameWithOrder(com.belrito.xmpp.android.extended.Contact contact, boolean forDisplay) {
        // The fallback is applied first, so orderName always receives the best available text
        // together with the split parts.
        String text = formatName(contact.getName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), forDisplay);
        if (TextUtils.isEmpty(text)) {
            text = contact.getDisplayName();
        }
        return orderName(text, contact.getFirstName(), contact.getLastName());
    }

    /**
     * Is sort by last name.
     */
    public static boolean isSortByLastName() {
        AccountSettings userCfg = ClientCommonApplication.getInstance().getUserConfig();
        // When the sort order is visible (user-editable) it comes from AppPreferences, otherwise
        // from getDefaultSortOrder; only the exact lowercase "last" selects last-name sorting.
        String nameOrder = userCfg.isSortOrderVisible() ? AppPreferences.getSortNameOrder() : userCfg.getDefaultSortOrder();
        // Any other value, including "Last", selects first-name order; a null order string would
        // throw here.
        if (nameOrder.equals("last")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Find XmppContact for vCard.
     *
     * @param contact
     * @return XmppContact
     */
    public static XmppContact findPersonForVCard(com.belrito.xmpp.android.extended.Contact contact) {
        // Only the first jid is used. A roster contact is preferred, and otherwise one is built
        // from the vCard's presence; a vCard without jids gives null.
        if (!contact.getJids().isEmpty()) {
            String childAddress = contact.getJids().get(0);
            XmppContactManager peopleManager = ClientCommonApplication.getInstance().getRingManager();
            XmppContact person = peopleManager.findContact(childAddress);
            if (person == null) {
                person = XmppContactManager.createContactFromPresence(contact);
             }
            return person;
        }
        return null;
    }

}
