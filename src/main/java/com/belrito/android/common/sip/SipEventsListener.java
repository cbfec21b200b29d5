/*
 * Callback contract for call-state events reported up from the SIP layer: new, ringing,
 * established, updated and terminated calls, hold and resume by either side, transfer, swap,
 * conference and waiting-call outcomes, video upgrade and downgrade, call quality, and handover
 * start and end. Failure callbacks carry no call, while success callbacks for swap, merge and
 * waiting-call acceptance carry the calls involved.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

public interface SipEventsListener {
    void onCallInfoGathered(Call call);

    void onNewIncomingCall(Call call);

    void onNewOutgoingCall(Call call);

    void onTransferFailed();

    void onSwapFailed();

    void onCreateConferenceFailed();

    void onAddConferenceParticipantFailed();

    void onCallRinging();

    void onEarlyMediaReceived(Call call);

    void onCallEstablished(Call call);

    void onVideoInviteAnswered(Call call, boolean accepted);

    void onVideoCallChangeDebugText(String text);

    void onCallQualityChanged(int callQuality);

    void onCallUpdated(Call updatedCall);

    void onCallAdded(Call leftCall, Call mergedCall);

    void onCallTerminated(boolean callAdded, Call leftCall);

    void onDowngradedToAudio();

    void onClearVideoInvite();

    void onSwapSuccess(Call leftCall, Call rightCall);

    void onExecuteCurrentCallHold();

    void onExecuteCurrentCallResume();

    void onMobileCallEnded();

    void onCreateConferenceSuccess();

    void onAcceptWaitingCallSuccess(Call call, Call call2);

    void onAcceptWaitingCallFailed();

    void onRemoteHold();

    void onRemoteResume();

    /**
     * The implementer answers the upgrade request later through the supplied callback rather than
     * through a return value.
     */
    void askForVideoUpgrade(Call call, VideoUpgradeCallback callback);

    void onAddConferenceParticipantSuccess();

    void onHandoverCompleted();

    void onStartHandover();
}
