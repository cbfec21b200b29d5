package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.calls.controller.CallController;

/**
 * Builds and sends the intents that bring up the call screens: the incoming-call screen
 * (IncomingCallActivity) and the call screen inside the main activity (the activity class given
 * to the call controller), which reads the action and the call id.
 */
public class CallIntentHelper {

    /**
     * Incoming-call screen: ring for the call in EXTRA_CALL_ID. Main activity: show the call in
     * EXTRA_CALL_ID (-1: the current call).
     */
    public static final String ACTION_VOICE_CALL = "action_voice_call";
    /** Main activity: show the XSI call-control screen. */
    public static final String ACTION_XSI_CALL = "action_xsi_call";

    /** On an incoming-call intent from the notification: "audio" or "video", how to answer. */
    public static final String EXTRA_ACCEPT = "EXTRA_ACCEPT";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private final Context context;
    private final Class<?> activityClass;

    public CallIntentHelper(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    /**
     * Shows the screen for a call: the incoming-call screen while it rings here (also as a
     * waiting call), the call screen otherwise.
     */
    public void sendCallIntent(int callId) {
        CallController controller = CallController.getInstance();
        Call call = controller != null ? controller.getCall(callId) : null;
        if (call == null || (call.getState() != Call.STATE_INCOMING && call.getState() != Call.STATE_WAITING)) {
            sendUpdateCallIntent(callId);
            return;
        }
        context.startActivity(createIncomingCallIntent(callId));
    }

    /**
     * Brings the call screen of the main activity to the front for the given call.
     */
    public void sendUpdateCallIntent(int callId) {
        context.startActivity(createVoipCallIntent(callId));
    }

    public void sendXsiCallIntent() {
        context.startActivity(createXsiCallIntent());
    }

    public Intent createVoipCallIntent(int callId) {
        Intent intent = createActivityIntent(ACTION_VOICE_CALL);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    /**
     * The notification's answer action: the incoming-call screen for the ringing call.
     */
    public Intent createAcceptAudioCallIntent() {
        return createAcceptIntent("audio");
    }

    public Intent createAcceptVideoCallIntent() {
        return createAcceptIntent("video");
    }

    public Intent createXsiCallIntent() {
        return createActivityIntent(ACTION_XSI_CALL);
    }

    private Intent createAcceptIntent(String mode) {
        Intent intent = createIncomingCallIntent(ringingCallId());
        intent.putExtra(EXTRA_ACCEPT, mode);
        return intent;
    }

    private Intent createIncomingCallIntent(int callId) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.setAction(ACTION_VOICE_CALL);
        intent.putExtra(EXTRA_CALL_ID, callId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The id of the call ringing here, -1 if none.
     */
    private static int ringingCallId() {
        CallController controller = CallController.getInstance();
        if (controller != null) {
            for (Call call : controller.getAllCalls()) {
                if (call.getState() == Call.STATE_INCOMING || call.getState() == Call.STATE_WAITING) {
                    return call.getId();
                }
            }
        }
        return -1;
    }

    private Intent createActivityIntent(String action) {
        Intent intent = new Intent(context, activityClass);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
