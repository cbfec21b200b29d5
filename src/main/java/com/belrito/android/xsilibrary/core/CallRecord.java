/*
 * Models one call log entry with caller and alternate names and numbers, a date, a call type code
 * and timing values, and supplies the display, ordering and equality rules that call lists rely
 * on. The selected flag switches the display getters from the main name and number to the
 * alternate ones for placed calls. Equality and hashing use name, number, call id, date and type,
 * treating null and empty strings alike, while ordering puts later dates first and records without
 * a date last.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.support.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.Date;

/**
 * A call record. type uses 32, 64 and 128 for missed, received and placed, and any other value
 * matches none of the is* checks.
 */
public final class CallRecord implements Serializable, Comparable {

	private String name;
	private String number;

	private String altName;
	private String altNumber;

	private String extraName;
	private String extraInfo;

	// 32: missed, 64: received, 128: placed
	private int type;
	private Date date;
	private String callId;
	private String remoteParty;
	private String localNumber;

	private String direction;

	private boolean selected = false;

	private String subject;

	private String accountCode;

	private String groupType;

	private String owner;

	private int sortIndex = -1;

	private String forwardedFrom;

	private long startTime;
	private long endTime;
	private long timestamp;

	private boolean flagged = false;
	private boolean starred = false;
	private boolean archived = false;

	/**
	 * A new record counts as missed (32) until setType changes it.
	 */
	public CallRecord() {
		this.type = 32;
	}

	/**
	 * Delegates to compareByDate, so natural ordering also puts later dates first; passing
	 * anything that is not a CallRecord fails with ClassCastException.
	 */
	@Override
	public final int compareTo(final Object callRecord) {
		return this.compareByDate((CallRecord) callRecord);
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final void setNumber(final String number) {
		this.number = number;
	}

	public final void setType(final int type) {
		this.type = type;
	}

	public final void setDate(final Date date) {
		this.date = date;
	}

	public final void setCallId(final String callId) {
		this.callId = callId;
	}

	public final boolean isMissed() {
		return this.type == 32;
	}

	public final boolean isReceived() {
		return this.type == 64;
	}

	public final boolean isPlaced() {
		return this.type == 128;
	}

	public final String getCallId() {
		return callId;
	}

	@Override
	public final boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof CallRecord)) {
			return false;
		} else {
			CallRecord callRecord = (CallRecord) object;
			// The receiver's date must be non-null because equals is called on it; the three
			// string fields go through equalsIgnoringEmpty so a null and an empty value match.
			return equalsIgnoringEmpty(this.name, callRecord.name)
					&& equalsIgnoringEmpty(this.callId, callRecord.callId)
					&& equalsIgnoringEmpty(this.number, callRecord.number)
					&& this.date.equals(callRecord.date)
					&& (this.type == callRecord.type);
		}
	}

	/**
	 * True when both strings are null or empty, or when the first is non-empty and equal to the
	 * second; for example null and "" match, "a" and "a" match, "a" and null do not.
	 */
	private static boolean equalsIgnoringEmpty(final String string1,
			final String string2) {
		return (TextUtils.isEmpty(string1) && TextUtils.isEmpty(string2))
				|| (!TextUtils.isEmpty(string1) && string1.equals(string2));
	}

	@Override
	public final int hashCode() {
		// Null fields add 0 and an empty String also hashes to 0, so records that
		// equalsIgnoringEmpty treats as equal still get the same hash; the date must be non-null.
		int result = 17;
		result = 37 * result + (this.name == null ? 0 : this.name.hashCode());
		result = 37 * result + (this.number == null ? 0 : this.number.hashCode());
		result = 37 * result + this.date.hashCode();
		result = 37 * result + (this.callId == null ? 0 : this.callId.hashCode());
		result = 37 * result + this.type;
		return result;
	}

	/**
	 * Null or empty input returns an empty string without calling the formatter.
	 */
	private static String formatNumber(final String cleanNumber) {
		if (TextUtils.isEmpty(cleanNumber)) {
			return "";
		}
		return PhoneNumberFormatter.formatAddress(cleanNumber);
	}

	public final Date getDate() {
		return date;
	}

	public final void setExtraName(final String extraName) {
		this.extraName = extraName;
	}

	public final void setAltNumber(final String altNumber) {
		this.altNumber = altNumber;
	}

	public final void setAccountCode(final String accountCode) {
		this.accountCode = accountCode;
	}

	public final void setAltName(final String altName) {
		this.altName = altName;
	}

	public final void setSubject(final String subject) {
		this.subject = subject;
	}

	public final void setExtraInfo(final String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public final void setRemoteParty(final String remoteParty) {
		this.remoteParty = remoteParty;
	}

	public final void setLocalNumber(final String localNumber) {
		this.localNumber = localNumber;
	}

	public final void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public final void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public final void setEndTime(final long endTime) {
		this.endTime = endTime;
	}

	public final String getFormattedDuration() {
		// Both times must be non-zero; they are treated as milliseconds and divided by 1000 to
		// give seconds, so start 1000 and end 66000 give 65 seconds, shown as 01:05.
		if (0 != this.startTime && 0 != this.endTime) {
			return DateUtils
					.formatElapsedTime((this.endTime - this.startTime) / 1000);
		} else {
			return "";
		}
	}

	public final void setOwner(final String owner) {
		this.owner = owner;
	}

	public final void setForwardedFrom(final String forwardedFrom) {
		this.forwardedFrom = forwardedFrom;
	}

	public final String getDirection() {
		return direction;
	}

	public final void setDirection(final String direction) {
		this.direction = direction;
	}

	public final void setGroupType(final String groupType) {
		this.groupType = groupType;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public final boolean isHuntGroup() {
		// Exact, case-sensitive match on the group type; CallLog.addCall uses it to keep missed
		// hunt-group calls out of the missed list.
		return "hunt-group".equals(groupType);
	}

	/**
	 * For a selected placed call this returns altName, which may be null. Otherwise a null or
	 * empty name gives "".
	 */
	public final String getDisplayName() {
		// The alternate-name branch comes first, so the main name is ignored entirely for a
		// selected placed call, even when altName is unset.
		if (this.selected && isPlaced()) {
			return altName;
		}
		if (TextUtils.isEmpty(this.name)) {
			return "";
		}
		return this.name;
	}

	/**
	 * A selected placed call shows altNumber instead of number. An empty value formats as "".
	 */
	public final String getFormattedNumber() {
		if (this.selected && isPlaced()) {
			return formatNumber(altNumber);
		} else {
			return formatNumber(this.number);
		}
	}

	/**
	 * Sorts newest first by comparing the other date to this one: this at 2000 ms and input at
	 * 1000 ms gives a negative result, placing this first. A null date sorts after any real date,
	 * and two null dates compare equal.
	 */
	public final int compareByDate(final CallRecord input) {
		Date thisDate = this.date;
		Date thatDate = input.date;

		if (null == thisDate) {
			return null == thatDate ? 0 : 1;
		}
		if (null != thatDate) {
			return thatDate.compareTo(thisDate);
		} else {
			return -1;
		}
	}

	public final int getSortIndex() {
		return sortIndex;
	}

	public final void setSortIndex(final int sortIndex) {
		this.sortIndex = sortIndex;
	}

	// Names used by the contact card. The parser keeps answerTime in startTime, releaseTime in
	// endTime and redirectingName in direction.

	public final String getName() {
		return name;
	}

	/**
	 * The call was answered.
	 */
	public final boolean isConnected() {
		// A zero startTime is read as no answer time.
		return this.startTime != 0;
	}

	public final String getDuration() {
		return getFormattedDuration();
	}

	public final String getHuntGroupName() {
		return direction;
	}
}
