/*
 * Defines how application code receives VoIP events: it gets a delegate from
 * Factory.createDelegate, registers handler objects on it with registerHandler, and each object
 * then receives the events of whichever handler interfaces it implements. Every handler interface
 * extends IBaseHandler, which is why registerHandler can accept any of them through one parameter
 * type. An object may implement several interfaces at once, and AllSignInOutHandler bundles the
 * four sign-in and sign-out interfaces for that purpose. Events are grouped into registration,
 * notifications, ringing, call life, hold, video, transfer and conference, and recording and
 * security classification.
 */
package com.belrito.voipclient;

import android.os.Looper;

/**
 * Receives the events of an IVoIPClient and hands each one to every registered handler that
 * implements the matching handler interface below. Handlers run on the looper the delegate was
 * created with.
 */
public interface IVoIPDelegate {

	boolean registerHandler(IBaseHandler handler);

	final class Factory {

		/**
		 * The private constructor stops Factory from being instantiated, so callers can only use
		 * the static createDelegate.
		 */
		private Factory() {
		}

		/**
		 * Each call builds a new delegate bound to the given looper, so handlers must be
		 * registered on the same instance that the client is created with.
		 */
		public static IVoIPDelegate createDelegate(Looper handlerLooper) {
			return new VoIPDelegateImpl(handlerLooper);
		}
	}

	// registration

	interface SignInHandler extends IBaseHandler {
		void onSignIn(IVoIPClient client);
	}

	interface SignInFailedHandler extends IBaseHandler {
		void onSignInFailed(IVoIPClient client, int reason);
	}

	interface SignOutHandler extends IBaseHandler {
		void onSignOut(IVoIPClient client);
	}

	/**
	 * Reason 0 forced sign-out, 1 too many registered applications.
	 */
	interface ForcedSignOutHandler extends IBaseHandler {
		void onForcedSignOut(IVoIPClient client, int reason);
	}

	/**
	 * This interface adds no methods of its own, so an implementer must supply all four
	 * registration callbacks and cannot miss one of the outcomes.
	 */
	interface AllSignInOutHandler extends SignInHandler, SignInFailedHandler, SignOutHandler, ForcedSignOutHandler {
	}

	interface UpdatePushRegistrationHandler extends IBaseHandler {
		void onUpdatePushRegistration(IVoIPClient client);
	}

	/**
	 * Told when calls become available or unavailable.
	 */
	interface ConnectivityChangedHandler extends IBaseHandler {
		void onConnectivityChanged(IVoIPClient client, boolean connected);
	}

	interface NetworkChangeHandler extends IBaseHandler {
		void onNetworkAvailabilityChanged(int[] networkTypes, String[] networkIDs);
	}

	interface CallHandoverHandler extends IBaseHandler {
		void onCallHandoverStarted(IVoIPClient client);

		void onCallHandoverCompleted(IVoIPClient client, boolean result);
	}

	// notifications

	/**
	 * Type 0 is voice mail.
	 */
	interface MessageWaitingIndicationHandler extends IBaseHandler {
		void onMessageWaitingIndication(IVoIPClient client, int type, MWIMessagesInfo info);
	}

	interface RingSplashHandler extends IBaseHandler {
		void onRingSplashReceived(IVoIPClient client, RingSplashInfo info);
	}

	interface MissedCallHandler extends IBaseHandler {
		void onMissedCall(IUri remoteParty);
	}

	// ringing

	interface RingHandler extends IBaseHandler {
		void onStartRing(IVoIPClient client);

		void onStopRing(IVoIPClient client);
	}

	interface RingBackHandler extends IBaseHandler {
		void onStartRingBack(IVoIPClient client);

		void onStopRingBack(IVoIPClient client);
	}

	// call life

	interface CallReceivedHandler extends IBaseHandler {
		/**
		 * The call passed here is the object used afterwards for acceptCall or rejectCall, and the
		 * later events for that call arrive through the call-life handlers below.
		 */
		void onCallReceived(IVoIPCall call, boolean videoOffered);
	}

	interface CallStartedHandler extends IBaseHandler {
		void onIncomingCallAccepted(IVoIPCall call);

		void onOutgoingCallAccepted(IVoIPCall call);

		void onCallStarted(IVoIPCall call);
	}

	interface EarlyMediaHandler extends IBaseHandler {
		void onEarlyMediaReceived(IVoIPCall call);
	}

	/**
	 * Reason 0 and 1 ended, 2 rejected, 3 busy, 4 answered elsewhere, 5 ring splash.
	 */
	interface CallClosedHandler extends IBaseHandler {
		void onCallClosed(IVoIPCall call, int reason);
	}

	interface CallInfoUpdatedHandler extends IBaseHandler {
		void onCallInfoUpdated(IVoIPCall call, String userName, String displayName, String domain);
	}

	// hold

	interface CallHoldStatusHandler extends IBaseHandler {
		void onCallHoldStatus(IVoIPCall call, boolean isSuccessful);
	}

	interface CallResumeStatusHandler extends IBaseHandler {
		void onCallResumeStatus(IVoIPCall call, boolean isSuccessful);
	}

	interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler {
		void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
	}

	interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler {
		void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
	}

	// video

	interface UpgradeToVideoRequestedHandler extends IBaseHandler {
		void onUpgradeToVideoRequested(IVoIPCall call);
	}

	interface UpgradedToVideoHandler extends IBaseHandler {
		void onUpgradedToVideo(IVoIPCall call);
	}

	interface DowngradedToAudioHandler extends IBaseHandler {
		void onDowngradedToAudio(IVoIPCall call);
	}

	interface VideoRatioChangedHandler extends IBaseHandler {
		void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio);
	}

	interface IncomingVideoStreamHandler extends IBaseHandler {
		void onIncomingVideoStreamStarted(IVoIPCall call);

		void onIncomingVideoStreamStopped(IVoIPCall call);
	}

	interface DebugHandler extends IBaseHandler {
		void onVideoCallDebugTextChanged(String text);

		void onSignalLevelChanged(IVoIPCall call, int signalLevel);
	}

	// transfer and conference

	interface TransferHandler extends IBaseHandler {
		void onVoipCallHasBeenTransferred(IVoIPCall call);

		void onVoipCallHasNotBeenTransferred(IVoIPCall call);
	}

	interface ConferenceHandler extends IBaseHandler {
		void onConferenceCallHasBeenCreated(IVoIPConferenceCall call);

		void onConferenceCallHasFailed(IVoIPConferenceCall call);

		/**
		 * Per the conference call contract, this and the failure callback below are reported for
		 * each participant, so adding three URIs can yield a mix of added and failed events.
		 */
		void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri participant);

		void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri participant);
	}

	// recording and security classification

	interface InCallRecordingStateChangedHandler extends IBaseHandler {
		/**
		 * Only the call is passed, so the handler reads the new state from it with
		 * getCallRecordingState.
		 */
		void onInCallRecordingStateChanged(IVoIPCall call);
	}

	interface CallRecordingModeChangedHandler extends IBaseHandler {
		/**
		 * The mode is not tied to a call, unlike the recording state above, which is reported per
		 * call.
		 */
		void onCallRecordingModeChanged(int mode);
	}

	interface InCallSecurityClassificationChangedHandler extends IBaseHandler {
		/**
		 * The new level is not passed, so the handler reads it from the call with
		 * getSecurityLevel.
		 */
		void onInCallSecurityClassificationChanged(IVoIPCall call);
	}

	interface SecurityClassificationUpdatedHandler extends IBaseHandler {
		/**
		 * Takes no arguments, so the current level and the allowed levels must be read from the
		 * client with getSecurityClassificationLevel and getSecurityClassificationAllowedLevels.
		 */
		void onSecurityClassificationUpdated();
	}

	interface SecurityClassificationDisabledHandler extends IBaseHandler {
		void onSecurityClassificationDisabled();
	}

	interface SecurityClassificationIndicationFailedHandler extends IBaseHandler {
		void onSecurityClassificationIndicationFailed();
	}
}
