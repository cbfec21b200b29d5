/*
 * Receives VoIP library callbacks on the looper of whatever delegate it is registered with, which
 * in VoipManager is the registration-less client's delegate. It translates each one into a call on
 * the CallController singleton, its SIP call manager or connection manager, the security
 * classification manager, or CallRecordingManager. Most call-scoped events are reduced to the
 * integer call ID before forwarding, so downstream code finds calls by ID. Numeric codes from the
 * library (close reasons, recording states, message-waiting type) are mapped here to specific
 * manager methods. No state is kept; every handler fetches the singletons fresh on each event.
 */
package com.belrito.android.common.sip;

import android.text.TextUtils;

import com.belrito.android.common.callfeatures.CallRecordingManager;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;

// Specifies handler for VoIP events

public class VoipDelegateHandler
        implements
        IVoIPDelegate.CallStartedHandler,
        IVoIPDelegate.UpgradeToVideoRequestedHandler,
        IVoIPDelegate.UpgradedToVideoHandler,
        IVoIPDelegate.DowngradedToAudioHandler,
        IVoIPDelegate.VideoRatioChangedHandler, IVoIPDelegate.MessageWaitingIndicationHandler,
        IVoIPDelegate.CallClosedHandler,
        IVoIPDelegate.ConferenceHandler,
        IVoIPDelegate.TransferHandler,
        IVoIPDelegate.EarlyMediaHandler,
        IVoIPDelegate.CallInfoUpdatedHandler,
        IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
        IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler,
        IVoIPDelegate.RingBackHandler,
        IVoIPDelegate.RingHandler,
        IVoIPDelegate.DebugHandler,
        IVoIPDelegate.CallRecordingModeChangedHandler,
        IVoIPDelegate.InCallRecordingStateChangedHandler, IVoIPDelegate.IncomingVideoStreamHandler,
        IVoIPDelegate.NetworkChangeHandler,
        IVoIPDelegate.InCallSecurityClassificationChangedHandler,
        IVoIPDelegate.CallHandoverHandler,
        IVoIPDelegate.SecurityClassificationUpdatedHandler,
        IVoIPDelegate.SecurityClassificationDisabledHandler,
        IVoIPDelegate.SecurityClassificationIndicationFailedHandler {

    @Override
    public void onCallStarted(IVoIPCall call) {
    }

    @Override
    public void onUpgradeToVideoRequested(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoUpgradeRequested(call.getCallID());
    }

    @Override
    public void onUpgradedToVideo(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoInviteAccepted(call.getCallID());
    }

    @Override
    public void onDowngradedToAudio(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoStateChanged(call.getCallID());
    }

    @Override
    public void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio) {
        // isLocal picks the target: true updates the local preview aspect ratio, false the remote
        // stream's; the ratio is passed through unchanged.
        if (isLocal) {
            CallController.getInstance().getSipCallManager().setLocalAspectRatio(ratio);
        } else {
            CallController.getInstance().getSipCallManager().setRemoteAspectRatio(ratio);
        }
    }

    /**
     * Handover events are client-wide rather than tied to a call, so they go straight to
     * CallController instead of the SIP call manager.
     */
    @Override
    public void onCallHandoverStarted(IVoIPClient client) {
        CallController.getInstance().onCallHandoverStarted();
    }

    @Override
    public void onCallHandoverCompleted(IVoIPClient client, boolean isUPDSupported) {
        // The UPD-support flag reported by the library is passed through unchanged.
        CallController.getInstance().onCallHandoverCompleted(isUPDSupported);
    }

    @Override
    public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteHoldStarted(call.getCallID());
    }

    @Override
    public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteResumed(call.getCallID());
    }

    /**
     * Unlike most handlers, accepted calls are forwarded as the IVoIPCall object itself, not just
     * its ID.
     */
    @Override
    public void onIncomingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onCallStarted(call);
    }

    @Override
    public void onOutgoingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
    }

    @Override
    public void onMessageWaitingIndication(IVoIPClient client, int type, MWIMessagesInfo mwInfo) {
        // Only message-waiting type 0 is acted on, as a voicemail count taken from
        // mwInfo.newMessages; any other type is dropped without effect.
        if (type == 0) {
            CallController.getInstance().notifyVoiceMailMessageCountChanged(mwInfo.newMessages);
        }
    }

    @Override
    public void onCallClosed(IVoIPCall call, int reason) {
        // Close reasons 0 and 1 are both treated as an ordinary termination; 2 to 5 each map to
        // their own outcome (rejected, busy, completed elsewhere, ring splash).
        switch (reason) {
            case 0:
            case 1:
                CallController.getInstance().getSipCallManager().onCallTerminated(call.getCallID());
                break;
            case 2:
                CallController.getInstance().getSipCallManager()
                        .onCallRejected(call.getCallID());
                break;
            case 3:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallBusy(call.getCallID());
                break;
            case 4:
                CallController.getInstance().getSipCallManager()
                        .onCallCompletedElsewhere(call.getCallID());
                break;
            case 5:
                // Call ringsplash
                CallController.getInstance().getSipCallManager().onCallRingSplash(call.getCallID());
                break;
            // An unrecognised reason produces no callback at all, so the call manager is not told
            // about that closure.
            default:
                break;
        }
    }

    @Override
    public void onConferenceCallHasBeenCreated(IVoIPConferenceCall call) {
        CallController.getInstance().getSipCallManager().onConferenceCreated(call.getCallID());
    }

    @Override
    public void onConferenceCallHasFailed(IVoIPConferenceCall call) {
        // The failure is reported without the conference call's ID.
        CallController.getInstance().getSipCallManager().onConferenceFailed();
    }

    @Override
    public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call,
                                                        IUri participantToAdd) {
        CallController.getInstance().getSipCallManager().onConferenceParticipantAdded();
    }

    @Override
    public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call,
                                                              IUri participantToAdd) {
        // Only the user name part of the participant URI reaches the call manager.
        CallController.getInstance().getSipCallManager()
                .onConferenceParticipantFailed(participantToAdd.getUserName());
    }

    @Override
    public void onVoipCallHasBeenTransferred(IVoIPCall call) {
        // Success is only logged by the call manager, while failure triggers a notification.
        CallController.getInstance().getSipCallManager().logTransferSuccess();
    }

    @Override
    public void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferFailedNotify();
    }

    @Override
    public void onEarlyMediaReceived(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().handleEarlyMedia(call.getCallID());
    }

    @Override
    public void onCallInfoUpdated(IVoIPCall call, String userName, String displayName, String host) {
        Logger2.debug("VoipHandler", String.format(
                "[voipmanager] Call info updated for call with ID=%d, newName=%s, newDisplayName=%s, domain=%s",
                call.getCallID(), userName, displayName, host));
        if (!TextUtils.isEmpty(userName)) {
            if (!TextUtils.isEmpty(host)) {
                userName = userName + "@" + host;
            }
        } else {
            userName = null;
        }
        CallController.getInstance().getSipCallManager()
                .updateCallerInfo(call.getCallID(), userName, displayName);
    }

    @Override
    public void onVideoCallDebugTextChanged(String text) {
        CallController.getInstance().getSipCallManager().onVideoDebugText(text);
    }

    @Override
    public void onSignalLevelChanged(IVoIPCall call, int sigLevel) {
        Logger2.debug("VoipHandler", "Signal level changed. level=" + sigLevel);
        // The signal level is forwarded as the call quality value with no conversion.
        CallController.getInstance().getSipCallManager().onCallQualityChanged(sigLevel);
    }

    @Override
    public void onIncomingVideoStreamStarted(IVoIPCall call) {
        // Incoming video start and stop go to CallController without any call ID.
        CallController.getInstance().onVideoStarted();
    }

    @Override
    public void onIncomingVideoStreamStopped(IVoIPCall call) {
        CallController.getInstance().onVideoStopped();
    }

    @Override
    public void onStartRingBack(IVoIPClient client) {
        // Ring-back and ring events come from the client, not a call, so they carry no call ID.
        CallController.getInstance().startRingBack();
    }

    @Override
    public void onStopRingBack(IVoIPClient client) {
        CallController.getInstance().stopRingBack();
    }

    @Override
    public void onStartRing(IVoIPClient client) {
        // Starting the ring also starts vibration; stopping goes only through stopRingtone.
        CallController.getInstance().startRingtoneAndVibration();
    }

    @Override
    public void onStopRing(IVoIPClient client) {
        CallController.getInstance().stopRingtone();
    }

    @Override
    public void onInCallRecordingStateChanged(IVoIPCall call) {
        // Recording changes on any call other than the current one are ignored, so a background
        // call cannot change the recording indicator.
        if (!CallController.getInstance().isCurrentCall(call.getCallID())) {
            return;
        }
        int recordingState = call.getCallRecordingState();
        CallRecordingManager callRecordingManager = CallRecordingManager.getInstance();

        // States 0, 1 and 2 are all shown as stopped, 3 as paused and 4 as started; any other
        // value leaves the recording manager untouched.
        switch (recordingState) {
            case 0:
            case 1:
            case 2:
                callRecordingManager.onRecordingStopped();
                break;
            case 3:
                callRecordingManager.onRecordingPaused();
                break;
            case 4:
                callRecordingManager.onRecordingStarted();
                break;
        }
    }

    @Override
    public void onCallRecordingModeChanged(int mode) {
        // The mode is stored as an index exactly as the library reports it.
        CallRecordingManager.getInstance().setRecordingModeIndex(mode);
    }

    @Override
    public void onNetworkAvailabilityChanged(int availabilityType[], String interfaceName[]) {
        // The interface and availability arrays are not inspected; any change just asks the
        // connection manager to re-evaluate connectivity.
        CallController.getInstance().getSipConnectionManager().onConnectivityChanged();
    }

    @Override
    public void onInCallSecurityClassificationChanged(IVoIPCall call) {
        // The level is read from the call at the moment of the event.
        CallController.getInstance().getSipCallManager()
                .setCallSecurityLevel(call.getCallID(), call.getSecurityLevel());
    }

    @Override
    public void onSecurityClassificationUpdated() {
        // Both values are read back through VoipManager from its active client, so this relies on
        // a client having been connected first.
        String[] allowedLevels = CallController.getInstance().getVoipManager()
                .getSecurityClassificationAllowedLevels();
        String levels = CallController.getInstance().getVoipManager()
                .getSecurityClassificationLevel();
        CallController.getInstance().getSecurityClassificationManager()
                .onSecurityClassificationUpdated(allowedLevels, levels);
    }

    @Override
    public void onSecurityClassificationDisabled() {
        CallController.getInstance().getSecurityClassificationManager().onSecurityClassificationDisabled();
    }

    @Override
    public void onSecurityClassificationIndicationFailed() {
        CallController.getInstance().getSecurityClassificationManager()
                .onSecurityClassificationIndicationFailed();
    }
}
