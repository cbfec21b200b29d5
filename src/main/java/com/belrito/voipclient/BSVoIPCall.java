/*
 * Represents one call of a native VoIP engine. Most of its methods are native, and the Java side
 * keeps view holders, aspect ratios, a click listener and a zoom flag for the UI. holdCall and
 * resumeCall share one list of pending completion blocks and branch on the native call state
 * values 6, 7 and 8. They either finish the blocks at once or leave them queued until
 * onCallHoldStatus or onCallResumeStatus posts the native result to the client's handler.
 * Completion codes are 0 for success, 1 when no native request is made, and 2 for failure.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BSVoIPCall implements IVoIPCall {

	private static final String TAG = "BSVoIPCall";

	/**
	 * isValid reports whether this is non-zero; no Java code in this class assigns it.
	 */
	private long m_handle;
	private int m_callID;
	/**
	 * Shared by hold and resume and guarded by this object's monitor. A status callback therefore
	 * completes every queued block, including blocks queued by the other operation.
	 */
	private List<HoldResumeFinish> m_holdResumeCompletionBlockArr = new ArrayList<HoldResumeFinish>();

	private View.OnClickListener remoteViewClickListener;

	private boolean isRemoteViewZoomEnabled;

	private RelativeLayout m_localViewHolder;
	private RelativeLayout m_remoteViewHolder;

	private float m_localRatio = 1.0f;
	private float m_remoteRatio = 1.0f;

	public BSVoIPCall(int nativeHandle) {
		// The constructor argument becomes the ID returned by getCallID.
		m_callID = nativeHandle;
	}

	@Override
	public int getCallID() {
		return m_callID;
	}

	@Override
	public boolean isValid() {
		return m_handle != 0;
	}

	@Override
	public Date getCallStartTime() {
		// The native value is in seconds, for example 1500 becomes a Date at 1,500,000 ms. A value
		// of 0 means there is no start time, so null is returned.
		long l = getCallStartTimeAsSecsFromEpoch();
		if (l != 0) {
			return new Date(l * 1000);
		}

		return null;
	}

	@Override
	public boolean rejectCall() {
		// Rejecting without a reason passes reason code 0.
		return rejectCallWithReason(0);
	}

	@Override
	public boolean holdCall(final HoldResumeFinish completionBlock) {
		synchronized (this) {
			int callState = getCallState();

			// In state 8, hold fails at once with code 2, and the block is not queued.
			if (callState == 8) {
				if (completionBlock != null) {
					completionBlock.Complete(2);
				}

				return false;
			}

			// contains uses equals, so passing the same block twice queues it only once.
			if (completionBlock != null && !m_holdResumeCompletionBlockArr.contains(completionBlock)) {
				m_holdResumeCompletionBlockArr.add(completionBlock);
			}

			if (callState == 7) {
				// completion blocks are notified from onCallHoldStatus
				return true;
			}

			// In state 6, every queued block finishes with code 1 and no native request is sent.
			if (callState == 6) {
				for (HoldResumeFinish block : m_holdResumeCompletionBlockArr) {
					block.Complete(1);
				}

				m_holdResumeCompletionBlockArr.clear();
				return true;
			}

			// When the native request succeeds, the queued blocks wait for onCallHoldStatus; on
			// failure this returns false.
			if (!holdCallNative()) {
				return false;
			}

			return true;
		}
	}

	void onCallHoldStatus(final boolean success) {
		// Posting moves the completion callbacks onto the client's handler thread. Locking the
		// call object there stops holdCall or resumeCall from changing the list while it is being
		// drained.
		BSVoIPClient.getHandler().post(new Runnable() {

			@Override
			public void run() {
				synchronized (BSVoIPCall.this) {
					for (HoldResumeFinish block : m_holdResumeCompletionBlockArr) {
						block.Complete(success ? 0 : 2);
					}

					m_holdResumeCompletionBlockArr.clear();
				}
			}

		});

	}

	@Override
	public boolean resumeCall(final HoldResumeFinish completionBlock) {
		synchronized (this) {
			int callState = getCallState();

			// The mirror of holdCall: state 7 fails at once with code 2, state 8 defers to
			// onCallResumeStatus, and any state other than 6 completes with code 1.
			if (callState == 7) {
				if (completionBlock != null) {
					completionBlock.Complete(2);
				}

				return false;
			}

			if (completionBlock != null && !m_holdResumeCompletionBlockArr.contains(completionBlock)) {
				m_holdResumeCompletionBlockArr.add(completionBlock);
			}

			if (callState == 8) {
				// completion blocks are notified from onCallResumeStatus
				return true;
			}

			if (callState != 6) {
				for (HoldResumeFinish block : m_holdResumeCompletionBlockArr) {
					block.Complete(1);
				}

				m_holdResumeCompletionBlockArr.clear();
				return true;
			}

			// A native resume is sent only in state 6.
			if (!resumeCallNative()) {
				return false;
			}

			return true;
		}
	}

	void onCallResumeStatus(final boolean success) {
		// Finishes each queued block with 0 or 2 on the handler thread, then clears the list.
		BSVoIPClient.getHandler().post(new Runnable() {

			@Override
			public void run() {
				synchronized (BSVoIPCall.this) {
					for (HoldResumeFinish block : m_holdResumeCompletionBlockArr) {
						block.Complete(success ? 0 : 2);
					}

					m_holdResumeCompletionBlockArr.clear();
				}
			}

		});

	}

	@Override
	public RelativeLayout getLocalViewHolder() {
		return m_localViewHolder;
	}
	
	@Override
	public void setLocalViewHolder(RelativeLayout localViewHolder) {
		m_localViewHolder = localViewHolder;
	}

	@Override
	public RelativeLayout getRemoteViewHolder() {
		return m_remoteViewHolder;
	}
	
	@Override
	public void setRemoteViewHolder(RelativeLayout remoteViewHolder) {
		m_remoteViewHolder = remoteViewHolder;
	}

	@Override
	public float getLocalRatio() {
		return m_localRatio;
	}
	
	/**
	 * Ratios start at 1.0 and are only stored here.
	 */
	public void setLocalRatio(float ratio) {
		m_localRatio = ratio;
	}

	@Override
	public float getRemoteRatio() {
		return m_remoteRatio;
	}
	
	public void setRemoteRatio(float ratio) {
		m_remoteRatio = ratio;
	}

	@Override
	public void setRemoteViewClickListener(View.OnClickListener remoteViewClickListener) {
		this.remoteViewClickListener = remoteViewClickListener;
	}

	@Override
	public View.OnClickListener getRemoteViewClickListener() {
		return remoteViewClickListener;
	}

	@Override
	public void setRemoteViewZoomEnabled(boolean enable) {
		this.isRemoteViewZoomEnabled = enable;
	}

	@Override 
	public boolean isRemoteViewZoomEnabled() {
		return isRemoteViewZoomEnabled;
	}

	private native long getCallStartTimeAsSecsFromEpoch();

	@Override
	public native int getCallRecordingState();

	@Override
	public native String getSecurityLevel();

	@Override
	public native int getCallRecordingMode();

	@Override
	public native int getCallType();

	/**
	 * holdCall and resumeCall branch on the values 6, 7 and 8 returned here.
	 */
	@Override
	public native int getCallState();

	@Override
	public native boolean isOutgoingCall();

	@Override
	public native boolean isHeld();

	@Override
	public native boolean isHeldByTheRemote();

	@Override
	public native long getCallDuration();

	@Override
	public native boolean isHeldLocalRenderer();

	@Override
	public native boolean isHeldRemoteRenderer();

	@Override
	public native boolean holdLocalRenderer();

	@Override
	public native boolean unholdLocalRenderer();

	@Override
	public native boolean holdRemoteRenderer();

	@Override
	public native boolean unholdRemoteRenderer();

	@Override
	public native boolean isStartedVideo();

	@Override
	public native boolean isMutedAudio();

	@Override
	public native boolean isMutedVideo();

	@Override
	public native URI callUri();

	@Override
	public native boolean transferCallToUri(IUri destinationUri);

	@Override
	public native boolean transferCallToCall(IVoIPCall targetCall);

	@Override
	public native boolean upgradeCallToVideo();

	@Override
	public native boolean downgradeCallToAudio();

	@Override
	public native boolean sendDtmfSymbol(char symbol);

	@Override
	public native boolean muteAudio();

	@Override
	public native boolean unmuteAudio();

	@Override
	public native boolean muteVideo();

	@Override
	public native boolean unmuteVideo();

	@Override
	public native boolean acceptCall(int mode);

	@Override
	public native boolean rejectCallWithReason(int reason);

	@Override
	public native boolean endCall();

	@Override
	public native boolean swapCamera();

	@Override
	public native boolean rotateCamera(int orientation);
	
	@Override
	public native boolean startCallRecording();

	@Override
	public native boolean pauseCallRecording();

	@Override
	public native boolean resumeCallRecording();

	@Override
	public native boolean stopCallRecording();
	
	public native void refreshCapturer();	

	private native boolean holdCallNative();

	private native boolean resumeCallNative();
}
