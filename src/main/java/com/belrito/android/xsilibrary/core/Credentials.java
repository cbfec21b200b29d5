/*
 * Holds a username and password pair; the constructor is the only code here that sets them.
 */
package com.belrito.android.xsilibrary.core;

public final class Credentials {

	private String username = null;
	private String password = null;

	public Credentials(final String username, final String password) {
		super();
		this.username = username;
		this.password = password;
	}

}
