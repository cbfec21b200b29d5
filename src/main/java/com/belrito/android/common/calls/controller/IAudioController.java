package com.belrito.android.common.calls.controller;

/**
 * The audio route of the calls: speaker, earpiece (handset) or Bluetooth headset.
 */
public interface IAudioController {

    /**
     * Told when the route changes.
     */
    interface SpeakerphoneListener {

        /**
         * @param forceOn true when the speaker was turned on
         */
        void onSpeakerPhoneSwitched(boolean forceOn);

        /**
         * @param forceOn true when a wired headset was plugged in, false when it was pulled out
         */
        void onHeadSetStateChange(boolean forceOn);
    }

    boolean isBluetoothDeviceAvailable();

    boolean isWaitingForAudioRouteChange();

    boolean isAudioThroughBluetooth();

    boolean getSpeakerOn();

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();

    void switchSpeakerphone(boolean forceOn);
}
