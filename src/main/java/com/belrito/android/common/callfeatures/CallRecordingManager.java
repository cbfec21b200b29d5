/*
 * Holds the recording mode and the recording and paused flags for call recording, and relays
 * start, stop, pause and resume requests to CallController. The static request methods change no
 * state themselves. The flags change only when the matching onRecording callback runs, which then
 * notifies the one registered RecordingListener if one is set.
 */
package com.belrito.android.common.callfeatures;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.support.Logger2;

/**
 * <br/>Summary:</br> Call recording Manager.
 *
 */
public class CallRecordingManager {

    private static CallRecordingManager INSTANCE;

    private static final String TAG = Logger2.getTag(CallRecordingManager.class);

    /**
     * Only ever set to one of the five mode strings below, starting as "never".
     */
    private String recordingMode = "never";

    private RecordingListener listener = null;

    private boolean recording = false;

    private boolean paused = false;

    /**
     * <br/>Summary:</br> Constructor
     */
    private CallRecordingManager() {
        Logger2.debug(TAG, "CallRecordingManager()#");
    }

    /**
     * Creates the instance on first use and returns that same instance afterwards.
     */
    public static CallRecordingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallRecordingManager();
        }

        return INSTANCE;
    }

    /**
     * <br/>Summary:</br> Reset all flags to default state.
     */
    public final void resetState() {

        this.recording = false;
        this.paused = false;
    }

    /**
     * Setter method. Unknown modes leave the current mode unchanged.
     * 
     * @param recordingMode
     */
    public final void setRecordingMode(String recordingMode) {
        // Matching ignores case but stores the lowercase form, and null or empty counts as
        // "never". For example, "ALWAYS" stores "always", while "sometimes" keeps the earlier
        // mode.
        if (TextUtils.isEmpty(recordingMode) || recordingMode.equalsIgnoreCase("never")) {
            this.recordingMode = "never";
        } else if (recordingMode.equalsIgnoreCase("always")) {
            this.recordingMode = "always";
        } else if (recordingMode.equalsIgnoreCase("always-pause-resume")) {
            this.recordingMode = "always-pause-resume";
        } else if (recordingMode.equalsIgnoreCase("on-demand")) {
            this.recordingMode = "on-demand";
        } else if (recordingMode.equalsIgnoreCase("on-demand-user-start")) {
            this.recordingMode = "on-demand-user-start";
        }
    }

    public final String getRecordingMode() {
        return recordingMode;
    }

    /**
     * <br/>Summary:</br> Set a ClassificationListener for lisenting events.
     *
     * @param listener
     */
    public final void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * <br/>Summary:</br> Returns true if call recording still functioning / enabled.
     *
     * @return boolean
     */
    public final boolean isRecordingEnabled() {
        // True only when the account configuration exists, its isHoldEnabled() returns true, and
        // the mode is anything but "never".
        AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
        return accountSettings != null && accountSettings.isHoldEnabled()
                && !"never".equals(recordingMode);
    }

    /**
     * Only asks CallController to start. isRecording() stays false until onRecordingStarted is
     * called back.
     */
    public static void startRecording() {
        Logger2.info(TAG, "[callRecording] startRecording");
        CallController.getInstance().startCallRecording();
    }

    public final void onRecordingStarted() {
        Logger2.info(TAG, "[callRecording] onRecordingStarted");
        recording = true;
        paused = false;
        if (listener != null) {
            listener.onRecordingStarted();
        }
    }

    public static void stopRecording() {
        Logger2.info(TAG, "[callRecording] stopRecording");
        CallController.getInstance().stopCallRecording();
    }

    /**
     * Clears both flags through resetState before notifying, so the listener already sees
     * isRecording() as false.
     */
    public final void onRecordingStopped() {
        Logger2.info(TAG, "[callRecording] onRecordingStopped");
        resetState();
        if (listener != null) {
            listener.onRecordingStopped();
        }
    }

    public static void pauseRecording() {
        Logger2.info(TAG, "[callRecording] pauseRecording");
        CallController.getInstance().pauseCallRecording();
    }

    /**
     * A paused recording still counts as recording: isRecording() stays true while isPaused() is
     * true.
     */
    public final void onRecordingPaused() {
        Logger2.info(TAG, "[callRecording] onRecordingPause");
        recording = true;
        paused = true;
        if (listener != null) {
            listener.onRecordingPaused();
        }
    }

    public static void resumeRecording() {
        Logger2.info(TAG, "[callRecording] resumeRecording");
        CallController.getInstance().resumeCallRecording();
    }

    public final boolean isRecording() {
        return recording;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Indexes 0 to 4 map to the modes in the same order that setRecordingMode checks them. Any
     * other index leaves the mode unchanged.
     */
    public final void setRecordingModeIndex(int idx) {
        switch (idx) {
            case 0:
                recordingMode = "never";
                break;
            case 1:
                recordingMode = "always";
                break;
            case 2:
                recordingMode = "always-pause-resume";
                break;
            case 3:
                recordingMode = "on-demand";
                break;
            case 4:
                recordingMode = "on-demand-user-start";
                break;
        }
    }
}
