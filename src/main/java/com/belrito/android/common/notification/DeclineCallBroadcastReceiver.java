/*
 * Declines the ringing call when a broadcast arrives with the "decline" action. It ignores a null
 * intent, any other action and a missing call controller.
 */
package com.belrito.android.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Receives the "decline" action of the incoming call notification and declines the ringing call.
 */
public class DeclineCallBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The intent's action must equal this exact string, compared case-sensitively, for the
     * receiver to act.
     */
    public static final String ACTION_DECLINE = "decline";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null && ACTION_DECLINE.equals(intent.getAction()))
        {
            CallController controller = CallController.getInstance();
            // When no controller instance exists the broadcast is dropped without error.
            if (controller != null)
            {
                controller.declineIncomingCall();
            }
        }
    }
}
