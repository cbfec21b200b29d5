/*
 * Declares the callbacks the controller uses to drive the call screen: the call timer text,
 * speaker, audio source and mute controls, foreground and background call views, one callback per
 * call status, video upgrade dialogs and video layout changes.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeCallback;

/**
 * The call screen: everything the controller asks it to show for the current call.
 */
public interface CallEventsListener {

    void onTimeChanged(String durationString);

    void onSpeakerPhoneSwitched(boolean on);

    void updateAudioSourceUI();

    void updateMuteUIControls(boolean muted);

    void updateCallsUI(Call call, boolean isBackground);

    /**
     * Receives both calls at once, the background call first and the foreground call second.
     */
    void updateBackgroundView(Call background, Call foreground);

    void rebuildBackgroundCalls(Call call);

    void updateCallHoldAndVideoButtons(Call call);

    /**
     * Takes the quality as an int level, plus whether the call is a video call.
     */
    void updateCallQuality(int level, boolean isVideo);

    void updateDebugText(String message);

    void refreshCallFunctions();

    void callEstablished(Call call, boolean hasBackgroundCalls);

    void onCallStatusCallingOrRinging(boolean isOnHold, Call call);

    void onCallStatusEarlyMedia(Call call);

    void onCallStatusIncall(boolean isOnHold, boolean atsticky);

    void onCallStatusHold(boolean isRemote);

    void onCallStatusHandover();

    void onCallStatusResume();

    void onCallStatusEndRequested();

    void onLastCallTerminated(boolean isRejected);

    void dismissCallDialogs();

    /**
     * The call and a VideoUpgradeCallback arrive together; removeVideoAcceptDialog is declared as
     * its counterpart.
     */
    void createVideoAcceptDialog(Call call, VideoUpgradeCallback task);

    void removeVideoAcceptDialog();

    void downgradedToAudio();

    void onVideoRemoved(Call call);

    void removeVideoLayout();

    void updateVideoLayout(Call call);

    void videoStarted();

    void onVideoStarted();

    void onVideoStopped();
}
