package com.belrito.android.xsilibrary.core;

public final class ListingEntry implements Cloneable {

	private String name;
	private boolean selected;
	
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final boolean getSelected() {
		return selected;
	}
	
	public final void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Shallow copy; the name string is shared, which is harmless because strings are immutable.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * A ring location: its address is kept as the name.
	 */
	public final String getAddress() {
		return name;
	}

	/**
	 * The answer confirmation flag of a ring location, kept as selected.
	 */
	public final boolean isAnswerConfirmationRequired() {
		return selected;
	}
}
