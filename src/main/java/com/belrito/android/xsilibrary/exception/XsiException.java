/*
 * Checked exception that the other Xsi exceptions extend, with or without a message.
 */
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {

	public XsiException(String name) {
		super(name);
	}
	
	public XsiException() {
		
	}
}
