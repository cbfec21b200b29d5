package com.belrito.voipclient;

import java.util.HashMap;

/**
 * A SIP user agent created by VoIPFactory. Its events reach the IVoIPDelegate it was created
 * with.
 */
public interface IVoIPClient {

	/**
	 * Starts registering. Returns false when the request could not be made; the result arrives as
	 * onSignIn or onSignInFailed.
	 */
	boolean signIn();

	boolean signOut();

	void release();

	/**
	 * 2 means connected. 1 and 4 mean sign-in or sign-out is under way.
	 */
	int getConnectionState();

	boolean callsAvailable();

	void updateConfig(BSVoIPConfig config);

	void forceUpdateNetworkState();

	/**
	 * Type 0 audio, 1 video. Returns null when the call could not be started.
	 */
	IVoIPCall startCallWithUri(String uri, int type);

	IVoIPCall getCall(int callID);

	IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video);

	IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] calls, boolean video);

	IUri createUri(String uri);

	/**
	 * The feature access code configured for a feature name such as "Call Park", or null.
	 */
	String getFACNumber(String featureName);

	boolean handlePushNotification(HashMap<String, String> data);

	void refreshRenderers();

	void setCallsOnWiFiOnly(boolean wifiOnly);

	void setReglessInvites(int mode);

	void setNextCallIsEcho(boolean echo);

	void setStartVideoCallMuted(boolean muted);

	void setLMAuthToken(String token);

	void changeSecurityClassificationLevel(String level);

	String getSecurityClassificationLevel();

	String[] getSecurityClassificationAllowedLevels();
}
