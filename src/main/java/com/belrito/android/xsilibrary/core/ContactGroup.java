/*
 * Names and identifies a group of contacts and holds its entry list and a Configuration2 of
 * options.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class ContactGroup implements Cloneable {

	private String name;
	private String id;
	private ArrayList<Contact> entries;
	private Configuration2 settings;

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final String getId() {
		return id;
	}

	public final void setId(final String id) {
		this.id = id;
	}

	public final ArrayList<Contact> getEntries() {
		return entries;
	}

	public final void setEntries(final ArrayList<Contact> entries) {
		this.entries = entries;
	}

	public final Configuration2 getOptions() {
		return settings;
	}

	public final void setOptions(final Configuration2 settings) {
		this.settings = settings;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the same entry list and options
	 * object with the original; changes to either show in both.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
