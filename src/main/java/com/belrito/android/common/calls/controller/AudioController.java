/*
 * Moves call audio between speaker, earpiece and a Bluetooth SCO link, and tells the
 * SpeakerphoneListener whenever the speaker is switched. prepareForCall registers the headset
 * receivers and records whether a headset is connected. release undoes that and puts the audio
 * back in normal mode. Headset events come back into this object, because it is the callback of
 * its BluetoothHeadsetManager. They update the shared flags headsetConnected,
 * waitingForAudioRouteChange and bluetoothRinging, and are then passed on to the listener of the
 * current call.
 */
package com.belrito.android.common.calls.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothCallback;
import com.belrito.android.common.bluetooth.BluetoothHeadsetManager;
import com.belrito.android.common.bluetooth.BluetoothHeadsetReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.support.Logger2;

/**
 * Routes the call audio through the AudioManager: speaker, earpiece or a Bluetooth headset (SCO
 * link). While a call exists it follows wired and Bluetooth headsets and hands the headset's
 * events to the call's Bluetooth listener.
 */
public class AudioController implements IAudioController, BluetoothCallback {

    private static final String TAG = "AudioController";

    private final Context context;
    private final SipCallManager sipCallManager;
    private final AudioManager audioManager;
    private final SpeakerphoneListener speakerphoneListener;

    /**
     * Set by prepareForCall and cleared by release. Each callback copies it into a local before
     * the null check, so a release that runs between the check and the call cannot cause a null
     * dereference.
     */
    private BluetoothCallback bluetoothListener;
    private BluetoothHeadsetReceiver bluetoothReceiver;
    private BroadcastReceiver headsetPlugReceiver;
    /**
     * Cached Bluetooth headset state, read from the profile in prepareForCall and initBluetooth
     * and then kept up to date by connect and disconnect events.
     */
    private boolean headsetConnected;
    /**
     * True from the moment SCO is requested until the audio state leaves CONNECTING, the headset
     * disconnects or release runs.
     */
    private boolean waitingForAudioRouteChange;
    /**
     * Whether the ringtone started while SCO was on, which decides if stopping the ringtone also
     * stops SCO.
     */
    private boolean bluetoothRinging;

    public AudioController(Context context, SipCallManager sipCallManager, AudioManager audioManager,
            SpeakerphoneListener speakerphoneListener) {
        this.context = context;
        this.sipCallManager = sipCallManager;
        this.audioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
    }

    /**
     * Starts following the headsets for a new call; the listener gets the Bluetooth events.
     */
    public synchronized void prepareForCall(BluetoothCallback listener) {
        bluetoothListener = listener;
        // The receivers are created at most once between releases, so calling this again for a
        // further call swaps only the listener and never registers twice.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothHeadsetReceiver(new BluetoothHeadsetManager(this));
            context.registerReceiver(bluetoothReceiver, BluetoothHeadsetReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }
        if (headsetPlugReceiver == null) {
            headsetPlugReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // ACTION_HEADSET_PLUG is sticky, so registering delivers the last plug state
                    // at once. Skipping that delivery keeps an old state from switching the route
                    // when the call starts.
                    if (isInitialStickyBroadcast()) {
                        return;
                    }
                    // A "state" of 1 means plugged in; any other value, or a missing extra
                    // (default 0), counts as unplugged.
                    speakerphoneListener.onHeadSetStateChange(intent.getIntExtra("state", 0) == 1);
                }
            };
            context.registerReceiver(headsetPlugReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG),
                    Context.RECEIVER_EXPORTED);
        }
        headsetConnected = isHeadsetProfileConnected();
    }

    /**
     * Ends the routing of the last call: headset following stops, the audio goes back to normal.
     */
    public synchronized void release() {
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
        if (headsetPlugReceiver != null) {
            context.unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
        bluetoothListener = null;
        stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        // Reset last so the next call starts without a stale route wait or ringing state.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        waitingForAudioRouteChange = false;
        bluetoothRinging = false;
    }

    // -- routes --------------------------------------------------------------------------------

    @Override
    public boolean isBluetoothDeviceAvailable() {
        // Either the cached flag or a live profile query is enough, so a headset that connected
        // before any event arrived still counts.
        return headsetConnected || isHeadsetProfileConnected();
    }

    @Override
    public boolean isWaitingForAudioRouteChange() {
        return waitingForAudioRouteChange;
    }

    @Override
    public boolean isAudioThroughBluetooth() {
        return audioManager.isBluetoothScoOn();
    }

    @Override
    public boolean getSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public void audioThroughSpeaker() {
        stopBluetoothSco();
        audioManager.setSpeakerphoneOn(true);
        speakerphoneListener.onSpeakerPhoneSwitched(true);
    }

    @Override
    public void audioThroughHandset() {
        stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        speakerphoneListener.onSpeakerPhoneSwitched(false);
    }

    @Override
    public void audioThroughBluetooth() {
        // Without a headset this returns without changing the route or notifying the listener.
        if (!isBluetoothDeviceAvailable()) {
            return;
        }
        audioManager.setSpeakerphoneOn(false);
        startBluetoothSco();
        speakerphoneListener.onSpeakerPhoneSwitched(false);
    }

    /**
     * Speaker on, or off to the Bluetooth headset when one is connected, else to the earpiece.
     */
    @Override
    public void switchSpeakerphone(boolean forceOn) {
        if (forceOn) {
            audioThroughSpeaker();
        } else if (isBluetoothDeviceAvailable() && !audioManager.isWiredHeadsetOn()) {
            audioThroughBluetooth();
        } else {
            audioThroughHandset();
        }
    }

    /**
     * A device without telephony has no earpiece, so its calls use the speaker.
     */
    public boolean isHandsetDisabledModel() {
        // Devices without telephony report no earpiece here.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Video calls use the speaker unless a headset is in use.
     */
    public void tuneAudioForVideoCall() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The speaker is chosen only when neither a wired headset nor SCO carries the audio.
        if (!audioManager.isWiredHeadsetOn() && !isAudioThroughBluetooth()) {
            audioThroughSpeaker();
        }
    }

    /**
     * After a mobile call the SIP calls get their communication mode and route back.
     */
    public void onMobileCallEnded() {
        // With no SIP call left, the mode and route stay as the mobile call left them.
        if (!sipCallManager.hasCalls()) {
            return;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (isBluetoothDeviceAvailable() && !audioManager.isWiredHeadsetOn()) {
            audioThroughBluetooth();
        } else {
            // This branch is reached only without a usable Bluetooth headset. Example: the speaker
            // is off, the current call is video and no wired headset is in, so the speaker goes
            // on. The same video call with a wired headset goes to the handset route.
            switchSpeakerphone(audioManager.isSpeakerphoneOn()
                    || (sipCallManager.isCurrentVideo() && !audioManager.isWiredHeadsetOn()));
        }
    }

    // -- Bluetooth ringing ---------------------------------------------------------------------

    /**
     * Before a call rings: with a headset connected the ringing goes to it.
     */
    public void initBluetooth() {
        headsetConnected = isHeadsetProfileConnected();
        // SCO is opened before ringing so the ringtone plays in the headset. It is skipped if SCO
        // is already on.
        if (headsetConnected && !isAudioThroughBluetooth()) {
            startBluetoothSco();
        }
    }

    public void notifyBluetoothRingtoneStarted() {
        // Records whether the ringtone actually went out over SCO.
        bluetoothRinging = isAudioThroughBluetooth();
    }

    public void notifyBluetoothRingtoneStopped() {
        // SCO is closed only if it was open while ringing and no SIP call remains, for example
        // after the caller hung up. While a call exists, the link stays for the conversation.
        if (bluetoothRinging && !sipCallManager.hasCalls()) {
            stopBluetoothSco();
        }
        bluetoothRinging = false;
    }

    private void startBluetoothSco() {
        // Set before the request; onAudioStateChanged clears it once the link is reported as
        // anything but connecting.
        waitingForAudioRouteChange = true;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    private void stopBluetoothSco() {
        // Stops SCO only while the SCO route is on, so routing to speaker or handset without a
        // headset makes no SCO calls.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    private boolean isHeadsetProfileConnected() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter (no Bluetooth hardware) or a disabled adapter counts as no headset.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // Without Bluetooth permission no headset is reported, so routing falls back to
            // speaker or earpiece.
            Logger2.error(TAG, "No Bluetooth permission: " + e.getMessage());
            return false;
        }
    }

    // -- BluetoothCallback: bookkeeping, then the call's listener ------------------------------

    @Override
    public void onBluetoothCallButtonPressed() {
        BluetoothCallback listener = bluetoothListener;
        if (listener != null) {
            listener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        BluetoothCallback listener = bluetoothListener;
        if (listener != null) {
            listener.onBluetoothCallButtonLongPressed();
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        headsetConnected = true;
        // A headset that connects during a call takes over the audio, unless a wired headset is
        // plugged in.
        if (sipCallManager.hasCalls() && !audioManager.isWiredHeadsetOn()) {
            audioThroughBluetooth();
        }
        BluetoothCallback listener = bluetoothListener;
        if (listener != null) {
            listener.onBluetoothHeadsetConnected();
        }
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        headsetConnected = false;
        // The pending route change is dropped because SCO can no longer connect.
        waitingForAudioRouteChange = false;
        stopBluetoothSco();
        BluetoothCallback listener = bluetoothListener;
        if (listener != null) {
            listener.onBluetoothHeadsetDisconnected();
        }
    }

    @Override
    public void onAudioStateChanged(int newState) {
        // Connected, disconnected or error states all end the wait; only CONNECTING keeps it.
        if (newState != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            waitingForAudioRouteChange = false;
        }
        BluetoothCallback listener = bluetoothListener;
        if (listener != null) {
            listener.onAudioStateChanged(newState);
        }
    }
}
