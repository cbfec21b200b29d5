/*
 * Pairs a numeric error code with a message; both are set once in the constructor and only read
 * afterwards.
 */
package com.belrito.android.xsilibrary.core;

public final class ErrorResponse {

  private int code = 0;
  private String message = null;

  public ErrorResponse(final int code, final String message) {
    super();
    this.code = code;
    this.message = message;
  }

  public final int getCode() {
    return code;
  }

  public final String getMessage() {
    return message;
  }

}
