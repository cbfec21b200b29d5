/*
 * Holds one contact identity as six strings and compares identities field by field, counting null
 * and empty as the same value. toKey builds a string key from the jid, group and nickname, while
 * getValue/setValue and getType/setType reuse the jid and display-name fields.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

public final class ContactIdentity {
	private String displayName;
	private String email;
	private String jid;
	private String nickname;
	private String group;
	private String phone;

	/**
	 * True when both are null or empty, or when value is non-empty and equal to other; for example
	 * null and "" match, while "a" and null do not.
	 */
	private static boolean valuesMatch(String value, String other) {
		return (TextUtils.isEmpty(value) && (TextUtils.isEmpty(other)))
				|| (!TextUtils.isEmpty(value) && value.equals(other));
	}

	// A part ending in a digit is terminated with '#'
	public final String toKey() {
		// Group and nickname are added only when non-empty, each after a ';'. For jid "a@b", group
		// "team2" and nickname "bob", the group ends in '2', so the key is "a@b;team2#;bob".
		StringBuffer builder = new StringBuffer();
		builder.append(jid);

		if (!TextUtils.isEmpty(this.group)) {
			builder.append(";");
			builder.append(this.group);
			if (Character.isDigit(this.group.charAt(this.group.length() - 1)))
				builder.append("#");
		}
		
		if (!TextUtils.isEmpty(this.nickname)) {
			builder.append(";");
			builder.append(this.nickname);
			if (Character.isDigit(this.nickname.charAt(this.nickname.length() - 1)))
				builder.append("#");
		}

		return builder.toString();
	}

	public final boolean equals(Object object) {
		boolean result;

		if (this == object) {
			result = true;
		} else if (!(object instanceof ContactIdentity)) {
			result = false;
		} else {
			ContactIdentity identity = (ContactIdentity) object;
			// All six fields must match under valuesMatch, so identities that differ only by null
			// versus empty fields are equal.
			result = (valuesMatch(jid, identity.jid))
					&& (valuesMatch(displayName, identity.displayName))
					&& (valuesMatch(email, identity.email))
					&& (valuesMatch(phone, identity.phone))
					&& (valuesMatch(group, identity.group))
					&& (valuesMatch(nickname, identity.nickname));
		}

		return result;
	}

	public final int hashCode() {
		// Each field's hashCode is called directly, so all six fields must be non-null before this
		// is used.
		return (((((this.jid.hashCode() + 169) * 13 + this.displayName.hashCode()) * 13
				+ this.email.hashCode()) * 13 + this.phone.hashCode()) * 13
				+ this.group.hashCode()) * 13 + this.nickname.hashCode();
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public final void setDisplayName(String value) {
		this.displayName = value;
	}

	public final String getEmail() {
		return this.email;
	}

	public final void setEmail(String value) {
		this.email = value;
	}

	public final String getJid() {
		return this.jid;
	}

	public final void setJid(String value) {
		this.jid = value;
	}

	public final String getNickname() {
		return this.nickname;
	}

	public final void setNickname(String value) {
		this.nickname = value;
	}

	public final String getGroup() {
		return this.group;
	}

	public final void setGroup(String value) {
		this.group = value;
	}

	public final String getPhone() {
		return this.phone;
	}

	public final void setPhone(String value) {
		this.phone = value;
	}

	/** The number or address of the identity (stored as its jid). */
	public final String getValue() {
		return jid;
	}

	public final void setValue(String value) {
		this.jid = value;
	}

	/** The type of the identity (stored as its display name, see ContactStorageParser). */
	public final String getType() {
		return displayName;
	}

	public final void setType(String type) {
		this.displayName = type;
	}
}
