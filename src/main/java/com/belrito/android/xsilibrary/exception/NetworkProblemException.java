package com.belrito.android.xsilibrary.exception;

/**
 * The server gave no answer, or an answer that could not be read.
 */
public class NetworkProblemException extends XsiException {

	public NetworkProblemException() {
		super("Network problem");
	}
}
