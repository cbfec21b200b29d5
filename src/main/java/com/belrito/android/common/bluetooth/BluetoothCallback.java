package com.belrito.android.common.bluetooth;

/**
 * Receives the Bluetooth headset events of BluetoothHeadsetReceiver.
 */
public interface BluetoothCallback {

    /** Short press of the headset's call button. */
    void onBluetoothCallButtonPressed();

    /** Long press of the headset's call button. */
    void onBluetoothCallButtonLongPressed();

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    /**
     * @param newState one of the AudioManager.SCO_AUDIO_STATE_ values
     */
    void onAudioStateChanged(int newState);
}
