/*
 * Starts and stops the device's repeating ring vibration. initVibration starts it unless it is
 * already running, the device has no vibrator or the ringer is silent, and cancelVibrate stops it.
 * The vibrating flag, guarded by the object lock, keeps repeated calls from restarting the
 * vibration.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * Vibrates in a ringing pattern while a call rings, unless the ringer is silent.
 */
public class Vibration {

    /** Wait, vibrate, pause; repeated from index 1. */
    private static final long[] PATTERN = {0, 1000, 1000};

    private final Vibrator vibrator;
    private final AudioManager audioManager;
    private boolean vibrating;

    public Vibration(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void initVibration() {
        if (vibrating || vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        // After the initial 0 ms wait, the vibration loops in a 2000 ms cycle: 1000 ms on, then
        // 1000 ms off, until cancelVibrate runs.
        vibrator.vibrate(PATTERN, 1);
        vibrating = true;
    }

    public synchronized void cancelVibrate() {
        if (vibrating && vibrator != null) {
            vibrator.cancel();
        }
        // Cleared even when nothing was vibrating, so the next initVibration can start again.
        vibrating = false;
    }
}
