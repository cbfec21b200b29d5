/*
 * Stand-in for the native side of one call of the VoIP engine (see VoIPEngineClient): the state
 * the engine keeps for a BSVoIPCall and the actions ShadowBSVoIPCall hands to it. State changes
 * at once; the events follow on the engine's callback thread, in the order a real engine sends
 * them.
 */
package stubs.voip;

import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.URI;

final class EngineCall {

	// call states; 6, 7 and 8 are the ones BSVoIPCall reads
	static final int CALLING = 1;
	static final int RINGING = 2;
	static final int ACTIVE = 3;
	static final int CLOSED = 4;
	static final int HELD = 6;
	static final int HOLDING = 7;
	static final int RESUMING = 8;

	// close reasons, as CallClosedHandler reads them
	private static final int CLOSED_LOCAL = 0;
	private static final int CLOSED_ENDED = 1;

	// recording states, as InCallRecordingStateChangedHandler reads them
	private static final int RECORDING_STOPPED = 0;
	private static final int RECORDING_PAUSED = 3;
	private static final int RECORDING_ON = 4;

	final int id;
	final IVoIPCall javaCall;
	private final VoIPEngineClient client;
	private final boolean outgoing;
	private final URI remote;
	private final StringBuilder dtmf = new StringBuilder();

	private int state;
	private int type;
	private boolean startedVideo;
	private boolean mutedAudio;
	private boolean mutedVideo;
	private boolean heldLocalRenderer;
	private boolean heldRemoteRenderer;
	private int recordingState = RECORDING_STOPPED;
	private String transferredTo;
	private boolean videoRequested;
	private long startSecs;
	private long endSecs;

	EngineCall(VoIPEngineClient client, int id, IVoIPCall javaCall, boolean outgoing, URI remote, int type) {
		this.client = client;
		this.id = id;
		this.javaCall = javaCall;
		this.outgoing = outgoing;
		this.remote = remote;
		this.type = type;
		this.state = outgoing ? CALLING : RINGING;
		this.mutedVideo = outgoing && type == 1 && client.startVideoCallMuted;
	}

	// state

	synchronized int getState() {
		return state;
	}

	synchronized int getType() {
		return type;
	}

	boolean isOutgoing() {
		return outgoing;
	}

	URI getRemote() {
		return remote;
	}

	synchronized long getStartSecs() {
		return startSecs;
	}

	synchronized long getDurationSecs() {
		if (startSecs == 0) {
			return 0;
		}
		return (endSecs != 0 ? endSecs : nowSecs()) - startSecs;
	}

	synchronized boolean isHeld() {
		return state == HELD;
	}

	synchronized boolean isStartedVideo() {
		return startedVideo;
	}

	synchronized boolean isMutedAudio() {
		return mutedAudio;
	}

	synchronized boolean isMutedVideo() {
		return mutedVideo;
	}

	synchronized boolean isHeldLocalRenderer() {
		return heldLocalRenderer;
	}

	synchronized boolean isHeldRemoteRenderer() {
		return heldRemoteRenderer;
	}

	synchronized int getRecordingState() {
		return recordingState;
	}

	/**
	 * The classification level the client is set to applies to its calls.
	 */
	String getSecurityLevel() {
		return client.getSecurityClassificationLevel();
	}

	/** The user part of the address a blind transfer sent this call to, the other call's for an attended one. */
	synchronized String getTransferredTo() {
		return transferredTo;
	}

	synchronized String dtmfSent() {
		return dtmf.toString();
	}

	private boolean inCall() {
		return state == ACTIVE || state == HELD || state == HOLDING || state == RESUMING;
	}

	// far end

	/**
	 * The callee picks up, with video when video was offered.
	 */
	synchronized void answeredByFarEnd() {
		if (state != CALLING) {
			return;
		}
		state = ACTIVE;
		startedVideo = type == 1;
		startSecs = nowSecs();
		client.fire("onStopRingBack", client);
		client.fire("onOutgoingCallAccepted", javaCall);
		client.fire("onCallStarted", javaCall);
		raise("onInCallRecordingStateChanged", javaCall); // the new call's recording state: stopped
	}

	// actions

	/**
	 * Mode 0 answers with audio only, 1 with video when video was offered.
	 */
	synchronized boolean accept(int mode) {
		if (state == ACTIVE && videoRequested) {
			// the answer to the far end's video request: 1 takes the video, 0 keeps the call audio
			videoRequested = false;
			type = mode == 1 ? 1 : 0;
			startedVideo = type == 1;
			return true;
		}
		if (state != RINGING) {
			return false;
		}
		state = ACTIVE;
		startedVideo = type == 1 && mode == 1;
		type = startedVideo ? 1 : 0;
		startSecs = nowSecs();
		raise("onStopRing", client);
		raise("onIncomingCallAccepted", javaCall);
		raise("onCallStarted", javaCall);
		raise("onInCallRecordingStateChanged", javaCall);
		return true;
	}

	synchronized boolean reject(int reason) {
		if (state != RINGING) {
			return false;
		}
		raise("onStopRing", client);
		close(CLOSED_LOCAL);
		return true;
	}

	/**
	 * The caller cancels the call before it is answered: ringing stops, the call closes as ended
	 * by the far end, and the missed call is reported.
	 */
	synchronized boolean cancelledByCaller() {
		if (outgoing || state != RINGING) {
			return false;
		}
		raise("onStopRing", client);
		close(CLOSED_ENDED);
		raise("onMissedCall", remote);
		return true;
	}

	synchronized boolean end() {
		if (state == CLOSED) {
			return false;
		}
		if (state == CALLING) {
			raise("onStopRingBack", client);
		} else if (state == RINGING) {
			raise("onStopRing", client);
		}
		close(CLOSED_ENDED);
		return true;
	}

	synchronized boolean hold() {
		if (state != ACTIVE) {
			return false;
		}
		state = HOLDING;
		VoIPEngineClient.post(new Runnable() {
			public void run() {
				synchronized (EngineCall.this) {
					if (state != HOLDING) {
						return;
					}
					state = HELD;
				}
				VoIPEngineClient.upcall(javaCall, "onCallHoldStatus", true);
				client.fire("onCallHoldStatus", javaCall, true);
			}
		});
		return true;
	}

	synchronized boolean resume() {
		if (state != HELD) {
			return false;
		}
		state = RESUMING;
		VoIPEngineClient.post(new Runnable() {
			public void run() {
				synchronized (EngineCall.this) {
					if (state != RESUMING) {
						return;
					}
					state = ACTIVE;
				}
				VoIPEngineClient.upcall(javaCall, "onCallResumeStatus", true);
				client.fire("onCallResumeStatus", javaCall, true);
			}
		});
		return true;
	}

	synchronized boolean setMutedAudio(boolean muted) {
		if (state == CLOSED) {
			return false;
		}
		mutedAudio = muted;
		return true;
	}

	synchronized boolean setMutedVideo(boolean muted) {
		if (state == CLOSED) {
			return false;
		}
		mutedVideo = muted;
		return true;
	}

	synchronized boolean setHeldLocalRenderer(boolean held) {
		heldLocalRenderer = held;
		return true;
	}

	synchronized boolean setHeldRemoteRenderer(boolean held) {
		heldRemoteRenderer = held;
		return true;
	}

	/**
	 * 0-9, *, # and A-D, on a call in progress.
	 */
	synchronized boolean sendDtmf(char symbol) {
		if (!inCall() || "0123456789*#ABCD".indexOf(Character.toUpperCase(symbol)) < 0) {
			return false;
		}
		dtmf.append(symbol);
		return true;
	}

	/**
	 * Blind transfer: the far end takes the REFER, and this call ends.
	 */
	synchronized boolean transferTo(IUri target) {
		if (target == null || !inCall()) {
			return false;
		}
		transferredTo = target.getUserName();
		raise("voipCallHasBeenTransferred", javaCall);
		close(CLOSED_ENDED);
		return true;
	}

	/**
	 * Attended transfer: both parties are joined, and both calls end here.
	 */
	boolean transferTo(IVoIPCall targetCall) {
		EngineCall target = targetCall == null ? null : VoIPEngineClient.engineCall(targetCall.getCallID());
		if (target == null || target == this || !target.isInCall()) {
			return false;
		}
		synchronized (this) {
			if (!inCall()) {
				return false;
			}
			transferredTo = target.getRemote().getUserName();
			raise("voipCallHasBeenTransferred", javaCall);
			close(CLOSED_ENDED);
		}
		target.closeJoined();
		return true;
	}

	synchronized boolean isInCall() {
		return inCall();
	}

	synchronized void closeJoined() {
		if (inCall()) {
			close(CLOSED_ENDED);
		}
	}

	/**
	 * A conference call the engine sets up: in progress at once.
	 */
	synchronized void startedAsConference() {
		state = ACTIVE;
		startSecs = nowSecs();
	}

	/**
	 * The call goes on as the conference call the host's call became: this call ends here without
	 * events of its own.
	 */
	synchronized void continuedAsConference() {
		state = CLOSED;
		endSecs = nowSecs();
		client.removeCall(this);
	}

	/**
	 * The far end asks to add video to this audio call; the user's answer comes through accept.
	 */
	synchronized boolean videoRequestedByFarEnd() {
		if (state != ACTIVE || type == 1) {
			return false;
		}
		videoRequested = true;
		raise("onUpgradeToVideoRequested", javaCall);
		return true;
	}

	/**
	 * The far end accepts the video offer.
	 */
	synchronized boolean upgradeToVideo() {
		if (state != ACTIVE || type == 1) {
			return false;
		}
		type = 1;
		startedVideo = true;
		raise("onUpgradedToVideo", javaCall);
		return true;
	}

	synchronized boolean downgradeToAudio() {
		if (state != ACTIVE || type != 1) {
			return false;
		}
		type = 0;
		startedVideo = false;
		raise("onDowngradedToAudio", javaCall);
		return true;
	}

	synchronized boolean startRecording() {
		return setRecording(RECORDING_STOPPED, RECORDING_ON);
	}

	synchronized boolean pauseRecording() {
		return setRecording(RECORDING_ON, RECORDING_PAUSED);
	}

	synchronized boolean resumeRecording() {
		return setRecording(RECORDING_PAUSED, RECORDING_ON);
	}

	synchronized boolean stopRecording() {
		if (recordingState == RECORDING_PAUSED) {
			return setRecording(RECORDING_PAUSED, RECORDING_STOPPED);
		}
		return setRecording(RECORDING_ON, RECORDING_STOPPED);
	}

	private boolean setRecording(int from, int to) {
		if (!inCall() || recordingState != from) {
			return false;
		}
		recordingState = to;
		raise("onInCallRecordingStateChanged", javaCall);
		return true;
	}

	/**
	 * The client goes away: the call is dropped without events.
	 */
	synchronized void release() {
		state = CLOSED;
		endSecs = nowSecs();
	}

	private void close(int reason) {
		state = CLOSED;
		endSecs = nowSecs();
		client.removeCall(this);
		raise("onCallClosed", javaCall, reason);
	}

	private void raise(final String event, final Object... args) {
		VoIPEngineClient.post(new Runnable() {
			public void run() {
				client.fire(event, args);
			}
		});
	}

	private static long nowSecs() {
		return System.currentTimeMillis() / 1000;
	}
}
