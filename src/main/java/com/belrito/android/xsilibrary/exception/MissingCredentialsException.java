package com.belrito.android.xsilibrary.exception;

/**
 * Thrown before a request when the user id, the password or the server url is missing.
 */
public class MissingCredentialsException extends XsiException {

	public MissingCredentialsException() {
		super("Missing credentials");
	}
}
