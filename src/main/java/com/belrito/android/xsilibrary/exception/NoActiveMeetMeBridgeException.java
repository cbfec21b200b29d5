package com.belrito.android.xsilibrary.exception;

/**
 * None of the user's MeetMe bridges is active.
 */
public class NoActiveMeetMeBridgeException extends XsiException {

	public NoActiveMeetMeBridgeException() {
		super("No active MeetMe bridge");
	}
}
