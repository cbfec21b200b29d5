/*
 * Collects call records into received, missed and placed lists as they are added, while keeping
 * every record in one combined list that can be sorted newest first.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class CallLog {

	private ArrayList<CallRecord> missedCalls = null;
	private ArrayList<CallRecord> receivedCalls = null;
	private ArrayList<CallRecord> placedCalls = null;
	private ArrayList<CallRecord> pendingCalls = null;
	private ArrayList<CallRecord> allCalls = null;

	public CallLog() {
		super();
		this.receivedCalls = new ArrayList<CallRecord>();
		this.missedCalls = new ArrayList<CallRecord>();
		this.placedCalls = new ArrayList<CallRecord>();
		this.pendingCalls = new ArrayList<CallRecord>();
		this.allCalls = new ArrayList<CallRecord>();
	}

	public final ArrayList<CallRecord> getAllCalls() {
		return allCalls;
	}

	public final ArrayList<CallRecord> getCallRecords() {
		return getAllCalls();
	}

	public final ArrayList<CallRecord> getPlacedCalls() {
		return placedCalls;
	}

	public final ArrayList<CallRecord> getMissedCalls() {
		return missedCalls;
	}

	public final ArrayList<CallRecord> getReceivedCalls() {
		return receivedCalls;
	}

	/**
	 * Each record lands in the combined list, and at most one category list gets it as well; a
	 * missed hunt-group call, or a record of any other type, goes only into the combined list.
	 */
	public final void addCall(final CallRecord call) {
		if (call.isReceived()) {
			this.receivedCalls.add(call);
		} else if (call.isMissed() && !call.isHuntGroup()) {
			this.missedCalls.add(call);
		} else if (call.isPlaced()) {
			this.placedCalls.add(call);
		}
		this.allCalls.add(call);
	}

	/**
	 * Only the combined list is reordered; the category lists keep insertion order.
	 */
	public final void sortCalls() {
		Collections.sort(allCalls, new Comparator() {
			@Override
			public final int compare(final Object lhs, final Object rhs) {
				return ((CallRecord) lhs).compareByDate((CallRecord) rhs);
			}
		});
	}
}
