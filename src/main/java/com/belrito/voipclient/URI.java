/*
 * Immutable SIP address built from a user name, display name and domain; getUriString forms the
 * sip text from user and domain only, and toString returns that same text, so the display name
 * never appears in it.
 */
package com.belrito.voipclient;

/**
 * The engine's SIP address value, as returned by BSVoIPCall.callUri().
 */
public class URI implements IUri {

	private final String m_userName;
	private final String m_displayName;
	private final String m_domain;

	public URI(String userName, String displayName, String domain) {
		m_userName = userName;
		m_displayName = displayName;
		m_domain = domain;
	}

	@Override
	public String getUserName() {
		return m_userName;
	}

	@Override
	public String getDisplayName() {
		return m_displayName;
	}

	@Override
	public String getDomain() {
		return m_domain;
	}

	/**
	 * "sip:user@domain", or "sip:user" without a domain.
	 */
	@Override
	public String getUriString() {
		// The null check comes first so length() is never called on a null domain.
		if (m_domain == null || m_domain.length() == 0) {
			return "sip:" + m_userName;
		}
		return "sip:" + m_userName + "@" + m_domain;
	}

	@Override
	public String toString() {
		return getUriString();
	}
}
