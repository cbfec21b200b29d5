package com.belrito.android.xsilibrary.core;

/**
 * Holder for one directory entry's name, number and label; every field starts as null.
 */
public final class DirectoryContact {

	private String name;
	private String number;
	private String label;
	
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getNumber() {
		return number;
	}
	
	public final void setNumber(String number) {
		this.number = number;
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A room is reached by its id, kept as the number.
	 */
	public final void setRoomId(String roomId) {
		this.number = roomId;
	}

	public final String getValue() {
		return number;
	}

	/**
	 * The room type, kept as the label.
	 */
	public final void setRoomType(String roomType) {
		this.label = roomType;
	}
}
