package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * All lists start empty. Every added call goes into allCalls, and at most one category list also
 * gets it.
 */
public final class CallLog {

	private ArrayList<CallRecord> incomingCalls = null;
	private ArrayList<CallRecord> outgoingCalls = null;
	private ArrayList<CallRecord> missedCalls = null;
	private ArrayList<CallRecord> pendingCalls = null;
	private ArrayList<CallRecord> allCalls = null;

	public CallLog() {
		super();
		this.outgoingCalls = new ArrayList<CallRecord>();
		this.incomingCalls = new ArrayList<CallRecord>();
		this.missedCalls = new ArrayList<CallRecord>();
		this.pendingCalls = new ArrayList<CallRecord>();
		this.allCalls = new ArrayList<CallRecord>();
	}

	public final ArrayList<CallRecord> getAllCalls() {
		return allCalls;
	}

	public final ArrayList<CallRecord> getCallRecords() {
		return getAllCalls();
	}

	public final ArrayList<CallRecord> getMissedCalls() {
		return missedCalls;
	}

	public final ArrayList<CallRecord> getIncomingCalls() {
		return incomingCalls;
	}

	public final ArrayList<CallRecord> getOutgoingCalls() {
		return outgoingCalls;
	}

	public final void addCall(final CallRecord call) {
		if (call.isOutgoing()) {
			this.outgoingCalls.add(call);
		} else if (call.isIncoming() && !call.isHuntGroup()) {
			this.incomingCalls.add(call);
		} else if (call.isMissed()) {
			this.missedCalls.add(call);
		}
		this.allCalls.add(call);
	}

	/**
	 * Only allCalls is sorted. compareByDate reverses the order, so the newest call comes first.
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
