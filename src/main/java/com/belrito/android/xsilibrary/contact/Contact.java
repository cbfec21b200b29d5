/*
 * Holds one contact's names, numbers, address and identifiers as plain fields, together with an
 * origin flag and a Reference. Contacts sort by sortKey. Equality and hashing use six fields, each
 * of which treats null and "" alike. The primary number comes from the stored Reference for a
 * contact marked local, and otherwise from the first non-empty number among mobile, work and home,
 * formatted by PhoneNumberFormatter. getPrimaryReference and resolvePrimaryNumber follow the same
 * order of preference. The trailing accessors give display names to fields that hold other data,
 * as the comments there describe.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import com.belrito.android.support.PhoneNumberFormatter;
import com.belrito.android.xsilibrary.core.KeyValue;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Comparable is used raw, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a Contact.
 */
public final class Contact implements Serializable, Cloneable, Comparable {

    private String sortKey;
    private String givenName;
    private String familyName;
    private String mobile;
    private String work;
    private String home;
    private String title;
    private String suffix;
    private ArrayList<KeyValue> lines;
    private String phoneticGiven;
    private String phoneticMiddle;
    private String phoneticFamily;
    /**
     * Only the value 2 is tested. The default 0 means the contact is not local, and markLocal is
     * the only method that changes it.
     */
    private int origin;
    private Reference reference;
    private String email;
    private String company;
    private String department;
    private String jobTitle;
    private String website;
    private String street;
    private String city;
    private String region;
    private String postalCode;
    private String country;
    private String nickname;
    private String notes;
    private String sipAddress;
    private String uri;
    private String altName;

    public Contact() {
        // Every new contact starts with an empty Reference (value "", kind -1).
        this.reference = new Reference();
    }

    @Override
    public final int compareTo(Object object) {
        // A null sortKey on either side is read as "".
        Contact contact = (Contact) object;

        String sortKey1 = "";
        if (this.sortKey != null) {
            sortKey1 = this.sortKey;
        }

        // Example: a null sortKey against "Adams" compares "" with "Adams" and gives a negative
        // result, so contacts without a sortKey sort first.
        return sortKey1.compareTo(contact.sortKey == null ? "" : contact.sortKey);
    }

    public final String getRegion() {
        return this.region;
    }

    public final void setRegion(String region) {
        this.region = region;
    }

    public final String getCountry() {
        return this.country;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final Reference getReference() {
        return this.reference;
    }

    public final String getMobile() {
        return this.mobile;
    }

    public final String getWork() {
        return this.work;
    }

    public final String getHome() {
        return this.home;
    }

    public final String getSortKey() {
        return this.sortKey;
    }

    public final void setAltName(String name) {
        this.altName = name;
    }

    /**
     * Local contacts get their stored Reference object itself, even when they also have numbers.
     * Otherwise mobile or work gives kind 3 and home gives kind 2, and the null extra becomes "".
     * Example: empty mobile and a work number of "555 0100" give the formatted work number with
     * kind 3. With no numbers, the result is an empty Reference of kind -1.
     */
    public final Reference getPrimaryReference() {
        if(this.isLocal()){
            return this.reference;
        }
        if (!TextUtils.isEmpty(this.mobile)) {
            return new Reference(PhoneNumberFormatter.formatAddress(this.mobile), 3, null);
        }
        if (!TextUtils.isEmpty(this.work)) {
            return new Reference(PhoneNumberFormatter.formatAddress(this.work), 3, null);
        }
        if (!TextUtils.isEmpty(this.home)) {
            return new Reference(PhoneNumberFormatter.formatAddress(this.home), 2, null);
        }
        return new Reference();
    }

    /**
     * Uses the same order of preference as getPrimaryReference, so the two stay consistent only if
     * they are changed together.
     */
    private String resolvePrimaryNumber() {
        if(this.isLocal()){
            return this.reference.getValue();
        }
        if (!TextUtils.isEmpty(this.mobile)) {
            return PhoneNumberFormatter.formatAddress(this.mobile);
        }
        if (!TextUtils.isEmpty(this.work)) {
            return PhoneNumberFormatter.formatAddress(this.work);
        }
        if (!TextUtils.isEmpty(this.home)) {
            return PhoneNumberFormatter.formatAddress(this.home);
        }
        return "";
    }

    public final String getPrimaryNumber() {
        return resolvePrimaryNumber();
    }

    public final String getGivenName() {
        return this.givenName;
    }

    public final String getFamilyName() {
        return this.familyName;
    }

    public final void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public final void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public final void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public final void setReference(Reference reference) {
        this.reference = reference;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final void setWork(String work) {
        this.work = work;
    }

    public final void setHome(String home) {
        this.home = home;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSuffix() {
        return this.suffix;
    }

    public final void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public final ArrayList<KeyValue> getLines() {
        return this.lines;
    }

    public final void setLines(ArrayList<KeyValue> lines) {
        this.lines = lines;
    }

    public final boolean isLocal() {
        return origin == 2;
    }

    public final void markLocal() {
        this.origin = 2;
    }

    public final String getPhoneticFamily() {
        return this.phoneticFamily;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setCompany(String company) {
        this.company = company;
    }

    public final String getCompany() {
        return this.company;
    }

    public final void setDepartment(String department) {
        this.department = department;
    }

    public final String getDepartment() {
        return this.department;
    }

    public final void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public final String getJobTitle() {
        return this.jobTitle;
    }

    public final void setWebsite(String website) {
        this.website = website;
    }

    public final String getWebsite() {
        return this.website;
    }

    public final void setStreet(String street) {
        this.street = street;
    }

    public final String getStreet() {
        return this.street;
    }

    public final String getCity() {
        return this.city;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final String getPostalCode() {
        return this.postalCode;
    }

    public final void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public final String getPhoneticGiven() {
        return this.phoneticGiven;
    }

    public final void setPhoneticGiven(String phoneticGiven) {
        this.phoneticGiven = phoneticGiven;
    }

    public final void setPhoneticFamily(String phoneticFamily) {
        this.phoneticFamily = phoneticFamily;
    }

    public final String getPhoneticMiddle() {
        return this.phoneticMiddle;
    }

    public final void setPhoneticMiddle(String phoneticMiddle) {
        this.phoneticMiddle = phoneticMiddle;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final void setNotes(String notes) {
        this.notes = notes;
    }

    public final String getNotes() {
        return this.notes;
    }

    public final void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public final String getSipAddress() {
        return this.sipAddress;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }

    public final String getUri() {
        return this.uri;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact c = (Contact) o;
        // Only sortKey, work, email, title, mobile and home are compared, so contacts that differ
        // only in their names, address or notes are equal.
        return sameOrEmpty(sortKey, c.sortKey) && sameOrEmpty(work, c.work) && sameOrEmpty(email, c.email) && sameOrEmpty(title, c.title) && sameOrEmpty(mobile, c.mobile) && sameOrEmpty(home, c.home);
    }

    private static boolean sameOrEmpty(String s1, String s2) {
        // True when both are null or empty, or when s1 is non-empty and exactly equal to s2.
        return TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2) || (!TextUtils.isEmpty(s1) && s1.equals(s2));
    }

    @Override
    public final int hashCode() {
        // Uses the same six fields as equals. A null or empty field leaves the running hash
        // unchanged, as equals treats the two alike.
        int hash = 71;
        hash = combineHash(hash, this.sortKey);
        hash = combineHash(hash, this.work);
        hash = combineHash(hash, this.home);
        hash = combineHash(hash, this.email);
        hash = combineHash(hash, this.title);
        return combineHash(hash, this.mobile);
    }

    private static int combineHash(int i, String s) {
        // Example: starting from 71, a sortKey "a" (hash 97) gives 71*31+97 = 2298.
        return !TextUtils.isEmpty(s) ? (i * 31) + s.hashCode() : i;
    }

    /**
     * The result never contains the given or family name itself. It is "" when both match their
     * phonetic forms (a null name is read as ""). Otherwise it is phoneticFamily followed directly
     * by phoneticGiven, with no separator. Example: given "Ann", family "Lee", phonetic "an" and
     * "li" give "lian".
     */
    public final String composeName() {
        String g_name;
        String f_name;
        String composedName = "";
        if (givenName == null) {
            g_name = "";
        } else {
            g_name = this.givenName;
        }
        if (familyName == null) {
            f_name = "";
        } else {
            f_name = this.familyName;
        }
        // A null phonetic form never matches here, because the names were replaced by "" and
        // equals(null) is false.
        if(g_name.equals(phoneticGiven) && f_name.equals(phoneticFamily)){
            return composedName;
        }
        if (phoneticFamily != null) {
            composedName += this.phoneticFamily;
        }
        if (phoneticGiven != null) {
            composedName += this.phoneticGiven;
        }

        return composedName;
    }

    /**
     * Falls back from title, to the primary number, to hashCode as a decimal string. A contact
     * whose six compared fields are all empty, and that has no primary number, gets "71".
     */
    public final String getUniqueKey() {
        if (!TextUtils.isEmpty(this.title)) {
            return this.title;
        }
        String primaryNumber = resolvePrimaryNumber();
        if (!TextUtils.isEmpty(primaryNumber)) {
            return primaryNumber;
        }
        return hashCode() + "";
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references, so the clone shares its lines list and its
        // Reference with the original.
        return super.clone();
    }

    // Names used by the display code. The directory parser keeps some fields under other names
    // (see XmlResponseParser.parseEnterpriseDirectoryTotal): number in mobile, mobile in home,
    // extension in work, userId in email, yahooId in sipAddress, pager in uri.

    public final String getFirstName() {
        return givenName;
    }

    public final String getLastName() {
        return familyName;
    }

    /**
     * The name composed from its phonetic forms, "" when there are none.
     */
    public final String getDisplayName() {
        return composeName();
    }

    public final String getPhoneNumber() {
        return mobile;
    }

    public final String getNumber() {
        return mobile;
    }

    public final String getMobileNumber() {
        return home;
    }

    public final String getExtension() {
        return work;
    }

    public final String getUserId() {
        return email;
    }

    public final String getYahooId() {
        return sipAddress;
    }

    public final String getPager() {
        return uri;
    }

    // Names used by the contact card, on the same fields: impId in title, emailAddress in suffix,
    // bridgeId in country, roomId in region.

    public final String getName() {
        // Joins the names with a space and trims, so a missing given name leaves just the family
        // name, and two null names give "".
        return ((givenName == null ? "" : givenName) + " " + (familyName == null ? "" : familyName)).trim();
    }

    /**
     * Avatars are looked up by the user id.
     */
    public final String getAvatarId() {
        return email;
    }

    /**
     * Directory contacts come from the server; local ones are marked local.
     */
    public final boolean isEnterprise() {
        // Any contact not marked local counts, including a freshly built empty one.
        return !isLocal();
    }

    public final Reference getWorkPhone() {
        // Returns the primary reference, which may come from the mobile or home number rather than
        // the work number.
        return getPrimaryReference();
    }

    public final String getBusinessNumber() {
        return mobile;
    }

    public final String getImAddress() {
        return title;
    }

    /**
     * Builds a new list on each call, holding at most one entry, keyed "email", taken from suffix.
     */
    public final ArrayList<KeyValue> getEmails() {
        ArrayList<KeyValue> emails = new ArrayList<KeyValue>();
        if (!TextUtils.isEmpty(suffix)) {
            emails.add(new KeyValue("email", suffix));
        }
        return emails;
    }

    public final String getMyRoomUri() {
        return country;
    }

    public final String getMyRoomId() {
        return region;
    }
}
