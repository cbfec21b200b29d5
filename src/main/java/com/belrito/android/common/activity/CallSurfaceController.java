package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

/**
 * Keeps the main screen's call surface in step with the call controller: shows the call screen for
 * call intents ("action_voice_call" with EXTRA_CALL_ID) and call updates, keeps the screen on while
 * a call is shown, and builds the incoming / waiting call dialog used by IncomingCallActivity and
 * InCallFragment.
 */
public class CallSurfaceController implements ActiveCallsUpdateListener, TriggerXsiCallControlUiListener
{
    public static final String ACTION_VOICE_CALL = "action_voice_call";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private final MainActivity activity;
    private boolean resumed;
    private boolean inCallFlags;

    public CallSurfaceController(MainActivity activity)
    {
        this.activity = activity;
    }

    // ---- incoming call dialog ----

    public static View createIncomingCallView(Activity activity)
    {
        return LayoutInflater.from(activity).inflate(R.layout.incoming_call_layout, null);
    }

    public static CustomDialog createIncomingCallDialog(Activity activity, View incomingCallView)
    {
        if (activity == null || activity.isFinishing())
        {
            return null;
        }
        return new CustomDialog.DialogBuilder(activity)
                .setCustomView(incomingCallView)
                .setIncomingCallStyle()
                .setCancelable(false)
                .create();
    }

    /**
     * Fills the incoming call view: caller name and number, answer (audio), answer with video (only
     * when videoEnabled and a listener is given) and decline.
     */
    public static void bindIncomingCallView(boolean videoEnabled, String name, String number, View view,
            View.OnClickListener acceptAudio, View.OnClickListener acceptVideo, View.OnClickListener decline)
    {
        ((TextView) view.findViewById(R.id.incoming_call_name)).setText(name);
        TextView numberView = (TextView) view.findViewById(R.id.incoming_call_number);
        numberView.setText(number);
        numberView.setVisibility(number == null || number.equals(name) ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.audio_call_answer_layout).setOnClickListener(acceptAudio);
        view.findViewById(R.id.call_reject_layout).setOnClickListener(decline);

        View videoAnswer = view.findViewById(R.id.incomingcall_call_layout);
        if (videoEnabled && acceptVideo != null)
        {
            videoAnswer.setVisibility(View.VISIBLE);
            videoAnswer.setOnClickListener(acceptVideo);
        }
        else
        {
            videoAnswer.setVisibility(View.GONE);
            videoAnswer.setOnClickListener(null);
        }
    }

    // ---- main screen ----

    /**
     * A call intent shows the call it names (or the current call); a CALL_PRIVILEGED intent places
     * a call to the number it carries.
     */
    public void handleIntent(Intent intent)
    {
        // A number dialled in the phone's own dialer, forwarded by BelritoNativeActivity through
        // the launcher, is called with the user's dialing service.
        if (intent != null && "android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
        {
            String number = intent.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI");
            if (number != null)
            {
                new com.belrito.android.common.calls.CallHelper(activity).makeVoiceCall(number);
            }
            return;
        }
        // The XSI call-control screen, asked for by the XSI call logic or its ongoing-call notification.
        if (intent != null && CallIntentHelper.ACTION_XSI_CALL.equals(intent.getAction()))
        {
            activity.openCommunicationFragment();
            return;
        }
        if (intent == null || !ACTION_VOICE_CALL.equals(intent.getAction()))
        {
            return;
        }
        CallController controller = CallController.getInstance();
        int callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
        Call call = callId != -1 ? controller.getCall(callId) : null;
        if (call == null)
        {
            call = controller.getCurrentCall();
        }
        if (call != null)
        {
            setInCallFlags2();
            activity.showCall(call, controller.getAllCalls().size() <= 1);
        }
    }

    /**
     * Shows the current call, or clears the in-call window flags when there is none. While the
     * main screen is choosing a number for the call (chooser mode) the call stays behind it.
     */
    public void updateCurrentCalls()
    {
        final CallController controller = CallController.getInstance();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Call call = controller.getCurrentCall();
                if (call == null)
                {
                    clearInCallFlags();
                    return;
                }
                if (resumed && !activity.isChooserMode())
                {
                    activity.showCall(call, controller.getAllCalls().size() <= 1);
                }
            }
        });
    }

    /** Re-reads the controller's calls and updates the current call list of the main screen. */
    public void refreshActiveCalls()
    {
        ArrayList<Call> calls = CallController.getInstance().getAllCalls();
        for (Call call : calls)
        {
            activity.onCallUpdated(call);
        }
        if (calls.isEmpty())
        {
            activity.onCallsCleared();
        }
    }

    public void resume()
    {
        resumed = true;
        CallController.getInstance().getXsiCallManager().setTriggerUIListener(this);
        updateCurrentCalls();
    }

    public void pause()
    {
        resumed = false;
        CallController.getInstance().getXsiCallManager().removeTriggerUIListener();
    }

    /** XSI reports calls of the phone's own line while the main screen is shown: the XSI call-control screen opens. */
    public void onExistingXsiCalls()
    {
        activity.runOnUiThread(activity::openCommunicationFragment);
    }

    public void handleConfigurationChanged(Configuration newConfig)
    {
        if (CallController.getInstance().getCurrentCall() != null)
        {
            updateCurrentCalls();
        }
    }

    /** Turns the screen on and shows the main screen over the lock screen while a call is shown. */
    public void setInCallFlags2()
    {
        if (inCallFlags)
        {
            return;
        }
        inCallFlags = true;
        if (Build.VERSION.SDK_INT >= 27)
        {
            activity.setTurnScreenOn(true);
            activity.setShowWhenLocked(true);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
        else
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
    }

    private void clearInCallFlags()
    {
        if (!inCallFlags)
        {
            return;
        }
        inCallFlags = false;
        if (Build.VERSION.SDK_INT >= 27)
        {
            activity.setTurnScreenOn(false);
            activity.setShowWhenLocked(false);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
        else
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
    }

    // ---- ActiveCallsUpdateListener ----

    public void onIncomingCallTerminated()
    {
        updateCurrentCalls();
    }

    public void onWaitingCallTerminated()
    {
        updateCurrentCalls();
    }

    public void showDialpadTab()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.showCallTab();
            }
        });
    }

    public void hideDialpadTab()
    {
    }

    public void showChatTab()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.reselectChatTab();
            }
        });
    }

    public void onCallInfoUpdated(final Call call)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.onCallUpdated(call);
            }
        });
    }

    public void onAnswerCallViaBluetooth()
    {
        CallController.getInstance().acceptIncomingAudioCall();
    }

    public void onDeclineCallViaBluetooth()
    {
        CallController.getInstance().declineIncomingCall();
    }
}
