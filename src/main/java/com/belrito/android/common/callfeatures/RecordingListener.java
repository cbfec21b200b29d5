package com.belrito.android.common.callfeatures;

/**
 * Told when the recording of the current call changes.
 */
public interface RecordingListener {

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingPaused();
}
