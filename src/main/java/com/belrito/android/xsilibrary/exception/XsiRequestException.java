/*
 * Wraps an ErrorResponse and uses its message as the exception message; a null response throws
 * NullPointerException in the constructor.
 */
package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.ErrorResponse;

public class XsiRequestException extends XsiException {

	private ErrorResponse response;
	
	public XsiRequestException(ErrorResponse response) {
		super(response.getMessage());
		this.response = response;
	}
	
	public final ErrorResponse getResponse() {
		return response;
	}
}
