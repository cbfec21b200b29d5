package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class DirectoryGroup {

	/**
	 * Set separately from contacts, so nothing here keeps it equal to contacts.size().
	 */
	private int count;

	private String title;
	private String description;
	private String owner;
	/**
	 * Starts as an empty list, so getContacts returns null only after setContacts(null).
	 */
	private ArrayList<DirectoryContact> contacts = new ArrayList<DirectoryContact>();
	
	public final String getTitle() {
		return title;
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final String getDescription() {
		return description;
	}
	
	public final void setDescription(String description) {
		this.description = description;
	}
	
	public final String getOwner() {
		return owner;
	}
	
	public final void setOwner(String owner) {
		this.owner = owner;
	}
	
	public final ArrayList<DirectoryContact> getContacts() {
		return contacts;
	}
	
	public final void setContacts(ArrayList<DirectoryContact> contacts) {
		this.contacts = contacts;
	}
	
	public final void setCount(int count) {
		this.count = count;
	}
}
