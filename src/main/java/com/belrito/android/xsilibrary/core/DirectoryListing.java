package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Mutable holder for one page of a directory listing: the items plus the hasMore and complete
 * flags.
 */
public final class DirectoryListing implements Cloneable {

	private boolean hasMore;
	private boolean complete;
	private ArrayList<ListingEntry> items;
	
	public final boolean getHasMore() {
		return hasMore;
	}
	
	public final void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public final boolean getComplete() {
		return complete;
	}
	
	public final void setComplete(boolean complete) {
		this.complete = complete;
	}
	
	public final ArrayList<ListingEntry> getItems() {
		return items;
	}
	
	public final void setItems(ArrayList<ListingEntry> items) {
		this.items = items;
	}
	
	/**
	 * Shallow copy: the clone shares the same items list object, and its entries, with the
	 * original.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Simultaneous ring "active", kept in hasMore: SimultaneousRingManager reads and writes the
	 * enabled state there.
	 */
	public final boolean isActive() {
		return hasMore;
	}

	public final void setActive(boolean active) {
		this.hasMore = active;
	}

	/**
	 * The "Do not Ring if on a Call" policy, kept in complete.
	 */
	public final boolean isDoNotRingIfOnCall() {
		return complete;
	}

	/**
	 * The simultaneous ring locations, kept as the items.
	 */
	public final ArrayList<ListingEntry> getLocations() {
		return items;
	}
}
