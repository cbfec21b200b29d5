package com.belrito.voipclient;

/**
 * A SIP address: user part, domain and the display name that came with it.
 */
public interface IUri {

	String getUserName();

	String getDisplayName();

	String getDomain();

	/**
	 * The address as text, for example "sip:alice@example.com".
	 */
	String getUriString();
}
