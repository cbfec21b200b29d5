/*
 * Declares what the application and the call screens can ask of the call controller, which
 * CallingModule.init hands out. It groups set-up and teardown, push tokens and logging, state
 * queries for SIP, licences and calls, and the listener registrations that feed CallEventsListener
 * and CommunicationEventsListener. It also covers the number-chooser results, audio routing and
 * ending calls. The chooser state comes back as ICallRequestMode and the audio route as
 * IAudioController, both declared alongside.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.callfeatures.CallInfoProvider;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.helpers.ColorProvider;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The call controller as the application and the screens use it: set-up, SIP and XSI calls,
 * audio routes, the number chooser and the listeners of the call screens.
 */
public interface ICallController {

    /**
     * updateConfiguration takes the same configuration string and the four licence flags in the
     * same order, without the other set-up arguments.
     */
    void configure(String configuration, boolean videoLicensed, boolean uvsVideoLicensed, boolean audioLicensed,
            boolean uvsAudioLicensed, boolean useExternalDialpadImplementation, boolean ignoreRemoteOffice,
            boolean isFullScreenMode, CallInfoProvider callInfoLoader, XsiClient xsiRequestManager, Class<?> activityClass);

    void deinit();

    void refreshPushToken();

    void unregisterPushToken();

    void setLoggingInfo(boolean enabled, boolean writeToFile, String appVerionName);

    boolean onNewPushNotification(HashMap<String, String> data);

    int getNewMissedCallsCount();

    int getVMCount();

    CallNotificationManager getAppNotificationManager();

    SipConnectionManager getSipConnectionManager();

    /**
     * Unlike getCachedCallSettingsData, this one declares XsiException, so every caller must
     * handle a failed settings fetch.
     */
    CallSettings2 getCallSettingsData() throws XsiException;

    CallSettings2 getCachedCallSettingsData();

    boolean isNativeCallInProgress();

    void addNativeCallListener(TelephonyStateListener listenerForPhoneCallStates);

    void setRejectOnNativeCallAnswered();

    void recreateXsiManagers(XsiClient xsiRequestManager);

    boolean isTablet();

    boolean isSipActive();

    boolean isSipConnected();

    boolean isVideoEnabled();

    boolean isUvsVideoEnabled();

    boolean isAudioEnabled();

    boolean isUvsAudioEnabled();

    void addScreenstateListener(ScreenStateListener listener);

    void removeScreenstateListener(ScreenStateListener listener);

    boolean isScreenOff();

    /**
     * Paired with removeCallEventsListener; the communication listener below has the same set and
     * remove pair.
     */
    void setCallEventsListener(CallEventsListener cel);

    void removeCallEventsListener(CallEventsListener listener);

    void setCommunicationEventsListener(CommunicationEventsListener cel);

    void removeCommunicationEventsListener(CommunicationEventsListener cel);

    void updateConfiguration(String configuration, boolean videoLicensed, boolean uvsVideoLicensed, boolean audioLicensed,
            boolean uvsAudioLicensed);

    void notifyApplicationOnBackground();

    boolean isCurrentCall(int callId);

    boolean isCurrentlyCalling();

    boolean isTestCall(String number);

    boolean hasBackgroundCalls();

    boolean hasBackgroundXsiCalls();

    Call getCurrentCall();

    Call getCall(int callId);

    /**
     * Takes one tone character per call.
     */
    void sendDTMF(char character);

    boolean hasNetworkConnectivity();

    void muteVideo(boolean muted);

    void swapCamera();

    /**
     * Six number-chosen entry points follow, one for each kind of request; each takes the
     * Activity, and only this one also takes a name.
     */
    void onNumberChosen(Activity activity, String number, String name);

    void onNumberChosenConference(Activity activity, String number);

    void onNumberChosenTransferDirect(Activity activity, String number);

    void onNumberChosenTransferTalkFirst(Activity activity, String number);

    void onNumberChosenNewVoiceCall(Activity activity, String number);

    void onNumberChosenNewVideoCall(Activity activity, String number);

    boolean isCallParkEnabled();

    boolean isCallPullEnabled();

    /**
     * The seven methods after this one repeat IAudioController's signatures, all except
     * switchSpeakerphone.
     */
    IAudioController getAudioController();

    boolean isBluetoothDeviceAvailable();

    boolean isWaitingForAudioRouteChange();

    boolean isAudioThroughBluetooth();

    boolean getSpeakerOn();

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();

    ArrayList<Call> getAllCalls();

    void endCall();

    /**
     * This overload names the call by id, the same int key that isCurrentCall and getCall use.
     */
    void endCall(int callId);

    void executeMute();

    boolean hasUCConfiguration();

    void setMediaListener(VideoViewsAspectRatioListener mediaListener);

    /**
     * Typed as the read-only ICallRequestMode; ChooserMode is the implementation here that also
     * carries the setters.
     */
    ICallRequestMode getChooserMode();

    void setColorProvider(ColorProvider colorProvider);

}
