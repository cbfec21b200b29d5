/*
 * Holds a contact's name, optional display name, number, and favorite and blocked flags.
 */
package com.belrito.android.xsilibrary.core;

public final class Contact {

	private String name;
	private String displayName;
	private String number;
	private boolean favorite;
	private boolean blocked;

	public final String getDisplayName() {
		// Only null falls back to name; an empty display name is returned as it is.
		if (null != displayName) {
			return displayName;
		} else {
			return name;
		}
	}

	public final void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public final void setFavorite(final boolean favorite) {
		this.favorite = favorite;
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final void setBlocked(final boolean blocked) {
		this.blocked = blocked;
	}

	public final String getNumber() {
		return number;
	}

	/**
	 * Whatever is passed as uri is stored in number and comes back from getNumber unchanged.
	 */
	public final void setNumber(final String uri) {
		this.number = uri;
	}

	public final boolean isFavorite() {
		return favorite;
	}

	public final boolean isBlocked() {
		return blocked;
	}

}
