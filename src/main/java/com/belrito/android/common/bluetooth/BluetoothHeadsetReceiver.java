/*
 * Turns Bluetooth headset broadcasts into calls on a BluetoothCallback. createFilter builds the
 * IntentFilter to register this receiver with. onReceive hands each intent to a new thread, which
 * maps it to a numeric event code and passes it to handleEvent; SCO audio state is the exception
 * and goes straight to the callback. handleEvent is synchronized and owns the shared state: the
 * time of the last call-button down and the pending PressTimer. Callbacks therefore run on
 * background threads, never on the thread that called onReceive.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

import com.belrito.android.support.Logger2;

/**
 * Receiver for bluetooth headset intents, delegating to a
 * {@link BluetoothCallback} for any handled events.
 */
public class BluetoothHeadsetReceiver extends BroadcastReceiver {

    private static final String TAG = Logger2.tagFor(BluetoothHeadsetReceiver.class);

    /**
     * Vendor headset events carry their details as an Object array extra rather than as a
     * KeyEvent.
     */
    private static final String ACTION_VENDOR_SPECIFIC_HEADSET_EVENT = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";

    /**
     * Wall-clock millis of the most recent call-button down (code 6). It stays 0 until one
     * arrives, so an up with no earlier down gives a huge elapsed time and fires nothing.
     */
    private long lastCallDownTime;

    /* The timer for call button press events. */
    private PressTimer callTimer;

    /**
     * Invoked from the worker threads started in onReceive and from PressTimer, so implementations
     * must not assume the main thread.
     */
    private BluetoothCallback callback;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if every category it carries is in this set, so vendor events
        // tagged with another company id are not delivered.
        filter.addCategory("android.bluetooth.headset.intent.category.companyid." + "85");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid." + "63");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid." + "138");
        filter.addAction(ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // ACTION_CALL_BUTTON matches none of the branches in onReceive, so it reaches handleEvent
        // as -1 and is only logged.
        filter.addAction(Intent.ACTION_CALL_BUTTON);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        return filter;
    }

    public BluetoothHeadsetReceiver(BluetoothCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || Intent.EXTRA_KEY_EVENT.equals(intent.getAction()))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
            // Stops an ordered media-button broadcast from reaching lower-priority receivers. This
            // is done before onReceive returns, since the broadcast result is only pending until
            // then.
            abortBroadcast();
        }
        // Each broadcast is handled on a new thread, so onReceive returns at once. handleEvent is
        // synchronized, so those threads handle their events one at a time.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String intentAction = intent.getAction();
                Logger2.e(TAG, "[bluetoothDevice] intentAction " + intentAction);
                int headsetEvent = -1;

                // Lookup vendor-specific actions first.
                if (ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
                    // Handle differently, since headset events are returned via an array.
                    PlantronicsEvent event = null;
                    try {
                        // The array holds the event name first, then, for BUTTON events, the
                        // button id and press type. A missing extra or an array of another shape
                        // throws, leaving event null; the intent then matches no later branch and
                        // ends as -1.
                        Object[] o = (Object[]) intent.getExtras()
                                .get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                        event = new PlantronicsEvent(o);
                    } catch (Exception e) {
                        // Ignored; treated as an unhandled event below.
                    }
                    if (event != null) {
                        // PlantronicsEvent yields 1 or 2 for connect or disconnect, 3 or 4 for
                        // volume, 7 or 8 for call press or long press, and -1 otherwise.
                        handleEvent(event.getEventCode());
                        return;
                    }
                }


                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
                    KeyEvent e = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Logger2.e(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + e);
                    if (e != null) {
                        int action = e.getAction();
                        int keyCode = e.getKeyCode();
                        // Call, headset hook and media play keys all count as the call button.
                        // Down is recorded as 6 and up as 5, so handleEvent can time the press.
                        if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            if (action == KeyEvent.ACTION_DOWN) {
                                // Call button down.
                                handleEvent(6);
                            } else if (action == KeyEvent.ACTION_UP) {
                                // Call button up.
                                handleEvent(5);

                            }
                        }
                    }
                    return;
                } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction)) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    // -1 marks a missing extra; any other value is passed on unchanged.
                    if (state != -1) {
                        callback.onAudioStateChanged(state);
                    }
                    return;
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
                    headsetEvent = 1;
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
                    headsetEvent = 2;
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                    // Only connected and disconnected map to codes. Other states, such as
                    // connecting, leave -1, which handleEvent just logs.
                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            headsetEvent = 1;
                            break;

                        case BluetoothHeadset.STATE_DISCONNECTED:
                            headsetEvent = 2;
                            break;
                    }
                }

                handleEvent(headsetEvent);
            }
        };
        thread.start();
    }

    /**
     * Handle bluetooth headset event.
     *
     * @param event the event code, as named in the log messages below
     */
    private synchronized void handleEvent(int event) {
        switch (event) {
            case 1:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
                callback.onBluetoothHeadsetConnected();
                break;
            case 2:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
                callback.onBluetoothHeadsetDisconnected();
                break;
            case 3:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
                break;
            case 4:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
                break;
            case 6:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
                lastCallDownTime = System.currentTimeMillis();
                break;
            case 5: {
                Logger2.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
                // Example: a down at 10000 and an up at 11500 gives 1500, a press. An up at 13000
                // gives 3000, a long press. 4000 or more fires nothing.
                long elapsed = System.currentTimeMillis() - lastCallDownTime;
                if (elapsed > 0 && elapsed < 2000L) {
                    callback.onBluetoothCallButtonPressed();
                } else if (elapsed < 4000L) {
                    callback.onBluetoothCallButtonLongPressed();
                }
                break;
            }
            case 7:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
                cancelCallTimer();
                // A new press replaces any pending timer, so two presses within 1200 ms report
                // only the second.
                callTimer = new PressTimer();
                callTimer.start();
                break;
            case 8:
                Logger2.e(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
                // A long press arriving within 1200 ms of a press cancels that press's delayed
                // callback, so only the long press is reported.
                cancelCallTimer();
                callback.onBluetoothCallButtonLongPressed();
                break;
            default:
                Logger2.e(TAG, "[bluetoothDevice] Headset event not handled:" + event);
                break;
        }
    }

    /**
     * Cancel the call timer.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            // Only sets the flag; the timer thread still sleeps out its delay and then skips the
            // callback. callTimer keeps the old reference, so cancelling it again does nothing
            // more.
            callTimer.cancel();
        }
    }

    /**
     * Delays a call button press, so that a following long press can cancel it.
     */
    private final class PressTimer extends Thread {

        /* Whether the timer was manually cancelled. */
        private volatile boolean cancelled;

        /**
         * Cancel the timer.
         */
        public void cancel() {
            // Volatile because the flag is set on a worker thread and read on the timer thread.
            cancelled = true;
        }

        /**
         * The timer to wait before doing any work.
         */
        public void run() {
            try {
                // 1200 ms is the window in which a long press (code 8) can cancel this press.
                sleep(1000 + 200);
            } catch (InterruptedException e) {
                // Expected.
            }
            if (!cancelled) {
                callback.onBluetoothCallButtonPressed();
            }
        }
    }
}
