/*
 * Holds a conference or room address as a phone number, a type, a conference id, a user id, a pin
 * and a combined text, and renders it as dial strings and SIP-style URIs. Most setters pass their
 * input through TextNormalizer.normalize before storing it. toUri picks its output format from the
 * type, case-insensitively: "UVS" and "Meet-me" each get their own URI builder, and every other
 * type gets a plain number string. The second group of accessors are alternate names for the same
 * six fields, so setRoomUri, setBridgeId and setId all overwrite the one user id. combined is not
 * kept up to date by the setters and changes only when buildCombined or build runs.
 */
package com.belrito.android.xsilibrary.address;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.f.TextNormalizer;

import java.io.Serializable;

/**
 * Every string field starts as "", so the builders can call methods on them without
 * null checks.
 */
public final class CallAddress implements Serializable {

    private String number = "";
    /**
     * The default type is neither "UVS" nor "Meet-me", so toUri uses its plain branch and
     * matchesUri returns false until the type is changed.
     */
    private String type = "Other";
    private String conferenceId = "";
    private String userId = "";
    private String pin = "";
    /**
     * Only buildCombined, build and setCombined change this field; setting the number, conference
     * id or pin leaves it stale.
     */
    private String combined = "";

    public final String getNumber() {
        return this.number;
    }

    public final void setNumber(String number) {
        this.number = TextNormalizer.normalize(number);
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        // Stored as given, without normalizing, so the type can be null; hashCode allows for that,
        // and the "UVS" and "Meet-me" checks simply fail on null.
        this.type = type;
    }

    public final String getConferenceId() {
        return this.conferenceId;
    }

    public final void setConferenceId(String conferenceId) {
        this.conferenceId = TextNormalizer.normalize(conferenceId);
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String userId) {
        this.userId = TextNormalizer.normalize(userId);
    }

    public final String getPin() {
        return this.pin;
    }

    public final void setPin(String pin) {
        this.pin = TextNormalizer.normalize(pin);
    }

    public final String getCombined() {
        return this.combined;
    }

    public final void setCombined(String combined) {
        this.combined = TextNormalizer.normalize(combined);
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && o instanceof CallAddress) {
            CallAddress other = (CallAddress) o;
            // Compares the six address fields, treating null and "" as equal; callId and callerUri
            // are not compared.
            return sameOrEmpty(this.number, other.number) && sameOrEmpty(this.type, other.type) && sameOrEmpty(this.conferenceId, other.conferenceId) && sameOrEmpty(this.userId, other.userId) && sameOrEmpty(this.pin, other.pin) && sameOrEmpty(this.combined, other.combined);
        }
        return false;
    }

    /**
     * An empty or null s1 matches only an empty or null s2; otherwise the match is exact and
     * case-sensitive.
     */
    private static boolean sameOrEmpty(String s1, String s2){
        if(TextUtils.isEmpty(s1)){
            return TextUtils.isEmpty(s2);
        }

        return s1.equals(s2);
    }

    @Override
    public final int hashCode() {
        // Adds the field hashes to 13. "".hashCode() is 0 and a null type adds 0, so empty fields
        // contribute nothing, in line with equals treating null and "" alike.
        return ((this.number.hashCode() + 13) + (this.type == null ? 0 : this.type.hashCode())) + this.conferenceId.hashCode() + this.userId.hashCode() + this.pin.hashCode() + this.combined.hashCode();
    }

    /**
     * Example: number "555", conference id "123" and pin "9" give "555;123;9", or "555;123" when
     * the type is UVS. The first ';' is always written, so empty fields still give "555;".
     */
    public final void buildCombined() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.number);
        sb.append(";");
        sb.append(this.conferenceId);
        if (!(TextUtils.isEmpty(this.pin) || "UVS".equalsIgnoreCase(this.type))) {
            sb.append(";");
            sb.append(this.pin);
        }
        this.combined = sb.toString();
    }

    /**
     * Same shape as buildCombined, but separators are stripped from the number (for example
     * "555-0100" becomes "5550100"), and the user id is used when the number is empty. Example:
     * user id "room7" and conference id "42" give "room7;42".
     */
    public final String toDialString() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.number)) {
            sb.append(PhoneNumberUtils.stripSeparators(this.number));
        } else if (!TextUtils.isEmpty(this.userId)) {
            sb.append(this.userId);
        }
        sb.append(";");
        sb.append(this.conferenceId);
        if (!(TextUtils.isEmpty(this.pin) || "UVS".equalsIgnoreCase(this.type))) {
            sb.append(";");
            sb.append(this.pin);
        }
        return sb.toString();
    }

    /**
     * Example: number empty, user id "room7@host", conference id "42" gives
     * "sip:room7;roomid=42@host"; the user id is split at its first '@' so that the domain can go
     * after the parameters. The pin is never included.
     */
    private String buildUvsUri() {
        boolean appended = false;
        StringBuffer sb = new StringBuffer();
        sb.append("sip:");

        if (!TextUtils.isEmpty(this.number)) {
            sb.append(PhoneNumberUtils.stripSeparators(this.number));
        } else if (!TextUtils.isEmpty(this.userId)) {
            if (this.userId.contains("@")) {
                sb.append(this.userId.substring(0, this.userId.indexOf(64)));
            } else {
                sb.append(this.userId);
            }
            // Set only in the user id branch, so a domain is appended only when the user id
            // supplied the user part.
            appended = true;
        }

        sb.append(";roomid=");
        sb.append(this.conferenceId);

        // The domain part of the user id goes after the parameters
        if (appended && this.userId.contains("@")) {
            sb.append(this.userId.substring(this.userId.indexOf(64)));
        }

        return sb.toString();
    }

    /**
     * Unlike the UVS form, each parameter is written only when it is non-empty, and the pin is
     * included. Example: number "555 0100", conference id "42", pin "9" gives
     * "sip:5550100;confid=42;pin=9".
     */
    private String buildMeetMeUri() {
        boolean appended;
        StringBuffer sb = new StringBuffer();
        sb.append("sip:");

        appended = false;

        if (!TextUtils.isEmpty(this.number)) {
            sb.append(PhoneNumberUtils.stripSeparators(this.number));
        } else if (!TextUtils.isEmpty(this.userId)) {
            appended = true;
            if (this.userId.contains("@")) {
                sb.append(this.userId.substring(0, this.userId.indexOf(64)));
            } else {
                sb.append(this.userId);
            }
        }

        if (!TextUtils.isEmpty(this.conferenceId)) {
            sb.append(";confid=");
            sb.append(this.conferenceId);
        }

        if (!TextUtils.isEmpty(this.pin)) {
            sb.append(";pin=");
            sb.append(this.pin);
        }

        if (appended && this.userId.contains("@")) {
            sb.append(this.userId.substring(this.userId.indexOf(64)));
        }

        return sb.toString();
    }

    /**
     * Example for any type other than UVS or Meet-me: number "555-0100", conference id "42", pin
     * "9" give "5550100;42#;9#". A conference id of "42A" ends in a letter and gets no '#'.
     */
    public final String toUri() {
        if ("UVS".equalsIgnoreCase(this.type)) {
            return buildUvsUri();
        }
        if ("Meet-me".equalsIgnoreCase(this.type)) {
            return buildMeetMeUri();
        }

        StringBuffer sb = new StringBuffer();
        // There is no fallback to the user id here, so an empty number makes the result start with
        // ';'.
        sb.append(PhoneNumberUtils.stripSeparators(this.number));

        // Segments ending in a digit are terminated with '#'
        if (!TextUtils.isEmpty(this.conferenceId)) {
            sb.append(";");
            sb.append(this.conferenceId);
            // The character checked is the last one of the segment just appended, which is
            // non-empty, so the index is never negative.
            if (Character.isDigit(sb.charAt(sb.length() - 1))) {
                sb.append("#");
            }
        }

        if (!TextUtils.isEmpty(this.pin)) {
            sb.append(";");
            sb.append(this.pin);
            if (Character.isDigit(sb.charAt(sb.length() - 1))) {
                sb.append("#");
            }
        }

        return sb.toString();
    }

    /**
     * Regenerates the URI for UVS or Meet-me and compares it exactly and case-sensitively; every
     * other type gives false. uri must not be null, because equals is called on it.
     */
    public final boolean matchesUri(String uri) {
        if ("UVS".equalsIgnoreCase(this.type)) {
            return uri.equals(buildUvsUri());
        }
        if ("Meet-me".equalsIgnoreCase(this.type)) {
            return uri.equals(buildMeetMeUri());
        }
        return false;
    }

    // Names used by the room and conference callers for the fields above.

    private String callId = "";
    private String callerUri = "";

    /**
     * The conference type, kept as the type.
     */
    public final String getConferenceType() {
        return this.type;
    }

    /**
     * Like setService and setType, this writes the type directly without normalizing.
     */
    public final void setConferenceType(String conferenceType) {
        this.type = conferenceType;
    }

    public final void setService(String service) {
        this.type = service;
    }

    public final String getDialInNumber() {
        return this.number;
    }

    public final void setDialInNumber(String dialInNumber) {
        // The alias setters go through the normalizing setters, so they store the same form as the
        // primary setters.
        setNumber(dialInNumber);
    }

    /**
     * The access code of a bridge is its conference id.
     */
    public final void setAccessCode(String accessCode) {
        setConferenceId(accessCode);
    }

    /**
     * The bridge id, kept as the user id.
     */
    public final String getBridgeId() {
        return this.userId;
    }

    public final void setBridgeId(String bridgeId) {
        setUserId(bridgeId);
    }

    /**
     * setId, setBridgeId and setRoomUri all write the user id, so whichever is called last wins.
     */
    public final void setId(String id) {
        setUserId(id);
    }

    public final String getSecurityPin() {
        return this.pin;
    }

    public final void setSecurityPin(String securityPin) {
        setPin(securityPin);
    }

    /**
     * Call after setting the fields; getLabel stays empty until then.
     */
    public final void build() {
        buildCombined();
    }

    /**
     * The combined dial text of the room; empty until built.
     */
    public final String getLabel() {
        return this.combined;
    }

    public final String getRoomNumber() {
        return this.number;
    }

    /**
     * A UVS room is addressed by its URI (kept as the user id) and its room id (the conference id).
     */
    public final void setRoomUri(String roomUri) {
        setUserId(roomUri);
    }

    public final void setRoomId(String roomId) {
        setConferenceId(roomId);
    }

    public final String getDialString() {
        return toDialString();
    }

    /**
     * The id of the call the room was last called with (not part of equals).
     */
    public final String getCallId() {
        return this.callId;
    }

    public final void setCallId(String callId) {
        this.callId = TextNormalizer.normalize(callId);
    }

    /**
     * The address a room call is placed to when it differs from the room itself (not part of equals).
     */
    public final String getCallerUri() {
        return this.callerUri;
    }

    public final void setCallerUri(String callerUri) {
        this.callerUri = TextNormalizer.normalize(callerUri);
    }
}
