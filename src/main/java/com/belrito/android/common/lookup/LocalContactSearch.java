/*
 * Finds names and numbers in the Android contacts provider through a ContentResolver. search
 * builds Contact results, one per phone number of each matching contact, by joining rows from the
 * contacts table with phone numbers and email addresses cached per contact id in two
 * LongSparseArray fields. lookupName goes the other way, from a number to a name, retrying the
 * number in several prefix forms against two provider lookups. The caches live on the instance: an
 * empty-key search reloads them every time, while a filtered search loads them only when the
 * contact list is still empty and then reuses them. Provider failures are logged and become empty
 * results or a null name.
 */
package com.belrito.android.common.lookup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.Reference;
import com.belrito.android.xsilibrary.core.KeyValue;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class LocalContactSearch {

    private static final String LOG_TAG = Logger2.tagFor(LocalContactSearch.class);

    /**
     * Columns read by loadEmails; LABEL is only used when an address has the custom type.
     */
    private static final String[] emailProjection = {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
    };

    /**
     * Pairs a provider contact _ID with the name taken from whichever column nameColumn chose;
     * addMatches turns each entry into zero or more Contact results.
     */
    private static final class ContactEntry {

        long id;
        String displayName;


        public ContactEntry(long id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    private ContentResolver resolver;
    /**
     * Phone references per contact _ID, filled by loadPhoneNumbers and read by addMatches; a
     * contact with no entry here yields no search result.
     */
    private LongSparseArray<ArrayList<Reference>> phoneNumbersByContact = new LongSparseArray<>();
    /**
     * Contacts with at least one phone number, in sort-key order; besides feeding an empty-key
     * search, its emptiness tells a filtered search whether the caches still need loading.
     */
    private ArrayList<ContactEntry> contacts = new ArrayList<>();
    /**
     * Email addresses with their labels per contact _ID, filled by loadEmails and attached to each
     * Contact built by addMatches; a missing entry gives those Contacts null lines.
     */
    private LongSparseArray<ArrayList<KeyValue>> emailsByContact = new LongSparseArray<>();

    public LocalContactSearch(Context context) {
        resolver = context.getContentResolver();

    }

    /**
     * Returns one Contact per phone number of every contact that matches key, or of every contact
     * with a phone number when key is null or empty. A filtered search lets the provider's contact
     * filter choose which contacts match, then takes their numbers and emails from the cached maps
     * instead of querying per contact. Never returns null: a null cursor or any exception gives an
     * empty list.
     */
    public final ArrayList<Contact> search(String key) {
        if (TextUtils.isEmpty(key)) {
            // If filter string is empty, all local contacts are searched against
            loadContacts(nameColumn());
            // Must run together with loadContacts before the loop, since addMatches finds nothing
            // for a contact whose id is absent from phoneNumbersByContact.
            loadPhoneNumbers();
            loadEmails();

            ArrayList<Contact> matches = new ArrayList<>();
            for (ContactEntry contact : contacts) {
                addMatches(matches, contact);
            }
            return matches;
        } else {
            try {
                String nameColumn = nameColumn();
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(key));
                // The HAS_PHONE_NUMBER = 1 selection drops contacts that could never produce a
                // result, as every Contact built here carries a phone number.
                Cursor cursor = resolver.query(
                        uri,
                        new String[]{ContactsContract.Contacts._ID, nameColumn},
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
                        null,
                        sortKeyColumn()
                );
                if (cursor != null) {

                    // Caches are filled only on the first filtered search of this instance, or
                    // when an earlier load left the contact list empty, so later filtered searches
                    // see phone numbers and emails as they were at that moment; an empty-key
                    // search always reloads them.
                    if (contacts.isEmpty()) {
                        loadPhoneNumbers();
                        loadContacts(nameColumn);
                        loadEmails();
                    }

                    ArrayList<Contact> result = parseContacts(cursor, nameColumn);
                    cursor.close();
                    return result;
                }
            } catch (Exception e) {
                Logger2.logException(LOG_TAG, "Caught exception in populateLocalContacts: ", e);
            }
        }
        return new ArrayList<>();
    }

    private void loadPhoneNumbers() {
        // Clearing first means a reload drops numbers deleted since the last load instead of
        // keeping them.
        phoneNumbersByContact.clear();
        Cursor cursor = queryPhoneCursor();
        if (cursor != null) {
            int colPhone = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int colId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int colType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int colLabel = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
            // Rewinds to before the first row so moveToNext visits every row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(colId);
                String phone = cursor.getString(colPhone);
                // Skips null, empty and whitespace-only numbers, so such rows never become
                // results.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(phone.trim())) {
                    int type = cursor.getInt(colType);
                    String label = cursor.getString(colLabel);
                    ArrayList<Reference> numbers = phoneNumbersByContact.get(id);
                    Reference number = new Reference(phone, type, label);
                    if (numbers == null) {
                        numbers = new ArrayList<>();
                    }
                    // Keeps one copy of each reference per contact, as decided by Reference's
                    // equals; the put only matters when the list was just created, and re-putting
                    // an existing list is harmless.
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                        phoneNumbersByContact.put(id, numbers);
                    }
                }
            }
            cursor.close();
        }
    }

    private void loadContacts(String nameColumn) {
        // Replaces rather than appends to the cached list, so repeated searches do not duplicate
        // contacts.
        contacts.clear();

        Cursor cursor = queryContacts(nameColumn);
        if (cursor != null) {
            int colNameId = cursor.getColumnIndex(nameColumn);
            int colContactId = cursor.getColumnIndex(ContactsContract.Contacts._ID);

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String displayName = cursor.getString(colNameId);
                long contactId = cursor.getLong(colContactId);
                contacts.add(new ContactEntry(contactId, displayName));
            }
            cursor.close();
        }
    }

    /**
     * Returns the name of a contact owning number, "" for a null or empty number, and null or ""
     * when nothing matches. Phone data rows are tried first because that path can swap in the
     * alternative display name; the PhoneLookup table is only asked once every number form on the
     * first path has failed.
     */
    public final String lookupName(String number) {

        if (TextUtils.isEmpty(number)) {
            return "";
        }

        String name = resolveNameByPhone(number);
        if (TextUtils.isEmpty(name)) {
            return resolveNameByPhoneLookup(number);
        }
        return name;
    }

    /**
     * Tries number, then rewritten forms of it, against PhoneLookup, each only while no name has
     * been found. For "+441234567890": first as given, then "00441234567890", then the national
     * number 1234567890 from libphonenumber, then "01234567890". A leading "00" is swapped for "+"
     * and continues the same way; a single leading "0" is dropped; any other number gets a "0" in
     * front.
     */
    private String resolveNameByPhoneLookup(String number) {
        String name = queryPhoneLookupName(number);

        if (TextUtils.isEmpty(name)) {
            if (number.startsWith("00")) {
                try {
                    // replaceFirst hits the leading pair here, because the string is known to
                    // begin with "00".
                    String testNumber = number.replaceFirst("00", "+");

                    name = queryPhoneLookupName(testNumber);

                    if (TextUtils.isEmpty(name)) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // An empty region works only because testNumber now starts with "+", so
                        // the country code comes from the number itself. A parse failure skips the
                        // national-number attempts and returns whatever the earlier queries gave.
                        PhoneNumber singPhone = phoneUtil.parse(testNumber, "");
                        // The national number is a long, so any leading zeros in it are lost,
                        // which is one reason a "0"-prefixed form is also tried next.
                        testNumber = Long.toString(singPhone.getNationalNumber());
                        name = queryPhoneLookupName(testNumber);
                        if (TextUtils.isEmpty(name)) {
                            testNumber = "0" + testNumber;
                            name = queryPhoneLookupName(testNumber);
                        }
                    }
                }
                catch (NumberParseException e) {
                    // Unparseable number: keep the result found so far
                }
            }
            else if (number.startsWith("+")) {
                try {
                    // The "+" is escaped because replaceFirst takes a regular expression, where a
                    // bare "+" is a quantifier and would not match the sign.
                    String testNumber = number.replaceFirst("\\+", "00");

                    name = queryPhoneLookupName(testNumber);

                    if (TextUtils.isEmpty(name)) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // Parses the original number rather than the "00" form, since
                        // libphonenumber with no region needs the leading "+".
                        PhoneNumber singPhone = phoneUtil.parse(number, "");
                        testNumber = Long.toString(singPhone.getNationalNumber());
                        name = queryPhoneLookupName(testNumber);

                        if (TextUtils.isEmpty(name)) {
                            testNumber = "0" + testNumber;
                            name = queryPhoneLookupName(testNumber);
                        }
                    }
                }
                catch (NumberParseException e) {
                    // Unparseable number: keep the result found so far
                }
            }
            else if (number.startsWith("0")) {
                // Removes only the first zero, which is the leading one: "0123456" is retried as
                // "123456".
                String testNumber = number.replaceFirst("0", "");
                name = queryPhoneLookupName(testNumber);
            }
            else {
                String testNumber = "0" + number;
                name = queryPhoneLookupName(testNumber);
            }
        }
        return name;
    }

    /**
     * Same ladder of number forms as resolveNameByPhoneLookup, but each attempt goes through
     * queryPhoneNameAndContact, so a hit can return the alternative display name.
     */
    private String resolveNameByPhone(String number) {
        String name = queryPhoneNameAndContact(number);
        if (TextUtils.isEmpty(name)) {
            if (number.startsWith("00")) {
                try {
                    String testNumber = number.replaceFirst("00", "+");

                    name = queryPhoneNameAndContact(testNumber);

                    if (TextUtils.isEmpty(name)) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        PhoneNumber singPhone = phoneUtil.parse(testNumber, "");
                        testNumber = Long.toString(singPhone.getNationalNumber());
                        name = queryPhoneNameAndContact(testNumber);
                        if (TextUtils.isEmpty(name)) {
                            testNumber = "0" + testNumber;
                            name = queryPhoneNameAndContact(testNumber);
                        }
                    }
                }
                catch (NumberParseException e) {
                    // Unparseable number: keep the result found so far
                }
            }
            else if (number.startsWith("+")) {
                try {
                    String testNumber = number.replaceFirst("\\+", "00");

                    name = queryPhoneNameAndContact(testNumber);

                    if (TextUtils.isEmpty(name)) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        PhoneNumber singPhone = phoneUtil.parse(number, "");
                        testNumber = Long.toString(singPhone.getNationalNumber());
                        name = queryPhoneNameAndContact(testNumber);

                        if (TextUtils.isEmpty(name)) {
                            testNumber = "0" + testNumber;
                            name = queryPhoneNameAndContact(testNumber);
                        }
                    }
                }
                catch (NumberParseException e) {
                    // Unparseable number: keep the result found so far
                }
            }
            else if (number.startsWith("0")) {
                String testNumber = number.replaceFirst("0", "");
                name = queryPhoneNameAndContact(testNumber);
            }
            else {
                String testNumber = "0" + number;
                name = queryPhoneNameAndContact(testNumber);
            }
        }
        return name;
    }

    /**
     * Asks the PhoneLookup filter for number and returns the first accepted row's display name, or
     * null. Numbers of six or more characters take the first row the provider returns. Shorter
     * numbers need an exact match of the stored number with its separators stripped, so "1234"
     * accepts a row stored as "12-34" but not one stored as "901234". Exceptions are logged and
     * give null.
     */
    private String queryPhoneLookupName(String number) {
        String name = null;
        try {
            String[] projection = {
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        if (number.length() >= 6) {
                            // Long numbers: take the first match
                            name = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            break;
                        } else {
                            String testNumber = cursor
                                    .getString(cursor
                                    .getColumnIndex(ContactsContract.PhoneLookup.NUMBER));

                            if (testNumber != null) {
                                boolean isMatch = number.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(testNumber));

                                if (isMatch) {
                                    name = cursor.getString(cursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    break;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            Logger2.logException(LOG_TAG, "Caught exception in getContactByPhone: ", e);
        }

        return name;
    }

    /**
     * Applies the same matching rules as queryPhoneLookupName to phone data rows and also
     * remembers the accepted row's contact id; when alternative display names are on, the name is
     * then re-read from the contacts table for that id. Returns null on no match or on an
     * exception.
     */
    private String queryPhoneNameAndContact(String number) {
        String name = null;
        try {


            Uri uri = Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = resolver.query(uri,
                                           phoneColumns(),
                                           null,
                                           null,
                                           null);
            if (cursor != null) {

                // -1 means no row was accepted; the alternative-name step below only runs for a
                // positive id.
                long contactId = -1;
                if (cursor.moveToFirst()) {

                    do {
                        if (number.length() >= 6) {
                            // Long numbers: take the first match
                            name = cursor.getString(cursor
                                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            contactId = cursor.getLong(cursor
                                                               .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                            break;
                        } else {
                            String testNumber = cursor
                                    .getString(cursor
                                                       .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            if (testNumber != null) {
                                boolean isMatch = number.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(testNumber));

                                if (isMatch) {
                                    name = cursor.getString(cursor
                                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    contactId = cursor.getLong(cursor
                                                                       .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                    break;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // Phone rows carry the primary display name, so the contacts row for this id is
                // fetched to read nameColumn(), which is the alternative column here; if that row
                // is missing, the phone row's name is kept.
                if (contactId > 0 && DisplayNames.useAlternativeDisplayName()) {
                    // Search alternative name
                    Cursor contactC = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                                                     new String[] { ContactsContract.Contacts._ID,
                                                                           nameColumn(),
                                                                           ContactsContract.Contacts.HAS_PHONE_NUMBER },
                                                     ContactsContract.Contacts._ID + " = " + contactId,
                                                     null,
                                                     sortKeyColumn());
                    if (contactC != null) {
                        if (contactC.moveToFirst()) {
                            do {
                                long aContactId = contactC.getLong(contactC.getColumnIndex(ContactsContract.Contacts._ID));
                                // The selection already restricts rows to this id; the check keeps
                                // only that row should the cursor hold others.
                                if (contactId == aContactId) {
                                    name = contactC.getString(contactC.getColumnIndex(nameColumn()));
                                    break;
                                }
                            } while (contactC.moveToNext());
                        }
                        contactC.close();
                    }
                }
            }

        }
        catch (Exception e) {
            Logger2.logException(LOG_TAG, "Caught exception in getContactByPhone: ", e);
        }
        return name;
    }

    private void loadEmails() {

        // Clearing first keeps a reload from duplicating addresses, since this method appends
        // without checking for repeats.
        emailsByContact.clear();
        Cursor cursor = resolver
                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, null, null, null);

        if (cursor != null) {
            int emailColumnId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            int contactIdColumnId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int typeColumnId =  cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String emailAddress = cursor.getString(emailColumnId);
                // Skips rows whose address is null or empty.
                if (emailAddress != null && !emailAddress.equals("")) {
                    long contactId = cursor.getLong(contactIdColumnId);
                    int type = cursor.getInt(typeColumnId);

                    String label;
                    // Custom-type addresses carry their own label text; every other type gets the
                    // localized name of that type from the platform's string resources, read
                    // through the application context.
                    if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                        label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                    } else {
                        label = ClientCommonApplication.getInstance()
                                .getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type));
                    }

                    KeyValue emailKeyValue = new KeyValue(cursor.getString(emailColumnId), label);

                    // Addresses are kept in cursor order and, unlike phone numbers, the same
                    // address can appear twice for one contact.
                    ArrayList<KeyValue> emails = emailsByContact.get(contactId);
                    if (emails == null) {
                        emails = new ArrayList<>();
                        emails.add(emailKeyValue);
                        emailsByContact.put(contactId, emails);
                    } else {
                        // Emails found for this contact, add to current list
                        emails.add(emailKeyValue);
                    }
                }
            }

            cursor.close();
        }
    }

    /**
     * Appends one Contact per cached phone number of contact, each using the display name as its
     * sort key and carrying that contact's email list; a contact with an empty name or no cached
     * numbers adds nothing, and one with three numbers adds three entries.
     */
    private void addMatches(ArrayList<Contact> matches, ContactEntry contact) {
        if (TextUtils.isEmpty(contact.displayName)) {
            return;
        }

        ArrayList<Reference> numbers = phoneNumbersByContact.get(contact.id);

        if (numbers != null) {
            for (Reference number : numbers) {
                Contact match = new Contact();
                match.setSortKey(contact.displayName);

                match.setReference(number);
                match.markLocal();

                ArrayList<KeyValue> linesToPut = emailsByContact.get(contact.id);
                // Every Contact made for this contact is given the same list reference from
                // emailsByContact, which is null when the contact has no addresses.
                match.setLines(linesToPut);

                matches.add(match);
            }
        }
    }

    private ArrayList<Contact> parseContacts(Cursor cursor, String nameColumn) {
        // Rewinds so the loop reads every row even if the cursor was moved before this call;
        // results keep the cursor's sort-key order with one contact's numbers grouped together.
        cursor.moveToPosition(-1);
        int index = cursor.getColumnIndex(nameColumn);
        int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        ArrayList<Contact> matches = new ArrayList<>();
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(index);
            long id = cursor.getLong(idIndex);
            ContactEntry entry = new ContactEntry(id, displayName);
            addMatches(matches, entry);
        }
        return matches;
    }

    /**
     * Lists contacts with at least one phone number, ordered by the sort key column currently
     * chosen.
     */
    private Cursor queryContacts(String nameColumn) {
        return resolver
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{
                                ContactsContract.Contacts._ID,
                                nameColumn,
                                ContactsContract.Contacts.HAS_PHONE_NUMBER},
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
                        null,
                        sortKeyColumn());
    }

    /**
     * Reads every phone data row in the provider; loadPhoneNumbers groups them by contact id.
     */
    private Cursor queryPhoneCursor() {
        return resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneColumns(),
                null,
                null,
                null);
    }

    /**
     * Builds a new array on each call, so no caller can change the columns another caller sees.
     */
    private static String[] phoneColumns() {
        return new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        };
    }

    /**
     * Picks the alternative display name column when DisplayNames asks for it, otherwise the
     * primary one; both the names in search results and the name fetched in
     * queryPhoneNameAndContact follow this choice.
     */
    private static String nameColumn() {
        if (DisplayNames.useAlternativeDisplayName()) {
            return ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE;
        }
        return ContactsContract.Contacts.DISPLAY_NAME;
    }

    /**
     * Orders by the alternative sort key when sorting by last name is on, otherwise by the primary
     * one.
     */
    private static String sortKeyColumn() {
        if (DisplayNames.isSortByLastName()) {
            return ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
        }
        return ContactsContract.Contacts.SORT_KEY_PRIMARY;
    }
}
