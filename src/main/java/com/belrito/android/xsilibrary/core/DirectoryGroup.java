/*
 * Holds a directory group (title, description, owner, a count and a list of DirectoryContact
 * entries) and also serves as a conference bridge record. The bridge setters share fields with the
 * group: setMaxParticipants writes the count and setRooms replaces the contact list, so one
 * overwrites the other. The contact list starts empty, not null, and getContacts hands out the
 * live list, so changes made through it show up here.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class DirectoryGroup {

	private int count;

	private String title;
	private String description;
	private String owner;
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

	private String bridgeId;
	private String phoneNumber;
	private String extension;

	/**
	 * Returns the bridge id, not a group id.
	 */
	public final String getId() {
		return bridgeId;
	}

	public final void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public final String getNumber() {
		return phoneNumber;
	}

	public final void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public final String getExtension() {
		return extension;
	}

	public final void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * The bridge's maximum number of participants, kept as the count.
	 */
	public final void setMaxParticipants(int maxParticipants) {
		this.count = maxParticipants;
	}

	/**
	 * The bridge's rooms are its contacts.
	 */
	public final void setRooms(ArrayList<DirectoryContact> rooms) {
		this.contacts = rooms;
	}
}
