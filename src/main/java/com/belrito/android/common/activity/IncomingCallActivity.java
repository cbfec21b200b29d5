/*
 * Shows the incoming-call prompt as a dialog for the call whose id arrives in a voice-call intent,
 * with accept-audio, accept-video and decline actions. onCreate and onNewIntent share one path.
 * That path registers for call-controller updates, sets the lock-screen and screen-on flags, looks
 * up the call and rebuilds the dialog. Controller callbacks then refresh the caller details, press
 * the answer or reject view for Bluetooth, or close the activity when the call ends. onDestroy
 * clears the window flags and unregisters the listener.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;

import org.belrito.common.resources.ResourceIds;

public class IncomingCallActivity extends Activity implements ActiveCallsUpdateListener {

    /**
     * The call the dialog was built for; updates about any other call are ignored, and it is
     * cleared when the dialog closes.
     */
    private Call currentCall;
    /**
     * At most one incoming-call dialog is kept; it is replaced on each new intent and set to null
     * on dismissal.
     */
    private Dialog dialog;


    private static final String logTag = Logger2.createTag(IncomingCallActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.incoming_call_layout);
        // Routes the launch intent through the same handling as later intents, so a first start
        // and a re-delivered intent behave alike.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CallController instance = CallController.getInstance();
        // Registered on every intent, including ones without a call id; only onDestroy removes it.
        instance.addActiveCallsUpdateListener(this);

        if ("action_voice_call".equals(intent.getAction())) {
            Logger2.info(logTag,"setInCallFlags()");
            // From API 27 the activity methods replace the deprecated window flags, while ignoring
            // cheek presses stays a window flag on both paths.
            if (Build.VERSION.SDK_INT >= 27) {
                setTurnScreenOn(true);
                setShowWhenLocked(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
            }

            // -1 marks a missing call id; in that case only the incoming-call notification is
            // cancelled and no dialog appears.
            int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if (callId != -1) {
                // Stored so that getIntent reflects the intent of the latest call.
                IncomingCallActivity.this.setIntent(intent);

                final Call call = instance.getCall(callId);
                currentCall = call;
                if (call != null) {

                    // Accepting with video is offered only for a video call while the controller
                    // allows video.
                    boolean isAcceptWithVideoButtonEnabled = call.isVideo() && instance.isVideoEnabled();

                    // The previous dialog is dismissed first, so a second incoming call does not
                    // stack a dialog over the first.
                    if(dialog != null)
                    {
                        dialog.dismiss();
                        dialog = null;
                    }

                    View incomingCallView = CallSurfaceController.createIncomingCallView(this);
                    dialog = CallSurfaceController.createIncomingCallDialog(this, incomingCallView);

                    // If no dialog is returned, nothing is shown and the activity stays open
                    // without a prompt.
                    if (dialog != null) {

                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                // Only key-down volume presses go to the controller, whose return
                                // value decides whether the event is consumed; key-ups and other
                                // keys fall through.
                                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                                    return instance.handleVolumeUpDownButtons();
                                }
                                return false;
                            }
                        });

                        View.OnClickListener acceptIncomingAudioCallOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                instance.acceptIncomingAudioCall();
                                dismissAndFinish();
                            }
                        };

                        View.OnClickListener acceptIncomingVideoCallOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                instance.acceptIncomingVideoCall();
                                dismissAndFinish();
                            }
                        };

                        // Unlike the accept handlers, this one closes the dialog and finishes the
                        // activity before declining the call.
                        View.OnClickListener declineIncomingCallOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissAndFinish();
                                instance.declineIncomingCall();
                            }
                        };
                        CallSurfaceController.bindIncomingCallView(isAcceptWithVideoButtonEnabled, call.getDisplayName(), call.getDisplayNumber(), incomingCallView, acceptIncomingAudioCallOnClickListener, acceptIncomingVideoCallOnClickListener, declineIncomingCallOnClickListener);
                        if(dialog != null)
                        {
                            dialog.show();
                        }
                    }
                }
            } else {
                instance.getAppNotificationManager().cancelIncomingCallNotification();
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger2.info(logTag,"clearInCallFlags()");
        if (Build.VERSION.SDK_INT >= 27) {
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
        // Pairs with the registration made on each intent, so this activity stops receiving call
        // updates once destroyed.
        CallController.getInstance().removeActiveCallsUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep the layout as built; on phones the call layout runs horizontally in
        // landscape and vertically in portrait.
        if (CallController.getInstance().isTablet()) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDialogOrientation(dialog, LinearLayout.HORIZONTAL);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDialogOrientation(dialog, LinearLayout.VERTICAL);
        }
    }


    /**
     * Does nothing unless the dialog exists and is showing; the second argument is a LinearLayout
     * orientation constant.
     */
    private static void setDialogOrientation(Dialog dialog, int horizontal) {
        if(dialog != null && dialog.isShowing())
        {
            LinearLayout callLayout = dialog.findViewById(ResourceIds.Id.incomingcall_call_layout);
            callLayout.setOrientation(horizontal);
        }
    }

    /**
     * Shared exit for button presses and call termination: clears the tracked call and dialog,
     * then finishes, which leads to onDestroy's cleanup.
     */
    final void dismissAndFinish() {
        currentCall = null;
        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        finish();
    }


    @Override
    public void onIncomingCallTerminated() {
        dismissAndFinish();
    }

    @Override
    public void showDialpadTab() {
        // do nothing
    }

    @Override
    public void hideDialpadTab() {
        // do nothing
    }

    @Override
    public void showChatTab() {
        // do nothing
    }

    @Override
    public void updateCurrentCalls() {
        // do nothing
    }

    @Override
    public void onCallInfoUpdated(final Call call) {
        // Refreshes only a visible dialog, and only for the call it was built for, compared with
        // equals.
        if(dialog!=null && dialog.isShowing())
        {
            // Captured before posting, so the UI update targets this dialog even if the field is
            // replaced before the runnable runs.
            final Dialog currentDialog = dialog;
            Logger2.info(logTag, "[surfaces][lookup] onCallInfoUpdated incommingCall is showing ");
            if (!call.equals(currentCall))
                return;
            // The text views are updated through runOnUiThread so the change runs on the UI thread
            // whatever thread delivered the callback.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.info(logTag, "[surfaces][lookup] onCallInfoUpdated onUI displayName: " + call.getDisplayName());
                    ((TextView) currentDialog.findViewById(ResourceIds.Id.incoming_call_name)).setText(call.getDisplayName());
                    ((TextView) currentDialog.findViewById(ResourceIds.Id.incoming_call_number)).setText(call.getDisplayNumber());
                }
            });
        }
    }

    @Override
    public void onAnswerCallViaBluetooth() {
        // Clicks the view identified as the audio answer layout, so the outcome is whatever click
        // handler that view carries.
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.findViewById(ResourceIds.Id.audio_call_answer_layout);
            performClickLater(view);
        }
    }

    @Override
    public void onDeclineCallViaBluetooth() {
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.findViewById(ResourceIds.Id.call_reject_layout);
            performClickLater(view);
        }
    }

    /**
     * A null view is ignored; the click is posted to the view's queue so it runs on the UI thread
     * after the current work.
     */
    private void performClickLater(View view) {
        if(view == null)
            return;
        final View view1 = view;
        view.post(new Runnable() {
            @Override
            public void run() {
                view1.performClick();
            }
        });
    }

    @Override
    public void onWaitingCallTerminated() {
        // do nothing
    }
}
