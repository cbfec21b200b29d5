package com.belrito.android.common.calls;

import java.util.Locale;
import java.util.TimerTask;

/**
 * A call clock: scheduled once a second, it counts the call's seconds and hands the formatted
 * time to its listener.
 */
public class CallTimerTask extends TimerTask {

    private final CallTimerListener listener;
    private int currentCount;

    public CallTimerTask(CallTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the clock to the given call age in seconds.
     */
    public synchronized void resetCurrentCount(int seconds) {
        currentCount = seconds;
    }

    @Override
    public void run() {
        int seconds;
        synchronized (this) {
            seconds = currentCount++;
        }
        if (listener != null) {
            listener.onTimeChanged(format(seconds));
        }
    }

    static String format(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
