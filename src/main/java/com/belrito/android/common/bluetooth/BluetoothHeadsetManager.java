package com.belrito.android.common.bluetooth;

/**
 * Passes the headset events on to a callback, but reports a headset disconnect only after a
 * short delay (DisconnectDelayThread): a headset that connects again within it is never
 * reported as gone.
 */
public class BluetoothHeadsetManager implements BluetoothCallback {

    /**
     * One pending disconnect report.
     */
    static final class DisconnectTimer {

        final BluetoothHeadsetManager owner;
        volatile boolean cancelled;

        DisconnectTimer(BluetoothHeadsetManager owner) {
            this.owner = owner;
        }
    }

    private final BluetoothCallback callback;
    private DisconnectTimer disconnectTimer;

    public BluetoothHeadsetManager(BluetoothCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        callback.onBluetoothCallButtonPressed();
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        callback.onBluetoothCallButtonLongPressed();
    }

    @Override
    public synchronized void onBluetoothHeadsetConnected() {
        if (disconnectTimer != null) {
            // Back within the delay: the headset never went away.
            disconnectTimer.cancelled = true;
            disconnectTimer = null;
            return;
        }
        callback.onBluetoothHeadsetConnected();
    }

    /**
     * Called by the receiver when the headset goes, and by DisconnectDelayThread when the delay
     * has passed without a reconnect.
     */
    @Override
    public synchronized void onBluetoothHeadsetDisconnected() {
        if (disconnectTimer == null) {
            disconnectTimer = new DisconnectTimer(this);
            new DisconnectDelayThread(disconnectTimer).start();
            return;
        }
        callback.onBluetoothHeadsetDisconnected();
    }

    @Override
    public void onAudioStateChanged(int newState) {
        callback.onAudioStateChanged(newState);
    }

    /**
     * Ends the pending disconnect once it was reported.
     */
    synchronized void clearDisconnectState() {
        disconnectTimer = null;
    }
}
