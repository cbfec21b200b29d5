package com.belrito.voipclient;

/**
 * A ring splash: a short alert sent in place of a call.
 */
public class RingSplashInfo {

	public final String user;
	public final boolean isAnonymous;
	public final String fromName;
	public final String fromNumber;
	public final IUri fromUri;

	public RingSplashInfo(String user, boolean isAnonymous, String fromName, String fromNumber, IUri fromUri) {
		this.user = user;
		this.isAnonymous = isAnonymous;
		this.fromName = fromName;
		this.fromNumber = fromNumber;
		this.fromUri = fromUri;
	}
}
