package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.Date;

/**
 * One SIP call of an IVoIPClient, identified by its call ID. Actions return false when the engine
 * refuses them; their outcome arrives later through the IVoIPDelegate handlers.
 */
public interface IVoIPCall {

	/**
	 * Told once when a hold or resume request is finished: 0 done, 1 nothing to do (already in
	 * that state), 2 failed.
	 */
	interface HoldResumeFinish {
		void Complete(int result);
	}

	int getCallID();

	boolean isValid();

	Date getCallStartTime();

	/**
	 * Call state. 6 held, 7 hold requested, 8 resume requested.
	 */
	int getCallState();

	/**
	 * 0 audio, 1 video.
	 */
	int getCallType();

	long getCallDuration();

	boolean isOutgoingCall();

	IUri callUri();

	boolean acceptCall(int mode);

	boolean rejectCall();

	boolean rejectCallWithReason(int reason);

	boolean endCall();

	boolean holdCall(HoldResumeFinish completionBlock);

	boolean resumeCall(HoldResumeFinish completionBlock);

	boolean isHeld();

	boolean isHeldByTheRemote();

	boolean muteAudio();

	boolean unmuteAudio();

	boolean isMutedAudio();

	boolean muteVideo();

	boolean unmuteVideo();

	boolean isMutedVideo();

	boolean isStartedVideo();

	boolean sendDtmfSymbol(char symbol);

	boolean transferCallToUri(IUri destinationUri);

	boolean transferCallToCall(IVoIPCall targetCall);

	boolean upgradeCallToVideo();

	boolean downgradeCallToAudio();

	boolean swapCamera();

	boolean rotateCamera(int orientation);

	/**
	 * 0, 1 and 2 stopped, 3 paused, 4 recording.
	 */
	int getCallRecordingState();

	int getCallRecordingMode();

	boolean startCallRecording();

	boolean pauseCallRecording();

	boolean resumeCallRecording();

	boolean stopCallRecording();

	String getSecurityLevel();

	RelativeLayout getLocalViewHolder();

	void setLocalViewHolder(RelativeLayout localViewHolder);

	RelativeLayout getRemoteViewHolder();

	void setRemoteViewHolder(RelativeLayout remoteViewHolder);

	float getLocalRatio();

	float getRemoteRatio();

	View.OnClickListener getRemoteViewClickListener();

	void setRemoteViewClickListener(View.OnClickListener remoteViewClickListener);

	boolean isRemoteViewZoomEnabled();

	void setRemoteViewZoomEnabled(boolean enable);

	boolean isHeldLocalRenderer();

	boolean isHeldRemoteRenderer();

	boolean holdLocalRenderer();

	boolean unholdLocalRenderer();

	boolean holdRemoteRenderer();

	boolean unholdRemoteRenderer();
}
