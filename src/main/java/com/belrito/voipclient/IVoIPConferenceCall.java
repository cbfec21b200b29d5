package com.belrito.voipclient;

/**
 * A conference started by IVoIPClient. The outcome of starting it and of each participant added
 * is reported through IVoIPDelegate.ConferenceHandler.
 */
public interface IVoIPConferenceCall {

	int getCallID();

	boolean addParticipantToConferenceWithCalls(IVoIPCall[] calls);

	boolean addParticipantToConferenceWithUris(IUri[] uris);
}
