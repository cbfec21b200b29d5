/*
 * Tracks the device's cellular call state and service state, and forwards each call-state change
 * to registered TelephonyStateListener objects. Updates arrive from the TelephonyManager listener
 * registered in the constructor, and also through onReceive, which reads the current state when a
 * broadcast is delivered. Both paths go through the same handler, which drops repeats of the last
 * seen state.
 */
package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.support.Logger2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneCallStateHandler extends BroadcastReceiver{
    private boolean isPhoneCallInProgress;
    private boolean isPhoneCallRinging;
    private boolean canCallEmergencyNumbers;
    /**
     * Copy-on-write, so listeners can be added or removed while a state change is being
     * dispatched.
     */
    private List<TelephonyStateListener> listeners = new CopyOnWriteArrayList<>();
    private static final String TAG = "TelephoneCallStateHandler";
    /**
     * Volatile because the telephony callback and the broadcast receiver can both update it; it
     * starts as idle, so an initial idle report is ignored.
     */
    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;
    private DefaultPhoneStateListener phoenStateListener;

    public PhoneCallStateHandler(Context context) {
        phoenStateListener = new DefaultPhoneStateListener();
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoenStateListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void addListener(TelephonyStateListener eventsListener) {
        if (listeners.contains(eventsListener) == false) {
            listeners.add(eventsListener);
        }
    }

    public void removeListener(TelephonyStateListener eventsListener) {
        listeners.remove(eventsListener);
    }

    public boolean isPhoneCallInProgress() {
        return isPhoneCallInProgress;
    }

    public boolean canCallEmergencyNumbers() {
        return canCallEmergencyNumbers;
    }

    public boolean isPhoneCallRinging() {
        return isPhoneCallRinging;
    }

    private class DefaultPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A state equal to the last one is dropped, so the telephony callback and the
            // broadcast can both report the same change without listeners being notified twice.
            if (state == callState) {
                return;
            }
            callState = state;
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger2.log(TAG, "CALL_STATE_IDLE");
                isPhoneCallInProgress = false;
                isPhoneCallRinging = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger2.log(TAG, "CALL_STATE_RINGING");
                // Ringing leaves isPhoneCallInProgress untouched, so a call waiting during an
                // active call keeps it true.
                isPhoneCallRinging = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger2.log(TAG, "CALL_STATE_OFFHOOK");
                isPhoneCallInProgress = true;
                isPhoneCallRinging = false;
                break;
            }
            for (TelephonyStateListener listener : listeners) {
                listener.onCallStateChanged(state, incomingNumber);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            int serviceState = state.getState();
            // Emergency-only service still counts, because emergency numbers can be dialled
            // without full service.
            canCallEmergencyNumbers = (serviceState == ServiceState.STATE_IN_SERVICE || ServiceState.STATE_EMERGENCY_ONLY == serviceState);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log(TAG, "CALL_STATE Broadcast receive");
        TelephonyManager phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The broadcast carries no number here, so listeners receive an empty incoming number on
        // this path.
        phoenStateListener.onCallStateChanged(phoneManager.getCallState(), "");
    }
}
