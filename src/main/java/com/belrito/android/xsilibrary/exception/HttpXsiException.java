/*
 * XsiException holding an HTTP status code and text; the no-argument form leaves the code at -1
 * and the text null.
 */
package com.belrito.android.xsilibrary.exception;

public class HttpXsiException extends XsiException {
	
	protected int statusCode;
	protected String statusText;
	
	public HttpXsiException() {
		statusCode = -1;
	}
	
	public HttpXsiException(int statusCode, String statusText) {
		this.statusCode = statusCode;
		this.statusText = statusText;
	}
}
