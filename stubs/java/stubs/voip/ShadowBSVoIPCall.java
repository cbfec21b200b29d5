/*
 * Stand-in for the native methods of com.belrito.voipclient.BSVoIPCall (the VoIP engine's call
 * library, not rebuilt): a Robolectric shadow that hands each one to the engine stand-in's state
 * of that call (EngineCall, found by call ID). BSVoIPCall's own Java code runs unchanged.
 */
package stubs.voip;

import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.belrito.voipclient.BSVoIPCall", isInAndroidSdk = false)
public class ShadowBSVoIPCall {

	@RealObject
	private Object realCall; // BSVoIPCall is package-private

	private EngineCall call() {
		return VoIPEngineClient.engineCall(((IVoIPCall) realCall).getCallID());
	}

	@Implementation
	protected long getCallStartTimeAsSecsFromEpoch() {
		return call().getStartSecs();
	}

	@Implementation
	protected int getCallRecordingState() {
		return call().getRecordingState();
	}

	@Implementation
	protected String getSecurityLevel() {
		return call().getSecurityLevel();
	}

	@Implementation
	protected int getCallRecordingMode() {
		return 0;
	}

	@Implementation
	protected int getCallType() {
		return call().getType();
	}

	@Implementation
	protected int getCallState() {
		return call().getState();
	}

	@Implementation
	protected boolean isOutgoingCall() {
		return call().isOutgoing();
	}

	@Implementation
	protected boolean isHeld() {
		return call().isHeld();
	}

	@Implementation
	protected boolean isHeldByTheRemote() {
		return false;
	}

	@Implementation
	protected long getCallDuration() {
		return call().getDurationSecs();
	}

	@Implementation
	protected boolean isHeldLocalRenderer() {
		return call().isHeldLocalRenderer();
	}

	@Implementation
	protected boolean isHeldRemoteRenderer() {
		return call().isHeldRemoteRenderer();
	}

	@Implementation
	protected boolean holdLocalRenderer() {
		return call().setHeldLocalRenderer(true);
	}

	@Implementation
	protected boolean unholdLocalRenderer() {
		return call().setHeldLocalRenderer(false);
	}

	@Implementation
	protected boolean holdRemoteRenderer() {
		return call().setHeldRemoteRenderer(true);
	}

	@Implementation
	protected boolean unholdRemoteRenderer() {
		return call().setHeldRemoteRenderer(false);
	}

	@Implementation
	protected boolean isStartedVideo() {
		return call().isStartedVideo();
	}

	@Implementation
	protected boolean isMutedAudio() {
		return call().isMutedAudio();
	}

	@Implementation
	protected boolean isMutedVideo() {
		return call().isMutedVideo();
	}

	@Implementation
	protected URI callUri() {
		return call().getRemote();
	}

	@Implementation
	protected boolean transferCallToUri(IUri destinationUri) {
		return call().transferTo(destinationUri);
	}

	@Implementation
	protected boolean transferCallToCall(IVoIPCall targetCall) {
		return call().transferTo(targetCall);
	}

	@Implementation
	protected boolean upgradeCallToVideo() {
		return call().upgradeToVideo();
	}

	@Implementation
	protected boolean downgradeCallToAudio() {
		return call().downgradeToAudio();
	}

	@Implementation
	protected boolean sendDtmfSymbol(char symbol) {
		return call().sendDtmf(symbol);
	}

	@Implementation
	protected boolean muteAudio() {
		return call().setMutedAudio(true);
	}

	@Implementation
	protected boolean unmuteAudio() {
		return call().setMutedAudio(false);
	}

	@Implementation
	protected boolean muteVideo() {
		return call().setMutedVideo(true);
	}

	@Implementation
	protected boolean unmuteVideo() {
		return call().setMutedVideo(false);
	}

	@Implementation
	protected boolean acceptCall(int mode) {
		return call().accept(mode);
	}

	@Implementation
	protected boolean rejectCallWithReason(int reason) {
		return call().reject(reason);
	}

	@Implementation
	protected boolean endCall() {
		return call().end();
	}

	/** No camera: nothing to swap or rotate. */
	@Implementation
	protected boolean swapCamera() {
		return true;
	}

	@Implementation
	protected boolean rotateCamera(int orientation) {
		return true;
	}

	@Implementation
	protected boolean startCallRecording() {
		return call().startRecording();
	}

	@Implementation
	protected boolean pauseCallRecording() {
		return call().pauseRecording();
	}

	@Implementation
	protected boolean resumeCallRecording() {
		return call().resumeRecording();
	}

	@Implementation
	protected boolean stopCallRecording() {
		return call().stopRecording();
	}

	@Implementation
	protected void refreshCapturer() {
	}

	@Implementation
	protected boolean holdCallNative() {
		return call().hold();
	}

	@Implementation
	protected boolean resumeCallNative() {
		return call().resume();
	}
}
