package com.belrito.android.common.calls.xsi;

/**
 * The in-call screen's view of the native calls controlled through XSI.
 */
public interface XsiCallEventsListener {

	/**
	 * The current or the background call changed; either may be null.
	 */
	void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

	void onHoldStateChanged(XsiCall call);

	/**
	 * The duration of the current call, already formatted.
	 */
	void onTimeChanged(String time);

	void onWaitingCallTerminated();
}
