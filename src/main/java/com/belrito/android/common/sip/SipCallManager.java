/*
 * Keeps the app's VoIP calls and drives them through the VoIP client. User actions such as place,
 * accept, reject, hold, resume, swap, transfer and conference call into sipClient, while client
 * callbacks such as onIncomingCall2, onOutgoingCallAccepted, onCallTerminated and the hold and
 * video events update the Call objects in callInfoHolder and notify one SipEventsListener.
 * currentCallId selects the call that most actions target. It is -1 when no call is selected, and
 * it is reset to the first listed call when the current call ends. Hold and resume finish
 * asynchronously: a HoldResumeFinish callback gets a status code and starts a worker thread that
 * updates the Call and notifies the listener. A phone-state listener rejects, ends or holds VoIP
 * calls when a mobile call rings or goes off hook, and most access to the call list locks on the
 * manager instance.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.callfeatures.CallPartyTracker;
import com.belrito.android.common.callfeatures.CallRecordingManager;
import com.belrito.android.common.callfeatures.CallInfoProvider;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.StringPair;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPCall.HoldResumeFinish;
import org.belrito.common.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SipCallManager {

	public static final String TAG = Logger2.tagOf(SipCallManager.class);

	private VoipManager sipClient;
	private CallController callController;
	/**
	 * Holds the calls by local id. Its list order matters, because updateCurrentCallId takes the
	 * call at index 0 as the new current call once the current one ends.
	 */
	private CallInfoHolder callInfoHolder = new CallInfoHolder();
	/**
	 * The only receiver of UI-facing notifications. setListener replaces it rather than adding a
	 * second one.
	 */
	private SipEventsListener eventsListener;
	private Context context;
	/**
	 * -1 means no current call is selected. It is set when a call is accepted, placed or swapped
	 * in, or when a conference is created. updateCurrentCallId resets it after the current call
	 * ends.
	 */
	private int currentCallId = -1;
	private CallInfoProvider contactLookup;
	private AudioManager audioManager;
	private VideoViewsAspectRatioListener aspectRatioListener;
	// When set, an accepted call is ended instead of being put on hold
	// when a mobile call goes off hook.
	private boolean autoHoldDisabled = false;
	/**
	 * True only when Build.MODEL exactly matches one of the model strings listed in the
	 * constructor. The IDLE phone state uses it to toggle the audio mode.
	 */
	private boolean isSamsungDevice = false;

	public SipCallManager(final Context context, CallController controller, VoipManager sipClient,
			PhoneCallStateHandler phoneCallStateHandler, CallInfoProvider contactLookup) {
		this.context = context;
		this.callController = controller;
		this.contactLookup = contactLookup;
		this.sipClient = sipClient;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Registered once here and never removed, so mobile-call state changes reach this manager
		// for as long as the handler keeps it.
		phoneCallStateHandler.addListener(new TelephonyCallStateListener());
		// List.contains does an exact, case-sensitive string match, so any model string not in
		// this list gives false.
		isSamsungDevice = Arrays.asList("SM-G870A", "SM-G900A", "SM-G900F", "SM-G900FD", "SM-G900H", "SM-G900P",
				"SM-G900T", "SM-G900V", "SM-G900W8", "SM-G900S", "SM-G906S", "SM-G900K", "SM-G906K", "SM-G900L",
				"SM-G906L", "SM-G903F").contains(Build.MODEL);
	}

	public final boolean hasCalls() {
		synchronized (this) {
			// Counts calls in every state, including ringing ones and video invites.
			return !callInfoHolder.getCallsList().isEmpty();
		}
	}

	public final void setListener(SipEventsListener newEventsListener) {
		eventsListener = newEventsListener;
	}

	/**
	 * Removes the call with the given id, terminating it if it was accepted.
	 * If it was the current call, the video invite is cleared and a new
	 * current call is selected.
	 * 
	 * @param callId
	 *            Local id of the call
	 */
	private synchronized void endCall(int callId) {
		// Only an accepted or handed-over call is terminated here. A call still ringing is just
		// dropped from the holder.
		Call call = getCall(callId);
		if (call != null && call.isAcceptedOrHandover()) {
			call.terminateCall();
		}
		// The call is removed before updateCurrentCallId runs, so the ended call cannot be chosen
		// again as the current call.
		callInfoHolder.removeCall(callId);
		if (currentCallId == callId) {
			if (eventsListener != null) {
				eventsListener.onClearVideoInvite();
			}
			// Picks the first remaining call, or sets -1 when the list is now empty.
			updateCurrentCallId();
		}
	}

	public final void sendDtmfString(String dtmf) {
		sipClient.transferCallToUri(currentCallId, dtmf);
	}

	public final void rejectCall(int callId) {
		Logger2.debug(TAG, "2call rejectCall");
		// The client is told to reject first. The Call is then marked terminated, and endCall
		// removes it and reselects the current call if needed.
		sipClient.rejectRegCall(callId);
		Call rejectCall = getCall(callId);
		if (rejectCall != null) {
			rejectCall.terminateCall();
		}
		endCall(callId);
	}

	public final void rejectCurrentCall() {
		Call answerCall = getCurrentCall();
		if (answerCall != null) {
			sipClient.upgradeCallToVideo(answerCall.getId());
		}
	}

	public final void answerCurrentCall() {
		Call answerCall = getCurrentCall();
		if (answerCall != null) {
			disableVideo(currentCallId);
			sipClient.downgradeCallToAudio(answerCall.getId());
		}
	}

	public final void endCurrentCall() {
		Call call = getCurrentCall();
		// The terminated check keeps a repeated end request from sending endCall to the client
		// twice. The Call stays in the holder; only endCall removes it, as onCallTerminated does.
		if (call != null && !call.isTerminated()) {
			call.terminateCall();
			sipClient.endCall(call.getId());
		}
	}

	public final void hangUpCall(int callId) {
		Call call = getCall(callId);
		// Same as endCurrentCall, but for any call id. The Call also stays listed until endCall
		// runs.
		if (call != null && !call.isTerminated()) {
			call.terminateCall();
			sipClient.endCall(callId);
		}
	}

	public final void toggleHold() {
		Call call = getCurrentCall();
		if (call != null) {
			// The choice follows the call's own hold flag. Without a current call nothing happens.
			if (call.isOnHold()) {
				resumeCurrentCall();
			} else {
				holdCurrentCall();
			}
		}
	}

	private void holdCurrentCall() {
		// Status 0 and 1 count as success and 2 as failure, and any other code is ignored.
		// holdWithCallback gives 1 at once, without asking the client, when the call is already on
		// remote hold. The follow-up work runs on a new thread, so the callback returns at once.
		holdWithCallback(new HoldResumeFinish() {
			@Override
			public void Complete(int aStatusCode) {
				switch (aStatusCode) {
				case 0:
				case 1:
					operationSuccessed();
					break;
				case 2:
					operationFailed();
					break;
				default:
					break;
				}
			}

			private void operationSuccessed() {
				new Thread("ExplicitHoldOperationSuccessThread") {

					@Override
					public void run() {
						Call call = getCurrentCall();
						if (call != null) {
							// A call held by the far end is only reported as remotely held. Its
							// local hold flag is not set.
							if (call.isRemoteHold()) {
								if (eventsListener != null) {
									eventsListener.onRemoteHold();
								}
							} else {
								call.holdCall();
								if (eventsListener != null) {
									eventsListener.onExecuteCurrentCallHold();
								}
							}
						}

					}
				}.start();
			}

			private void operationFailed() {
				new Thread("ExplicitHoldOperationFailedThread") {

					@SuppressWarnings("synthetic-access")
					@Override
					public void run() {
						Call call = getCurrentCall();
						if (call != null) {
							// When the hold fails on a call that is not remotely held, the Call is
							// put back to resumed and the listener is told, so the UI shows the
							// call as active again.
							if (call.isRemoteHold()) {
								if (eventsListener != null) {
									eventsListener.onRemoteHold();
								}
							} else {
								call.resumeCall();
								if (eventsListener != null) {
									eventsListener.onExecuteCurrentCallResume();
								}
							}
						}
					}
				}.start();
			}
		});
	}

	private void resumeCurrentCall() {
		// Resuming is refused while a mobile call is in progress. Only a toast is shown, and the
		// client is not contacted.
		if (CallController.getInstance().isNativeCallInProgress()) {
			String warnMessage = context.getString(ResourceIds.String.autohold_by_mobile_call_in_progress);
			ToastHelper.showToast(context, warnMessage);
			return;
		}
		HoldResumeFinish holdListener = new HoldResumeFinish() {

			@Override
			public void Complete(int aStatusCode) {
				switch (aStatusCode) {
				case 0:
				case 1:
					operationSuccessed();
					break;
				case 2:
					operationFailed();
					break;
				default:
					break;
				}
			}

			@SuppressWarnings("synthetic-access")
			private void operationFailed() {
				new Thread("ExplicitResumeOperationFailedThread") {
					@Override
					public void run() {
						Call call = getCurrentCall();
						if (call != null) {
							// After a failed resume the call stays held, and the listener is told
							// about the hold so the UI does not show it as resumed.
							if (call.isRemoteHold()) {
								if (eventsListener != null) {
									eventsListener.onRemoteHold();
								}
							} else {
								if (eventsListener != null) {
									eventsListener.onExecuteCurrentCallHold();
								}
							}
						}
					}
				}.start();
			}

			@SuppressWarnings("synthetic-access")
			private void operationSuccessed() {
				new Thread("ExplicitResumeOperationSuccessThread") {
					@Override
					public void run() {
						Call call = getCurrentCall();
						if (call != null) {
							// Switches back to communication mode before the Call is marked
							// resumed, because the off-hook handler sets MODE_NORMAL when it holds
							// a call for a mobile call.
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							call.resumeCall();
							if (eventsListener != null) {
								eventsListener.onExecuteCurrentCallResume();
							}
						}
					}

				}.start();
			}
		};
		// The resume goes to currentCallId, and the check keeps the client from being called when
		// no call is current.
		if (getCurrentCall() != null) {
			sipClient.resumeCall(currentCallId, holdListener);
		}
	}

	public final void muteCurrentCall() {
		Call call = getCurrentCall();
		if (call != null) {
			// The Call's mute flag and the client's audio are changed together, so the UI state
			// matches the media.
			call.muteCall();
			sipClient.muteCallAudio(currentCallId);
		}
	}

	public final void unmuteCurrentCall() {
		Call call = getCurrentCall();
		if (call != null) {
			call.unmuteCall();
			sipClient.unmuteCallAudio(currentCallId);
		}
	}

	public final synchronized Call getCurrentCall() {
		// Reads currentCallId and looks it up while holding the manager lock. When the id is -1
		// the result is whatever the holder returns for that id.
		return callInfoHolder.getCall(currentCallId);
	}

	public final synchronized boolean hasMultipleCalls() {
		// Same test as hasTwoOrMoreCalls.
		return callInfoHolder.getCallsList().size() > 1;
	}

	/**
	 * Not the current call?
	 * 
	 * @param callId
	 *            Used to identify the call.
	 * @return True if given id is not associated with the current call.
	 */
	public final boolean isOtherCall(final int callId) {
		synchronized (this) {
			return currentCallId != callId;
		}
	}

	public final synchronized ArrayList<Call> getCallsList() {
		return callInfoHolder.getCallsList();
	}

	public final ArrayList<Call> getBackgroundCalls() {
		synchronized (this) {
			// Builds a new list of every call except the current one. For example, with calls 5, 7
			// and 9 and current call 7 it returns [5, 9]. With no current call it returns all of
			// them.
			ArrayList<Call> bgCalls = new ArrayList<Call>();
			ArrayList<Call> calls = callInfoHolder.getCallsList();
			Call cc = getCurrentCall();
			for (Call call : calls) {
				if (cc == null || cc.getId() != call.getId()) {
					bgCalls.add(call);
				}
			}
			return bgCalls;
		}
	}

	public final boolean hasPendingTransfer() {
		synchronized (this) {
			// The current call is checked first. Other calls are scanned only when two or more
			// exist, and only the ones that are not current count.
			if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
				return true;
			}
			if (hasMultipleCalls()) {
				ArrayList<Call> calls = callInfoHolder.getCallsList();
				for (int i = 0, n = calls.size(); i < n; ++i) {
					Call cc = calls.get(i);
					if (cc != null) {
						if (cc.getId() != currentCallId && cc.isTransferTalkFirst()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * True while a talk-first transfer or a conference is being set up.
	 */
	public final boolean isBusy() {
		// The current call is read here without holding the lock for the whole check, while
		// hasPendingTransfer takes the lock itself.
		Call call = getCurrentCall();
		return hasPendingTransfer() || (call != null && call.isPendingConference());
	}

	/**
	 * True when the calls can be merged: two or more calls, none of them still ringing.
	 */
	public final boolean isReady() {
		synchronized (this) {
			// For example, two calls with one still ringing give false, and two accepted calls
			// give true.
			if (!hasMultipleCalls()) {
				return false;
			}
			for (Call call : callInfoHolder.getCallsList()) {
				if (!call.isAcceptedOrHandover()) {
					return false;
				}
			}
			return true;
		}
	}

	public final Call getConferenceCall() {
		synchronized (this) {
			ArrayList<Call> calls = callInfoHolder.getCallsList();
			// Returns the first call in list order that reports itself as a conference, or null
			// when none does.
			for (int i = 0, n = calls.size(); i < n; ++i) {
				Call cc = calls.get(i);
				if (cc != null) {
					if (cc.isConference()) {
						return cc;
					}
				}
			}
		}
		return null;
	}

	public final void acceptIncomingCall(int callId) {
		// The steps run in this order: notify the controller, make this call current, switch the
		// audio mode, clear the video flag of a video call answered as audio, and then accept.
		// Because currentCallId is set first, getCurrentCall already returns the answered call.
		Logger2.warn(TAG, "[videocall] 2call acceptIncoming " + callId);
		CallController.getInstance().notifyInCall();
		currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Call currentCall = getCurrentCall();
		if (currentCall != null && currentCall.isVideo()) {
			disableVideo(callId);
		}
		sipClient.acceptRegCall(callId);
		Logger2.warn(TAG, "[videocall] 2call after acceptIncoming ");
	}

	/**
	 * Accepts the incoming call with the given id with video.
	 * 
	 * @param callId
	 *            The id of the call being answered.
	 */
	public final void acceptIncomingVideoCall(int callId) {
		Logger2.debug(TAG, "[videocall] acceptIncomingVideoCall");
		CallController.getInstance().notifyInCall();
		// Like acceptIncomingCall, but the call's video flag is kept and the client accepts with
		// video.
		currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		sipClient.acceptRegCallWithVideo(callId);
	}

	// DTMF
	public final synchronized void sendDtmfChar(char value) {
		// Does nothing without a current call. The method is synchronized, so the current call
		// cannot change between the lookup and the send.
		Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		sipClient.sendDtmf(call.getId(), value);
	}

	public final boolean sendKeyToCurrentCall(int key) {
		if (hasCurrentCall()) {
			return sipClient.rotateCamera(getCurrentCall().getId(), key);
		}
		return false;
	}
	
	public final void acceptWaitingCall(final boolean shouldAnswerWithVideo, final int id) {
		Logger2.debug(TAG, "[videocall] acceptWaitingCall " + id);
		// Needs a current call, because holdWithCallback does nothing without one. Status 0 marks
		// the held call locally, and status 1 (already on remote hold) skips that step. Status 2
		// reports failure, and any other code stops here. After a successful hold, a worker thread
		// accepts the waiting call.
		holdWithCallback(new HoldResumeFinish() {
			@Override
			public void Complete(int aStatusCode) {
				switch (aStatusCode) {
				case 0:
					Call call = getCurrentCall();
					if (call != null) {
						call.holdCall();
					}
					break;
				case 2:
					operationFailed();
					return;
				case 1:
					break;
				default:
					return;
				}

				new Thread("ExplicitHoldOperationSuccessThread") {
					@Override
					public void run() {
						// Read before accepting, because acceptIncomingCall and
						// acceptIncomingVideoCall overwrite currentCallId. The listener therefore
						// gets the call that was current before and the one that is current now.
						Call previousCall = getCurrentCall();
						Logger2.debug(TAG, "[videocall] operationSuccessed");
						if (shouldAnswerWithVideo) {
							acceptIncomingVideoCall(id);
						} else {
							acceptIncomingCall(id);
						}
						Call nextCall = getCurrentCall();
						if (nextCall != null) {
							eventsListener.onAcceptWaitingCallSuccess(previousCall, nextCall);
						}
					}
				}.start();
			}

			private void operationFailed() {
				new Thread("ExplicitHoldOperationFailedThread") {
					@Override
					public void run() {
						eventsListener.onAcceptWaitingCallFailed();
					}
				}.start();
			}
		});
	}

	private void holdWithCallback(final HoldResumeFinish holdListener) {
		// Without a current call nothing is sent and the listener is never completed. A call
		// already on remote hold is completed with status 1 straight away, and any other call is
		// held through the client.
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			if (currentCall.isRemoteHold()) {
				holdListener.Complete(1);
			} else {
				sipClient.holdCall(currentCallId, holdListener);
			}
		}
	}

	public final void swapCalls(final Call waitingCall) {
		// The current call is held first. On success the waiting call becomes current and is
		// resumed, unless the far end is already holding it.
		holdWithCallback(new HoldResumeFinish() {
			@Override
			public void Complete(int aStatusCode) {
				switch (aStatusCode) {
				case 0:
					Call call = getCurrentCall();
					if (call != null) {
						call.holdCall();
					}
					break;
				case 2:
					operationFailed();
					return;
				case 1:
					break;
				default:
					return;
				}

				new Thread("ExplicitHoldOperationSuccessThread") {
					@Override
					public void run() {
						Logger2.debug(TAG, "[videocall] operationSuccessed is called holdListener");
						// Stops if the waiting call has been removed from the holder since the
						// swap began.
						if (waitingCall == null || getCall(waitingCall.getId()) == null) {
							return;
						}
						Call call = getCurrentCall();
						// currentCallId changes before resumeCurrentCall runs, because that method
						// resumes whichever call is current at that moment.
						currentCallId = waitingCall.getId();
						if (!getCurrentCall().isRemoteHold()) {
							resumeCurrentCall();
						}
						eventsListener.onSwapSuccess(call, waitingCall);
						// While collaboration is active, the security level of the newly current
						// call is pushed to the tracker.
						CallPartyTracker manager = callController.getSecurityClassificationManager();
						if (manager.isCollaborationActive()) {
							manager.notifyListenerUpdate(waitingCall.getSecurityLevel());
						}
					}
				}.start();
			}

			private void operationFailed() {
				new Thread("ExplicitHoldOperationFailedThread") {
					@Override
					public void run() {
						Logger2.debug(TAG, "[videocall] onExplicitHoldFail is called");
						eventsListener.onSwapFailed();
					}
				}.start();
			}

		});
	}

	/**
	 * Handle call delivered callback.
	 * 
	 * @param call
	 *            a {@link IVoIPCall} instance
	 * 
	 */
	public final void onIncomingCall2(final IVoIPCall call, final boolean isVideoCall) {
		// Calls with no URI are ignored. When SIP is inactive, only a missed-call notification is
		// shown and the call is not rejected. Otherwise the call is rejected and a missed-call
		// notification is shown if any of these holds: another incoming call or video invite
		// exists, a mobile or XSI call is active, two calls already exist, or audio permission is
		// missing.
		IUri uri = call.callUri();
		if (uri == null) {
			Logger2.debug(TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
			return;
		}
		int callId = call.getCallID();
		Logger2.debug(TAG, "[videocall] onIncomingCall " + callId);
		String uriDisplayName = uri.getDisplayName();
		String uriUserName = uri.getUserName();
		String uriDomain = uri.getDomain();

		if (!CallController.getInstance().isSipActive()) {
			callController.showMissedCallsNotification(uri);
			return;
		}
		if (hasIncomingCall() || hasVideoInviteCall() || CallController.getInstance().isNativeCallInProgress()
				|| CallController.getInstance().getXsiCallManager().hasCall() || this.hasTwoOrMoreCalls()
				|| PermissionChecks.hasAudioPermission() == false) {
			if (!PermissionChecks.hasAudioPermission()) {
				ToastHelper.showToast(context, String.format(context.getString(ResourceIds.String.permission_error),
						context.getString(ResourceIds.String.permission_group_audio)));
			}
			rejectCall(callId);
			callController.showMissedCallsNotification(uri);
			return;
		}

		if (CallController.getInstance().shouldShowVoipCallWarning()) {
			ToastHelper.showToast(context, context.getString(ResourceIds.String.voip_over_celluar_warn));
		}

		Call newCall;
		Contact contact = new Contact();
		// With an active call, the new call gets state 4, the value hasVideoInviteCall looks for.
		// Without one it gets state 2, the value hasIncomingCall looks for, and the recording
		// state is reset.
		if (hasCurrentCall()) {
			newCall = new Call(callId, contact, 4, isVideoCall, callController
					.getSecurityClassificationManager().getCurrentLevel());
		} else {
			newCall = new Call(callId, contact, 2, isVideoCall, callController
					.getSecurityClassificationManager().getCurrentLevel());
			CallRecordingManager.getInstance().resetState();
		}
		synchronized (this) {
			// Added under the lock, so that state checks on other threads see the call before the
			// listener is told about it.
			callInfoHolder.addCall(newCall);
		}
		newCall.setPaiName(uriDisplayName);
		newCall.setPaiNumber(uriUserName);
		newCall.updateDisplayInformation();
		if (!TextUtils.isEmpty(uriUserName)) {
			String addressToLookup = !TextUtils.isEmpty(uriDomain) ? uriUserName + "@" + uriDomain : uriUserName;
			lookupCallerInfo(addressToLookup, contact, callId);
		}

		eventsListener.onNewIncomingCall(newCall);
		Logger2.verbose(TAG, "onIncomingCall()#finished");
	}

	/**
	 * Updates the caller information for the call with the given ID.
	 * 
	 * @param callId
	 *            ID of the call
	 * @param userName
	 *            User name of the remote party
	 * @param displayName
	 *            Display name of the remote party
	 */
	public final void updateCallerInfo(int callId, String userName, String displayName) {
		Call call;
		synchronized (this) {
			call = callInfoHolder.getCall(callId);
		}
		if (call == null) {
			return;
		}

		// With a user name, both the name and the number are updated, and the listener gets
		// onCallUpdated and onCallEstablished. With only a display name, just the name is updated,
		// followed by onCallInfoGathered. When both are empty nothing changes.
		boolean containsUserName = !TextUtils.isEmpty(userName);
		boolean containsDisplayName = !TextUtils.isEmpty(displayName);

		if (containsUserName) {
			call.setPaiName(displayName);
			call.setPaiNumber(userName);
			Contact inPlaceUpdateContact = null;
			// When the call has exactly one remote contact, that contact's sort key is cleared and
			// a new lookup runs for the new number. Calls with several contacts skip the lookup.
			if (call.getRemoteContactInfosList().size() == 1) {
				inPlaceUpdateContact = call.getCallContactInfo();
				inPlaceUpdateContact.setSortKey("");
			}
			call.updateDisplayInformation();
			if (eventsListener != null) {
				eventsListener.onCallUpdated(call);
				eventsListener.onCallEstablished(call);
			}
			if (inPlaceUpdateContact != null) {
				lookupCallerInfo(userName, inPlaceUpdateContact, callId);
			}
		} else if (containsDisplayName) {
			call.setPaiName(displayName);
			call.updateDisplayInformation();
			if (eventsListener != null) {
				eventsListener.onCallInfoGathered(call);
			}
		}
	}

	private void lookupCallerInfo(String uri, final Contact contact, final int callId) {
		// An empty user part stores the call_unknown text as both number and sort key. FAC numbers
		// are not looked up. Any other number is looked up asynchronously, and the callback fills
		// in the contact and refreshes the call.
		final String caller = UiUtils.getUserPart(uri);
		Logger2.info(TAG, "[lookup] extract info for number: " + caller);
		boolean isEmpty = TextUtils.isEmpty(caller);
		contact.setMobile(caller);
		if (isEmpty) {
			String nodisplay = context.getString(ResourceIds.String.call_unknown);
			contact.setMobile(nodisplay);
			contact.setSortKey(nodisplay);
		} else if (!CallHelper.isFACNumber(caller)) {
			contactLookup.lookup(caller, new CallInfoUpdateListener() {
				@Override
				public void onCallInfoUpdated(String sortKey, String firstName, String lastName) {
					contact.setSortKey(sortKey);
					contact.setGivenName(firstName);
					contact.setFamilyName(lastName);
					refreshCallInfo(callId);
				}
			});
		}
		// Always refreshes once straight away, so the listener gets the raw number before an
		// asynchronous lookup returns.
		refreshCallInfo(callId);
	}

	/**
	 * Refreshes the display information of the call and notifies the
	 * listener.
	 */
	private void refreshCallInfo(final int callId) {
		Call call;
		synchronized (this) {
			// A lookup may answer after the call has ended. In that case the id is no longer found
			// and nothing is reported.
			call = callInfoHolder.getCall(callId);
			if (call == null) {
				return;
			}
			call.updateDisplayInformation();
		}
		// The listener is called outside the lock, so its work does not block other call-list
		// access.
		if (eventsListener != null) {
			eventsListener.onCallInfoGathered(call);
		}
	}

	public final synchronized HashMap<Integer, Call> getCallsMap() {
		return callInfoHolder.getCallsMap();
	}

	/**
	 * @param callId
	 *            Local call id
	 * 
	 * @return Return either the call associated with the given id or null.
	 */
	public final synchronized Call getCall(int callId) {
		return callInfoHolder.getCall(callId);
	}

	public final synchronized boolean hasIncomingCall() {
		return hasCallInState(2);
	}

	public final synchronized boolean hasVideoInviteCall() {
		return hasCallInState(4);
	}

	private boolean hasCallInState(int state) {
		// Returns on the first call whose state equals the given value, skipping null entries. The
		// value 2 is used for incoming calls and 4 for video invites.
		synchronized (this) {
			ArrayList<Call> calls = callInfoHolder.getCallsList();
			for (int i = 0, n = calls.size(); i < n; ++i) {
				final Call cc = calls.get(i);
				if (cc != null) {
					if (cc.getState() == state) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private Call getCallInState(int state) {
		synchronized (this) {
			ArrayList<Call> calls = callInfoHolder.getCallsList();
			for (int i = 0, n = calls.size(); i < n; ++i) {
				final Call cc = calls.get(i);
				if (cc != null) {
					if (cc.getState() == state) {
						return cc;
					}
				}
			}
			return null;
		}
	}

	public final boolean hasTwoOrMoreCalls() {
		synchronized (this) {
			return callInfoHolder.getCallsList().size() >= 2;
		}
	}

	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	public final void placeCall(boolean isVideocall, final String number, boolean skipFAC,
			final ArrayList<String> shareListeners, boolean isCallCenterCall, String additionalInfo) {
		// -1 is passed as the flags value for every call placed through this method.
		placeCallWithOptions(isVideocall, number, -1, skipFAC, shareListeners, isCallCenterCall, additionalInfo);
	}

	public final void placeCallWithOptions(final boolean isVideoCall, final String toNumber, final int flags,
			final boolean skipFAC, final ArrayList<String> shareListeners, final boolean isCallCenterCall,
			final String additionalInfo) {
		if (CallController.getInstance().shouldShowVoipCallWarning()) {
			ToastHelper.showToast(context, context.getString(ResourceIds.String.voip_over_celluar_warn));
		}
		final Call c = getCurrentCall();
		// With a current call, that call is held first, and the new call is started on a worker
		// thread only after status 0 or 1. On failure a toast is shown and no call is placed.
		// Without a current call, the call is started directly on the caller's thread.
		if (c != null) {
			holdWithCallback(new HoldResumeFinish() {
				@Override
				public void Complete(int aStatusCode) {
					switch (aStatusCode) {
					case 0:
						Call call = getCurrentCall();
						if (call != null) {
							call.holdCall();
						}
						break;
					case 2:
						operationFailed();
						return;
					case 1:
						break;
					default:
						return;
					}

					new Thread("ExplicitHoldOperationSuccessThread") {
						@Override
						public void run() {
							Logger2.debug(TAG, "[videocall] operationSuccessed is called holdListener");
							// c is the call that was current before the hold. It is passed as
							// oldCall so the listener gets onCallAdded with both calls.
							createOutgoingCall(isVideoCall, toNumber, c, flags, skipFAC, shareListeners,
									isCallCenterCall, additionalInfo);
						}
					}.start();
				}

				private void operationFailed() {
					new Thread("ExplicitHoldOperationFailedThread") {
						@Override
						public void run() {
							Logger2.debug(TAG, "[videocall] onExplicitHoldFail is called");
							ToastHelper.showToast(context, context.getString(ResourceIds.String.call_establish_failure));
						}
					}.start();
				}

			});
		} else {
			this.createOutgoingCall(isVideoCall, toNumber, null, flags, skipFAC, shareListeners, isCallCenterCall,
					additionalInfo);
		}
	}

	private synchronized void createOutgoingCall(boolean isVideoCall, final String toNumber, Call oldCall, int flags,
			boolean skipFAC, final ArrayList<String> shareListeners, boolean isCallCenterCall, String additionalInfo) {
		String uri = UiUtils.toSipUri(toNumber);
		IVoIPCall voipCall = sipClient.startCall(uri, isVideoCall);
		// When the client cannot start the call, the controller is told there is no call, but only
		// if no other VoIP call remains.
		if (voipCall == null) {
			ToastHelper.showToast(context, context.getString(ResourceIds.String.call_establish_failure));
			if (!hasCurrentCall()) {
				CallController.getInstance().notifyNoCall();
			}
			return;
		}

		CallController.getInstance().notifyInCall();
		if (eventsListener != null) {
			eventsListener.onCallRinging();
		}
		Contact contact = new Contact();
		int id = voipCall.getCallID();
		// The new call becomes current and is added with state 1.
		currentCallId = id;
		Call call = new Call(id, contact, 1, isVideoCall, flags, skipFAC, callController
				.getSecurityClassificationManager().getCurrentLevel(), shareListeners, isCallCenterCall, additionalInfo);
		callInfoHolder.addCall(call);
		// With an earlier call, the listener gets onCallAdded, except for FAC numbers. For the
		// first call, the audio mode and the recording state are set up, followed by
		// onNewOutgoingCall.
		if (oldCall != null) {
			if (!call.isFAC()) {
				if (eventsListener != null) {
					eventsListener.onCallAdded(oldCall, call);
				}
			}
		} else {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			CallRecordingManager.getInstance().resetState();
			if (eventsListener != null) {
				eventsListener.onNewOutgoingCall(call);
			}
		}
		lookupCallerInfo(uri, contact, id);
	}

	public final void completeTransfer() {
		synchronized (this) {
			Call call = getCurrentCall();
			if (call != null) {
				// The target is the current call's talk-first id. When that is -1, the first other
				// call marked talk-first whose own talk-first id points back at the current call
				// is used. For example, current call 7 with id -1 and call 5 that is talk-first
				// with id 7 gives transferCallToCall(5, 7).
				int toCall = call.getTransferTalkFirstId();
				int fromCall = this.currentCallId;

				if (toCall == -1) {
					// consult the list of calls
					ArrayList<Call> calls = callInfoHolder.getCallsList();
					for (int i = 0, n = calls.size(); i < n; ++i) {
						Call cc = calls.get(i);
						if (cc != null) {
							if (cc.getId() != currentCallId && cc.isTransferTalkFirst()
									&& cc.getTransferTalkFirstId() == currentCallId) {
								toCall = cc.getId();
								break;
							}
						}
					}
				}
				call.transferCompleted();
				// transfer target call, the current call
				sipClient.transferCallToCall(toCall, fromCall);
			}
		}
	}

	public final void consultTransfer() {
		synchronized (this) {
			Call call = getCurrentCall();
			if (call != null) {
				int fromCall = call.getId();
				int toCall = -1;
				// select the first call that is not the current
				ArrayList<Call> calls = callInfoHolder.getCallsList();
				// The first call in list order that is not current becomes the target. When there
				// is none, nothing is sent.
				for (int i = 0, n = calls.size(); i < n; ++i) {
					Call cc = calls.get(i);
					if (cc != null) {
						if (cc.getId() != currentCallId) {
							toCall = cc.getId();
							break;
						}
					}
				}
				if (toCall != -1) {
					sipClient.transferCallToCall(toCall, fromCall);
				}
			}
		}
	}

	/**
	 * Disables video on the associated call.
	 * 
	 * @param callId
	 *            Used to identify the call.
	 */
	private synchronized void disableVideo(int callId) {
		Call call = callInfoHolder.getCall(callId);
		if (call != null) {
			call.setVideo(false);
		}
	}

	/**
	 * Enables video on the associated call.
	 * 
	 * @param callId
	 *            Used to identify the call.
	 */
	private synchronized void enableVideo(int callId) {
		Call call = callInfoHolder.getCall(callId);
		if (call != null) {
			call.setVideo(true);
		}
	}

	/**
	 * Tells if the call with the given ID is an outgoing call.
	 * 
	 * @param callId
	 *            The ID of the queried call.
	 * @return True if the call is an outgoing call.
	 */
	private boolean isOutgoingCall(int callId) {
		synchronized (this) {
			Call call = callInfoHolder.getCall(callId);
			return (call != null && call.isOutgoing());
		}
	}

	/**
	 * Checks if the current call is a video call.
	 * 
	 * @return True if it is a video call.
	 */
	public final synchronized boolean isCurrentVideo() {
		// With no current id, the first listed call's video flag is used. An empty list gives
		// false.
		if (currentCallId == -1) {
			ArrayList<Call> callsList = callInfoHolder.getCallsList();
			if (callsList.isEmpty()) {
				return false;
			}
			return callsList.get(0).isVideo();
		}
		return isVideoCall(currentCallId);
	}

	// ||==========================================================||
	// || ||
	// || Conference ||
	// || ||
	// ||==========================================================||

	public final void addConfParticipant(String user, boolean allow_join_unjoin) {
		Logger2.debug(TAG, "conf: addConfParticipant");
		// Does nothing without a current call. The participant's contact is added and the current
		// call enters conference setup before the client is asked to start the conference with
		// this one URI.
		Call call = getCurrentCall();
		if (call != null) {
			String uri = UiUtils.toSipUri(user);
			IUri userId = sipClient.createUri(uri);
			Contact contact = new Contact();
			contact.setMobile(UiUtils.getUserPart(user));
			call.addRemoteContactInfo(contact);
			call.initConference();
			sipClient.startConferenceWithUris(currentCallId, new IUri[] { userId }, allow_join_unjoin);
		}
	}

	public final void conferenceWithBackgroundCalls(boolean allow_join_unjoin) {
		Logger2.debug(TAG, "conf: addConfParticipant");
		final Call conferenceMainCall = getCurrentCall();
		// Needs a current call plus at least one other call. For example, current call 7 with
		// background calls 5 and 9 marks calls 5 and 9 as pending participants, copies their
		// contacts onto call 7 and sends startConferenceWithCalls(7, [5, 9]).
		if (hasMultipleCalls() && conferenceMainCall != null) {
			Call call;
			ArrayList<Call> backgroundCallsList = getBackgroundCalls();
			int[] participantsCallIds = new int[backgroundCallsList.size()];
			for (int i = 0; i < participantsCallIds.length; i++) {
				call = backgroundCallsList.get(i);
				call.setPendingParticipant();
				participantsCallIds[i] = call.getId();
				conferenceMainCall.addRemoteContactInfo(call.getCallContactInfo());
			}
			conferenceMainCall.initConference();
			// create from calls
			sipClient.startConferenceWithCalls(currentCallId, participantsCallIds, allow_join_unjoin);
		}
	}

	public final void addConferenceParticipant(String uri) {
		Logger2.debug(TAG, "conf: addConfParticipant");
		Call conferenceCall = getConferenceCall();
		if (conferenceCall == null) {
			return;
		}
		Contact contact = new Contact();
		contact.setMobile(UiUtils.getUserPart(uri));
		conferenceCall.addRemoteContactInfo(contact);
		// Lookup results are reported against the conference call's id, so the refresh updates the
		// conference call's display.
		lookupCallerInfo(contact.getPrimaryNumber(), contact, conferenceCall.getId());
		IUri userId = sipClient.createUri(UiUtils.toSipUri(uri));
		Logger2.debug(TAG, "Trying to conference: " + userId);
		sipClient.addUrisToConference(conferenceCall.getId(), new IUri[] { userId });
	}

	public final void addConferenceParticipantsById(int[] participants) {
		Logger2.debug(TAG, "conf: addConfParticipantWithID");
		Call conferenceCall = getConferenceCall();
		if (conferenceCall == null) {
			return;
		}
		int conf = conferenceCall.getId();
		for (int i = 0; i < participants.length; i++) {
			int id = participants[i];
			// Each participant's contact is looked up, but the refresh goes to the conference
			// call, not to the participant's own call.
			Call call = getCall(id);
			Contact contact = call.getCallContactInfo();
			lookupCallerInfo(contact.getPrimaryNumber(), contact, conf);
		}

		sipClient.addCallsToConference(conf, participants);
	}

	/**
	 * Checks if the associated call is a video call.
	 * 
	 * @param callId
	 *            Used to identify the call.
	 * @return True if it is a valid video call.
	 */
	private boolean isVideoCall(int callId) {
		synchronized (this) {
			Call call = callInfoHolder.getCall(callId);
			return (call != null && call.isVideo());
		}
	}

	private synchronized void updateCurrentCallId() {
		// The first call in list order becomes current, or -1 is set when no calls remain.
		ArrayList<Call> callsList = callInfoHolder.getCallsList();
		if (callsList.isEmpty()) {
			currentCallId = -1;
		} else {
			currentCallId = callsList.get(0).getId();
		}
	}

	public final synchronized void handleEarlyMedia(int callId) {
		Call call = callInfoHolder.getCall(callId);
		if (call == null) {
			return;
		}
		// Only an outgoing call that has not been accepted yet switches to early media.
		if (call.isOutgoing() && !call.isAccepted()) {
			call.startEarlyMedia();
			if (eventsListener != null) {
				eventsListener.onEarlyMediaReceived(call);
			}
		}
	}

	public final synchronized void onCallStarted(IVoIPCall aCall) {
		Call call = getCall(aCall.getCallID());
		if (call == null) {
			return;
		}
		call.startCall();
		if (eventsListener != null) {
			eventsListener.onCallEstablished(call);
		}
	}

	/**
	 * Handle call answered callback.
	 * 
	 * @param aCall
	 *            a {@link IVoIPCall} instance
	 * 
	 */
	public final synchronized void onOutgoingCallAccepted(IVoIPCall aCall) {
		final int id = aCall.getCallID();
		Logger2.info(TAG, "CallEventDispatcher#onOutgoingCallAccepted#");
		final Call call = callInfoHolder.getCall(id);
		if (call == null) {
			return;
		}
		final boolean isVideoAnswered = aCall.isStartedVideo();
		IUri uri = aCall.callUri();
		// The answer's URI refreshes the caller info before the call is marked started.
		if (uri != null) {
			updateCallerInfo(id, uri.getUserName(), uri.getDisplayName());
		}
		call.startCall();
		if (eventsListener != null) {
			eventsListener.onCallEstablished(call);
		}

		// For an outgoing video call, the far end's answer decides the result: if it did not start
		// video, the video flag is cleared. The listener is told in either case.
		boolean isOutgoingVideoCall = isOutgoingCall(id) && isVideoCall(id);
		if (isOutgoingVideoCall) {
			if (!isVideoAnswered) {
				disableVideo(id);
			}
			if (eventsListener != null) {
				eventsListener.onVideoInviteAnswered(call, isVideoAnswered);
			}
		}
		if (call.hasWaitingDTMFs()) {
			final ArrayList<String> waitingDtmfs = call.getWaitingDTMFs();
			// Each waiting string is sent character by character after a 3 second pause, and only
			// while this call is still current. Once it is not, the remaining strings are dropped.
			// For example, ["1234", "#"] gives a pause, then 1 2 3 4, then another pause, then #.
			new Thread("DialPinsThread") {
				@Override
				public void run() {
					for (String dtmfs : waitingDtmfs) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException ex) {

						}
						Call currentCall = getCurrentCall();
						if (currentCall != null && call.getId() == currentCallId) {
							// callee answered dial the pins
							for (int i = 0, n = dtmfs.length(); i < n; ++i) {
								sendDtmfChar(dtmfs.charAt(i));
							}
						} else {
							break;
						}
					}

				}
			}.start();
		}
	}

	/**
	 * Handle call rejected callback.
	 * 
	 * @param callID
	 *            Used to identify the call.
	 * 
	 */
	public final void onCallRejected(int callID) {
		Logger2.info(TAG, "onOutgoingCallRejected#");
		// The Call reference is kept before endCall removes it, so the listener still gets the
		// ended call.
		Call call = getCall(callID);
		if (call == null) {
			return;
		}
		endCall(callID);
		if (eventsListener != null) {
			eventsListener.onCallTerminated(true, call);
		}
	}

	/**
	 * Handle call busy callback.
	 * 
	 * @param callID
	 *            Used to identify the call.
	 * 
	 */
	public final void onOutgoingCallBusy(int callID) {
		Logger2.info(TAG, "onOutgoingCallRejected#");
		ToastHelper.showToast(context, context.getString(ResourceIds.String.user_busy));
		onCallRejected(callID);
	}

	public final void onCallCompletedElsewhere(int callId) {
		Logger2.info(TAG, "onCallCompletedElsewhere#");
		Call call = getCall(callId);
		if (call == null) {
			return;
		}
		// Reported with false and followed by a toast, while onCallRingSplash reports true and
		// shows no toast.
		endCall(callId);
		call.completeElsewhere();
		if (eventsListener != null) {
			eventsListener.onCallTerminated(false, call);
		}
		ToastHelper.showToast(context, context.getString(ResourceIds.String.call_completed_elsewhere));
	}

	public final void onCallRingSplash(int callId) {
		Logger2.info(TAG, "onCallRingSplash#");
		Call call = getCall(callId);
		if (call == null) {
			return;
		}
		endCall(callId);
		call.completeElsewhere();
		if (eventsListener != null) {
			eventsListener.onCallTerminated(true, call);
		}
	}

	/**
	 * Handle call terminated callback.
	 * 
	 * @param callId
	 *            Used to identify the call.
	 */
	public final synchronized void onCallTerminated(int callId) {
		Logger2.info(TAG, "[videocall] onCallTerminated " + callId);
		// The Call is taken from the holder before endCall removes it, so the listener still
		// receives it.
		Call call = callInfoHolder.getCall(callId);
		if (call == null) {
			return;
		}
		endCall(callId);
		if (eventsListener != null) {
			eventsListener.onCallTerminated(false, call);
		}
	}

	/**
	 * Handle call hold resume and hold operations.
	 * 
	 * @param callId
	 *            Used to identify the call.
	 */
	private void onCallHoldUpdated(int callId) {
		Logger2.debug(TAG, "onCallHoldUpdated#" + callId);
		Call call = getCall(callId);
		if (call == null) {
			return;
		}
		boolean isNativeInProgress = CallController.getInstance().isNativeCallInProgress();
		// Only a call that is not on hold is touched, and only when a mobile call is active or the
		// call is not current. For example, if the far end resumes background call 5 while call 7
		// is current, holdCall is applied to call 5 directly, with no client request from here.
		// The current call goes through holdCurrentCall.
		if (!call.isOnHold() && (isNativeInProgress || callId != currentCallId)) {
			Logger2.debug(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed"
					+ " or puts current call on hold if gsm call is active");
			Logger2.debug(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);
			if (callId != currentCallId) {
				call.holdCall();
			} else {
				holdCurrentCall();
			}
			if (isNativeInProgress) {
				String warnMessage = context.getString(ResourceIds.String.autohold_by_mobile_call_in_progress);
				ToastHelper.showToast(context, warnMessage);
			}
		}
	}

	public final void disableAutoHold() {
		// One-way: nothing in this manager sets it back to false.
		autoHoldDisabled = true;
	}

	private class TelephonyCallStateListener implements TelephonyStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// RINGING rejects a VoIP video invite and a ringing incoming call, and ends a current
			// call that is not yet accepted, while an accepted call is left alone. OFFHOOK also
			// rejects pending invites. It then holds an accepted current call and switches to
			// MODE_NORMAL, unless auto hold is disabled or the call is not accepted, in which case
			// the call is ended. IDLE only restores the audio mode and tells the listener.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (hasCurrentCall()) {
					if (hasVideoInviteCall()) {
						rejectIncomingCall(getCallInState(4));
					}
					// Checked again, because rejecting the invite runs endCall, which can change
					// the current call.
					if (hasCurrentCall() && !getCurrentCall().isAcceptedOrHandover()) {
						endCurrentCall();
					}
				}
				if (hasIncomingCall()) {
					rejectIncomingCall(getCallInState(2));
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (hasCurrentCall()) {
					if (hasVideoInviteCall()) {
						rejectIncomingCall(getCallInState(4));
					}
					Call call = getCurrentCall();
					if (call != null && call.isAcceptedOrHandover() && !autoHoldDisabled) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						if (!call.isOnHold()) {
							holdCurrentCall();
						}
					} else {
						endCurrentCall();
					}
				}
				if (hasIncomingCall()) {
					rejectIncomingCall(getCallInState(2));
				}
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				// On the listed devices, with a current call, the mode is set to normal and then
				// back to communication.
				if (isSamsungDevice && getCurrentCall() != null) {
					// Reset the audio mode on the listed devices.
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
				if (eventsListener != null) {
					eventsListener.onMobileCallEnded();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Rejects an incoming call that rings or an incoming video invite call.
	 * This method is needed during native call events handling.
	 * 
	 * @param call
	 *            A call that is in Ringing state or in Video Invite state
	 *            received.
	 */
	private void rejectIncomingCall(Call call) {
		if (call == null) {
			return;
		}
		int id = call.getId();
		// The client rejects the call, the call is removed, and the listener is told with true, as
		// for a rejected call.
		sipClient.rejectRegCall(id);
		endCall(id);
		if (eventsListener != null) {
			eventsListener.onCallTerminated(true, call);
		}
	}

	public final void onVideoInviteAccepted(int callID) {
		Call call = getCall(callID);
		if (call == null) {
			return;
		}
		// The video flag is set for any call, but onCallUpdated is sent only when the call is
		// current.
		enableVideo(callID);
		if (eventsListener != null) {
			eventsListener.onVideoInviteAnswered(call, true);
		}
		if (eventsListener != null && callID == currentCallId) {
			eventsListener.onCallUpdated(call);
		}
	}

	public final void onVideoStateChanged(int callID) {
		Call call = getCall(callID);
		if (call == null) {
			return;
		}
		// Decides by the call's current flag. A video call is downgraded to audio, and an audio
		// call tells the listener the video invite was answered without video.
		if (call.isVideo()) {
			disableVideo(callID);
			if (eventsListener != null) {
				eventsListener.onDowngradedToAudio();
			}
		} else {
			if (eventsListener != null) {
				eventsListener.onVideoInviteAnswered(call, false);
			}
		}
		if (eventsListener != null && callID == currentCallId) {
			eventsListener.onCallUpdated(call);
		}
	}

	public final void onVideoUpgradeRequested(final int callId) {
		Call call = getCall(callId);
		if (call == null) {
			return;
		}
		// With video disabled in the controller, the request is answered by accepting audio only,
		// and the user is not asked.
		if (!CallController.getInstance().isVideoEnabled()) {
			Logger2.info(TAG, "reject upgrade to video");
			sipClient.acceptCall(callId);
			return;
		}

		if (eventsListener != null) {
			// Without a listener, the client gets no answer to the request. Otherwise the
			// callback's accept or decline sets the video flag and answers the client.
			eventsListener.askForVideoUpgrade(call, new VideoUpgradeCallback() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void accept() {
					enableVideo(callId);
					sipClient.acceptCallWithVideo(callId);
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void decline() {
					disableVideo(callId);
					sipClient.acceptCall(callId);
				}
			});
		}
	}

	public final synchronized void onRemoteHoldStarted(int callID) {
		Call call = callInfoHolder.getCall(callID);
		if (call == null) {
			return;
		}
		call.remoteHoldCall();
		if (eventsListener != null) {
			eventsListener.onRemoteHold();
		}
		// After recording the remote hold, onCallHoldUpdated may put the call on hold locally as
		// well.
		onCallHoldUpdated(callID);
	}

	public final synchronized void onRemoteResumed(int callID) {
		Call call = callInfoHolder.getCall(callID);
		if (call == null) {
			return;
		}
		call.resumeCall();
		// The remote-resume notice is sent only for the current call and only while no mobile call
		// is in progress. onCallHoldUpdated may then hold the call again.
		if (eventsListener != null && callID == currentCallId
				&& !CallController.getInstance().isNativeCallInProgress()) {
			eventsListener.onRemoteResume();
		}
		onCallHoldUpdated(callID);
	}

	public final synchronized void onConferenceCreated(int confId) {
		Logger2.debug(TAG, "[videocall] onConferenceCreateSuccess()");
		Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		// The current call is removed under its existing id and re-added after
		// startConference(confId). currentCallId becomes confId, so later lookups of the current
		// call use the conference id. For example, call 7 with conference 12 ends up stored and
		// current as 12.
		callInfoHolder.removeCall(call.getId());

		call.startConference(confId);

		currentCallId = confId;
		callInfoHolder.addCall(call);
		call.unmuteCall();

		// Only the most recently added conference contact is looked up, and the result is reported
		// against the new conference id.
		lookupCallerInfo(call.getLastConferenceContact().getPrimaryNumber(), call.getLastConferenceContact(),
				currentCallId);
		if (eventsListener != null) {
			eventsListener.onCreateConferenceSuccess();
		}
	}

	public final void onConferenceFailed() {
		synchronized (this) {
			// Clears the pending-participant mark on every background call, so those calls no
			// longer count as joining. The current call then leaves conference setup and is
			// resumed.
			for (Call call : getBackgroundCalls()) {
				call.resetPendingParticipant();
			}
			Call call = getCurrentCall();
			if (call == null) {
				return;
			}
			call.initConferenceFailed();
			resumeCurrentCall();
			if (eventsListener != null) {
				eventsListener.onCreateConferenceFailed();
			}
		}
	}

	public final void onConferenceParticipantAdded() {
		Call call = getConferenceCall();
		if (call == null) {
			return;
		}
		if (eventsListener != null) {
			eventsListener.onAddConferenceParticipantSuccess();
		}
	}

	public final void onConferenceParticipantFailed(String uri) {
		// Clears the pending marks on background calls, then removes the failed URI's contact from
		// the conference call and refreshes its display.
		for (Call call : getBackgroundCalls()) {
			call.resetPendingParticipant();
		}
		Call call = getConferenceCall();
		if (call == null) {
			return;
		}
		call.removeRemoteContactInfo(uri);
		call.updateDisplayInformation();
		if (eventsListener != null) {
			eventsListener.onAddConferenceParticipantFailed();
			eventsListener.onCallInfoGathered(call);
		}
	}

	public final void onTransferFailedNotify() {
		// Reported only while a current call exists.
		if (!hasCurrentCall()) {
			return;
		}
		if (eventsListener != null) {
			eventsListener.onTransferFailed();
		}
	}

	public static void logTransferSuccess() {
		Logger2.debug(TAG, "transfer is successful");
	}

	public final void onVideoDebugText(String videoDebugString) {
		if (eventsListener != null) {
			eventsListener.onVideoCallChangeDebugText(videoDebugString);
		}
	}

	public final void setCallSecurityLevel(int callID, String level) {
		Call call = getCall(callID);
		if (call != null) {
			call.setSecurityLevel(level);
		}

		// The tracker is updated only when the call is current, whether or not the call was found.
		if (currentCallId == callID) {
			CallController.getInstance().getSecurityClassificationManager().notifyListenerUpdate(level);
		}
	}

	/**
	 * @param quality
	 *            The new call quality value.
	 */
	public final void onCallQualityChanged(final int quality) {
		if (eventsListener != null) {
			eventsListener.onCallQualityChanged(quality);
		}
	}

	public final boolean isUcContact(String entry) {
		// True on the first configured entry whose first value matches the given entry, and false
		// when none match or the list is empty.
		for (StringPair regex : callController.getUCConfiguration().getEntries()) {
			if (StringUtils.matches(regex.getFirst(), entry)) {
				return true;
			}
		}
		return false;
	}

	public final void clearAspectRatioListener() {
		aspectRatioListener = null;
	}

	public final void setAspectRatioListener(VideoViewsAspectRatioListener listener) {
		aspectRatioListener = listener;
		Call call = getCurrentCall();
		if (call != null) {
			// Setting a new listener also clears the current call's video views in the client.
			sipClient.setCallViews(call.getId(), null, null, null);
		}
	}

	/**
	 * Sets the video views of the current call.
	 * 
	 * @param remote
	 * @param small
	 */
	public final void setVideoViews(RelativeLayout remote, RelativeLayout small, View.OnClickListener remoteViewTouchListener) {
		Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		sipClient.setCallViews(call.getId(), remote, small, remoteViewTouchListener);
	}

	public final void setLocalAspectRatio(float aspectRatio) {
		// Copied into a local, so a concurrent clearAspectRatioListener cannot set the field to
		// null between the check and the call.
		VideoViewsAspectRatioListener listener = aspectRatioListener;
		if (listener != null) {
			listener.setLocalVideoViewAspectRatio(aspectRatio);
		}
	}

	public final void setRemoteAspectRatio(float aspectRatio) {
		VideoViewsAspectRatioListener listener = aspectRatioListener;
		if (listener != null) {
			listener.setRemoteVideoViewAspectRatio(aspectRatio);
		}
	}

	public final boolean handlePushNotification(HashMap<String, String> params) {
		return sipClient.handlePushNotification(params);
	}

	/**
	 * Starts the handover of the current call.
	 */
	public final void handoverCall() {
		Call call = getCurrentCall();
		if (call == null) {
			return;
		}
		// A held call is refused. Having several calls only shows a warning, and the handover
		// still goes ahead.
		if (call.isOnHold()) {
			ToastHelper.showToast(context, context.getString(ResourceIds.String.handover_error_all_calls));
			return;
		}
		if (hasMultipleCalls()) {
			ToastHelper.showToast(context, context.getString(ResourceIds.String.handover_error_bg_call));
		}
		call.startHandover();
		if (eventsListener != null) {
			eventsListener.onStartHandover();
		}
	}

	public final void onHandoverResult(boolean success) {
		// A failure shows a toast, but the listener is told the handover completed in either case.
		if (!success) {
			ToastHelper.showToast(context, context.getString(ResourceIds.String.handover_error_failed));
		}
		if (eventsListener != null) {
			eventsListener.onHandoverCompleted();
		}
	}
}
