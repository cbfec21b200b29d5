/*
 * Holds two VoIP client instances, a registered one and a registration-less one, and routes
 * user-interface call actions to whichever was last chosen as the active client. Both clients'
 * delegates share one looper thread: the registered delegate dispatches to VoipDelegate and the
 * registration-less one to VoipDelegateHandler. The expected order is construction, then initSip
 * to create both clients (releasing any earlier ones), then connectSip or connectSipRegless to
 * pick the active client and sign in; releaseClients drops all three references. Most per-call
 * operations look up the IVoIPCall by integer ID on the active client and do nothing when the ID
 * is unknown.
 */
package com.belrito.android.common.sip;

import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.helpers.LooperThread;
import com.belrito.android.helpers.PreferenceStorage;
import com.belrito.android.support.Logger2;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

// Manages calls betwen Voip and user interface.

public final class VoipManager {

    /**
     * Registered client: null until initSip succeeds and again after releaseClients.
     */
    private IVoIPClient regClient;
    /**
     * Registration-less client, created alongside regClient with the same config and its own
     * delegate and storage.
     */
    private IVoIPClient reglessClient;
    /**
     * Set by connectSip or connectSipRegless and cleared by initSip and releaseClients; most call
     * operations dereference it directly, so a connect call must come first.
     */
    private IVoIPClient activeClient;
    /**
     * One looper thread serves both delegates, so all VoIP callbacks from both clients are handled
     * one at a time, off the main thread.
     */
    private LooperThread looperThread = new LooperThread("VoIPManagerLooperThread");
    private IVoIPDelegate regDelegate;
    private IVoIPDelegate reglessDelegate;
    /**
     * Static, so every VoipManager instance shares them; the separate preference names keep
     * registered and registration-less state apart.
     */
    private static final IExternalStorage regStorage = new PreferenceStorage("reg");
    private static final IExternalStorage reglessStorage = new PreferenceStorage("regLess");

    /**
     * Reports only that the registered client exists, not that it is signed in; see isSipConnected
     * for the connection state.
     */
    public final boolean isRegistered() {
        return regClient != null;
    }

    public VoipManager() {
        // The thread is started before its looper is handed to either delegate.
        looperThread.start();
        regDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getLooper());

        // The registered client's events go to VoipDelegate, the registration-less client's to
        // VoipDelegateHandler.
        regDelegate.registerHandler(new VoipDelegate());
        reglessDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getLooper());
        reglessDelegate.registerHandler(new VoipDelegateHandler());
    }

    public final boolean isSipConnected() {
        if (regClient != null) {
            int conState = regClient.getConnectionState();
            // Connection state 2 is the only value counted as connected; isRegLessReady applies
            // the same test to the other client.
            boolean sipConnected = conState == 2;
            Logger2.debug("VoIPManager", "[reconnectSip] isSipConnected " + sipConnected + " conState "
                    + conState);
            return sipConnected;
        }
        return false;
    }

    public final boolean isRegLessReady() {
        if (reglessClient != null) {
            int conState = reglessClient.getConnectionState();
            boolean sipConnected = conState == 2;
            Logger2.debug("VoIPManager", "[reconnectSip] isRegLessReady " + sipConnected + " conState "
                    + conState);
            return sipConnected;
        }
        return false;
    }

    /*****************
     * CALL CODES
     *******************/

    public final String getPushNotificationRetrievalCode() {
        if (regClient != null) {
            // Feature access codes are looked up by service name on the registered client; each
            // getter returns null when that client is absent.
            return regClient.getFACNumber("Push Notification Retrieval");
        }
        return null;
    }

    public final String getCallRetrieveCode() {
        if (regClient != null) {
            return regClient.getFACNumber("Call Retrieve");
        }
        return null;
    }

    public final String getCallParkCode() {
        if (regClient != null) {
            return regClient.getFACNumber("Call Park");
        }
        return null;
    }

    public final String getCallParkRetrieveCode() {
        if (regClient != null) {
            return regClient.getFACNumber("Call Park Retrieve");
        }
        return null;
    }

    public final void updateSipConfig(String appId, String appVersion, String configProvisionUrl) {
        // Both clients must exist; any exception, including a missing client, is only logged, and
        // if the second update fails the first client keeps the new config.
        try {
            // create config and apply it to both clients
            XsiSettings xsiSettings = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(appId, appVersion, configProvisionUrl, xsiSettings);
            regClient.updateConfig(config);
            reglessClient.updateConfig(config);
        } catch (Exception e) {
            Logger2.error("VoIPManager", "Can't intit sip with new config", e);
        }
    }

    public final boolean initSip(String appId, String appVersion, String configProvisionUrl) {
        boolean result = false;
        try {
            // create config and voip client
            XsiSettings xsiSettings = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(appId, appVersion, configProvisionUrl, xsiSettings);

            // The push-notification flag comes from the new config and is given to both clients
            // when they are created.
            boolean enabled = config.isVoIPPushNotificationsEnabled();
            // Cleared before the old clients are released, so no call operation can reach a
            // released client; a connect call is needed afterwards.
            activeClient = null;
            if (regClient != null) {
                regClient.release();
            }
            regClient = VoIPFactory.createVoIPClient(config, enabled, regDelegate, regStorage);

            if (reglessClient != null) {
                reglessClient.release();
            }
            reglessClient = VoIPFactory.createVoIPClient(config, enabled, reglessDelegate,
                    reglessStorage);
            reglessClient.setReglessInvites(0);
            // Passes the voice-over-cellular setting, which setWifiOnlyCalls inverts.
            setWifiOnlyCalls(AppSettings.isVoipOverCellularEnabled());

            // Reached only if every step succeeded; on an exception the result stays false even
            // though regClient may already have been replaced.
            result = true;
        } catch (Exception e) {
            Logger2.error("VoIPManager", "Error", e);
        }
        Logger2.debug("VoIPManager", "[reconnectSip] initSip " + result);
        return result;
    }

    public final boolean connectSip() {
        // The active client is switched even when regClient is null, in which case sign-in is
        // skipped and false is returned.
        activeClient = regClient;
        boolean result = false;
        if (activeClient != null) {
            result = regClient.signIn();
        }
        Logger2.debug("VoIPManager", "[reconnectSip] connectSip " + result);
        return result;
    }

    public final void ensureSignedIn() {
        if (regClient != null) {
            int state = regClient.getConnectionState();
            // Connection states 4, 2 and 1 leave the client alone; any other state triggers a new
            // sign-in.
            if (state == 4
                    || state == 2
                    || state == 1) {
                ;
            } else {
                regClient.signIn();
            }
        }
    }

    public final void releaseClients() {
        if (regClient != null) {
            regClient.release();
            regClient = null;
        }
        if (reglessClient != null) {
            reglessClient.release();
            reglessClient = null;
        }
        // Cleared with the clients, so call operations need initSip and a connect call again.
        activeClient = null;
    }

    public final boolean signOutSip() {
        if (regClient != null) {
            return regClient.signOut();
        }
        return false;
    }

    public final boolean handlePushNotification(HashMap<String, String> stringStringHashMap) {
        if (regClient != null) {
            return regClient.handlePushNotification(stringStringHashMap);
        }
        return false;
    }

    final IUri createUri(String uriData) {
        if (regClient != null) {
            return regClient.createUri(uriData);
        }
        return null;
    }

    public final void setLmAuthToken(String token) {
        // No null check: this requires initSip to have created the registered client.
        regClient.setLMAuthToken(token);
    }

    public final void setVideoCallMuted(boolean muted) {
        activeClient.setStartVideoCallMuted(muted);
    }

    public final void setCallVideoMuted(int callID, boolean muted) {
        // The call is looked up again for the mute or unmute, after this null check.
        if (activeClient.getCall(callID) != null) {
            if (muted) {
                activeClient.getCall(callID).muteVideo();
            } else {
                activeClient.getCall(callID).unmuteVideo();
            }
        }
    }

    public final void swapCamera(int callID) {
        IVoIPCall call = activeClient.getCall(callID);
        if (call != null) {
            call.swapCamera();
        }
    }

    public final void transferCallToUri(int callID, String uri) {
        IVoIPCall call = activeClient.getCall(callID);
        if (call != null) {
            // The target URI is always built by the registered client, whichever client is active,
            // and is null when that client is absent.
            call.transferCallToUri(createUri(uri));
        }
    }

    public final void transferCallToCall(int callIDToBeTransformed, int transferredToCallID) {
        IVoIPCall callToBeTransformed = activeClient.getCall(callIDToBeTransformed);
        if (callToBeTransformed != null) {
            // Only the source call is checked; the target lookup result is passed on as returned.
            IVoIPCall transferTo = activeClient.getCall(transferredToCallID);
            callToBeTransformed.transferCallToCall(transferTo);

        }
    }

    public final void holdCall(int callID, IVoIPCall.HoldResumeFinish onComplete) {
        IVoIPCall call = activeClient.getCall(callID);
        if (call != null) {
            call.holdCall(onComplete);
        }
    }

    public final void acceptRegCall(int callID) {
        // Registered-client variants bypass activeClient; the argument 0 or 1 matches startCall's
        // mapping of audio to 0 and video to 1.
        IVoIPCall call = regClient.getCall(callID);
        if (call != null) {
            call.acceptCall(0);
        }
    }

    public final void acceptRegCallWithVideo(int callID) {
        IVoIPCall call = regClient.getCall(callID);
        if (call != null) {
            call.acceptCall(1);
        }
    }

    public final void rejectRegCall(int callID) {
        // Unlike the accept variants, rejection checks that the registered client exists.
        if (regClient != null) {
            IVoIPCall call = regClient.getCall(callID);
            if (call != null) {
                call.rejectCall();
            }
        }
    }

    public final void muteCallAudio(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.muteAudio();
        }
    }

    public final void unmuteCallAudio(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.unmuteAudio();
        }
    }

    public final void setCallViews(int callId, RelativeLayout localViewHolder,
                                   RelativeLayout remoteViewHolder,
                                   View.OnClickListener remoteViewClickListener) {
        final IVoIPCall call = activeClient.getCall(callId);
        if (call == null) {
            return;
        }
        // All view holders, the click listener and the zoom setting from CallController are
        // applied to the call before the active client is asked to refresh its renderers.
        call.setLocalViewHolder(localViewHolder);
        call.setRemoteViewHolder(remoteViewHolder);
        call.setRemoteViewClickListener(remoteViewClickListener);
        call.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled());
        activeClient.refreshRenderers();
    }

    public final void sendDtmf(int callId, char dtmfSymbol) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.sendDtmfSymbol(dtmfSymbol);
        }
    }

    public final boolean rotateCamera(int callId, int deviceRotationDegree) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            return call.rotateCamera(deviceRotationDegree);
        }
        return false;
    }

    public final IVoIPCall startCall(String nameAndHost, boolean videoCall) {
        // videoCall true gives call type 1, false gives 0.
        int callType = videoCall ? 1
                : 0;
        return activeClient.startCallWithUri(nameAndHost, callType);
    }

    public final void acceptCall(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.acceptCall(0);
        }
    }

    public final void acceptCallWithVideo(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.acceptCall(1);
        }
    }

    public final void downgradeCallToAudio(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.downgradeCallToAudio();
        }
    }

    public final void upgradeCallToVideo(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.upgradeCallToVideo();
        }
    }

    public final void resumeCall(int call, IVoIPCall.HoldResumeFinish onComplete) {
        IVoIPCall currentCall = activeClient.getCall(call);
        if (currentCall != null) {
            currentCall.resumeCall(onComplete);
        }
    }

    public final void addCallsToConference(int targetConferenceCall, int[] callIds) {
        // Calls are collected in the order of callIds; an unknown ID leaves a null entry in the
        // array.
        IVoIPCall[] calls = new IVoIPCall[callIds.length];
        for (int i = 0; i < callIds.length; i++) {
            calls[i] = activeClient.getCall(callIds[i]);
        }
        // The target ID must refer to a conference call, because the looked-up call is cast to
        // IVoIPConferenceCall and used without a null check.
        IVoIPConferenceCall call = (IVoIPConferenceCall) activeClient.getCall(targetConferenceCall);
        call.addParticipantToConferenceWithCalls(calls);
    }

    public final void endCall(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            call.endCall();
        }
    }

    public final void addUrisToConference(int conferenceId, IUri[] uris) {
        // The same cast and precondition apply: conferenceId must name an existing conference
        // call.
        IVoIPConferenceCall call = (IVoIPConferenceCall) activeClient.getCall(conferenceId);
        call.addParticipantToConferenceWithUris(uris);
    }

    public final void setSecurityClassificationLevel(String level) {
        activeClient.changeSecurityClassificationLevel(level);
    }

    public final void setNextCallIsEcho() {
        activeClient.setNextCallIsEcho(true);
    }

    public final void setWifiOnlyCalls(boolean enabled) {
        // The flag is inverted: cellular calls enabled (true) turns WiFi-only off on both clients,
        // and both clients must exist.
        regClient.setCallsOnWiFiOnly(!enabled);
        reglessClient
                .setCallsOnWiFiOnly(!enabled);
    }

    public final IVoIPConferenceCall startConferenceWithUris(int callIdWaiting, IUri[] uris,
                                                             boolean video) {
        // Returns the conference object created by the active client; the waiting call is looked
        // up by ID and passed as returned.
        return activeClient
                .startConferenceCallWithUris(activeClient.getCall(callIdWaiting), uris,
                        video);
    }

    public final IVoIPConferenceCall startConferenceWithCalls(int targetCall, int[] callIds,
                                                              boolean video) {
        IVoIPCall[] calls = new IVoIPCall[callIds.length];
        for (int i = 0; i < callIds.length; i++) {
            calls[i] = activeClient.getCall(callIds[i]);
        }
        return activeClient
                .startConferenceCallWithCalls(activeClient.getCall(targetCall), calls,
                        video);
    }

    public final void startCallRecording(int callId) {
        // The recording methods check activeClient, so they do nothing before a connect call
        // instead of failing.
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callId);
            if (call != null) {
                call.startCallRecording();
            }
        }
    }

    public final void stopCallRecording(int callId) {
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callId);
            if (call != null) {
                call.stopCallRecording();
            }
        }
    }

    public final void pauseCallRecording(int callId) {
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callId);
            if (call != null) {
                call.pauseCallRecording();
            }
        }
    }

    public final void resumeCallRecording(int callId) {
        if (activeClient != null) {
            IVoIPCall call = activeClient.getCall(callId);
            if (call != null) {
                call.resumeCallRecording();
            }
        }
    }

    public final void forceUpdateNetworkState() {
        // The network state refresh is applied only to the registered client.
        if (regClient != null) {
            regClient.forceUpdateNetworkState();
        }
    }

    public final String[] getSecurityClassificationAllowedLevels() {
        // Security classification is read from the active client; VoipDelegateHandler calls both
        // getters when classification is updated.
        return activeClient.getSecurityClassificationAllowedLevels();
    }

    public final String getSecurityClassificationLevel() {
        return activeClient.getSecurityClassificationLevel();
    }

    // regLess

    public final void connectSipRegless() {
        // Makes the registration-less client active; its sign-in result is only logged, not
        // returned.
        activeClient = reglessClient;
        if (activeClient != null) {
            boolean result = reglessClient.signIn();
            Logger2.debug("VoIPManager", "[reconnectSip] connectSipRegless " + result);
        }
    }

    public final void disconnectSipRegless() {
        // Signing out leaves activeClient pointing at the registration-less client.
        if (reglessClient != null) {
            boolean result = reglessClient.signOut();
            Logger2.debug("VoIPManager", "[reconnectSip] disconnectSipRegless " + result);
        }
    }
}
