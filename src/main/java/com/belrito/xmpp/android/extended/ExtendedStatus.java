/*
 * Holds six nullable strings, either passed in directly or copied from a contact's company, postal
 * code, street, job title, city, website and notes, and compares them by value. equals and
 * hashCode both cover all six fields, so instances can serve as map keys or set members. The
 * postal-style getters at the end return the same fields under other names.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.Contact;

public final class ExtendedStatus {
	private String name;
	private String address;
	private String statusText;
	private String deviceId;
	private String extra;
	private String description;

	/**
	 * The argument order puts extra before deviceId, unlike the field order, so callers passing
	 * values by position must follow this order.
	 */
	public ExtendedStatus(String name, String address, String statusText, String extra,
			String deviceId, String description) {
		this.name = name;
		this.address = address;
		this.statusText = statusText;
		this.extra = extra;
		this.deviceId = deviceId;
		this.description = description;
	}

	/**
	 * name joins company and postal code with a space when both are non-empty, so "Acme" and
	 * "1010" give "Acme 1010". With no company it is just the postal code, and with no postal code
	 * it is the company exactly as returned, which may be null.
	 */
	public ExtendedStatus(Contact contact) {
		String name = contact.getCompany();
		if (!TextUtils.isEmpty(contact.getPostalCode())) {
			if (!TextUtils.isEmpty(contact.getCompany()))
				name += " ";
			else
				name = "";

			name += contact.getPostalCode();
		}
		this.name = name;
		this.address = contact.getStreet();
		this.statusText = contact.getJobTitle();
		this.deviceId = contact.getCity();
		this.extra = contact.getWebsite();
		this.description = contact.getNotes();
	}

	public final String getName() {
		return this.name;
	}

	public final String getAddress() {
		return this.address;
	}

	public final String getStatusText() {
		return this.statusText;
	}

	public final String getDeviceId() {
		return this.deviceId;
	}

	public final String getDescription() {
		return this.description;
	}

	public final String getExtra() {
		return this.extra;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExtendedStatus other = (ExtendedStatus) obj;
		// Each field is compared null-safely: two nulls count as equal, and null against a value
		// does not.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (statusText == null) {
			if (other.statusText != null)
				return false;
		} else if (!statusText.equals(other.statusText))
			return false;
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (extra == null) {
			if (other.extra != null)
				return false;
		} else if (!extra.equals(other.extra))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		// The field hashes are summed, with 31 added once rather than multiplied in per field, so
		// an all-null instance hashes to 31. Moving a value from one field to another leaves the
		// sum unchanged, and equal objects still produce equal sums.
		int result = (name == null) ? 0 : name.hashCode();
		result += prime;
		result += (address == null) ? 0 : address.hashCode();
		result += (statusText == null) ? 0 : statusText.hashCode();
		result += (deviceId == null) ? 0 : deviceId.hashCode();
		result += (extra == null) ? 0 : extra.hashCode();
		result += (description == null) ? 0 : description.hashCode();
		return result;
	}

	// As a postal address (see ContactStorageParser): street, postal code, city, region, country,
	// location.

	public final String getStreet() {
		// The postal getters reuse the fields: street is name, postal code is address, city is
		// statusText, region is extra and country is deviceId.
		return name;
	}

	public final String getPostalCode() {
		return address;
	}

	public final String getCity() {
		return statusText;
	}

	public final String getRegion() {
		return extra;
	}

	public final String getCountry() {
		return deviceId;
	}
}
