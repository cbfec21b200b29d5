/*
 * A mutable username and password pair, Serializable so it can be written whole to an object
 * stream, such as through CryptoUtil.writeEncryptedObject.
 */
package com.belrito.android.xsilibrary.e;

import java.io.Serializable;

public final class StoredCredentials implements Serializable {

	private String username;
	private String password;
	
	public final String getUsername() {
		return username;
	}
	
	public final void setUsername(String username) {
		this.username = username;
	}
	
	public final String getPassword() {
		return password;
	}
	
	public final void setPassword(String password) {
		this.password = password;
	}
}
