package com.belrito.android.xsilibrary.exception;

/**
 * Raised by the settings screens when a setting needs a phone number and none was entered.
 */
public class MissingNumberException extends XsiException {

	public MissingNumberException() {
		super("Missing number");
	}
}
