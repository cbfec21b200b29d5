/*
 * Tablet-layout call controls built on CallControlFragment, adding a transfer-complete button and
 * turning the video and speaker grid buttons on or off from the fragment arguments. applyCallState
 * works out both flags from early-media, capability and hold state; setVideoMode and
 * setSpeakerMode then narrow them further for a test call, using the test-call media setting.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.belrito.android.common.calls.controller.CallController;
import org.belrito.common.resources.ResourceIds;

public final class TabletCallControlFragment extends CallControlFragment implements View.OnClickListener {

    private Button transferCompleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is tagged with 9 and sends its clicks to this fragment.
        transferCompleteButton = (Button) view.findViewById(ResourceIds.Id.btn_transfer_complete);
        transferCompleteButton.setTag(Integer.valueOf(9));
        transferCompleteButton.setOnClickListener(this);

        // The swap-camera button is shown only when the device has more than one camera and
        // swapping is enabled; otherwise it is GONE.
        boolean visibility = hasMultipleCameras && swapEnabled;
        swapCameraButton.setVisibility(visibility ? View.VISIBLE : View.GONE);

        applyCallState();
    }

    @Override
    protected int getLayoutResId() {
        return ResourceIds.Layout.tablet_call_control_fragment;
    }

    @Override
    public void onCallEnded() {
        // The grid is reset on the UI thread, and the null check covers an end-of-call event that
        // arrives before the grid exists.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if(controlGrid != null){
                    controlGrid.setup();
                }
            }
        });
    }

    @Override
    public void applyCallState() {
        super.applyCallState();

        Bundle args = getArguments();
        // Without arguments neither mode is changed. During early media both are off. Otherwise
        // video needs EXTRA_CAN_ADD_VIDEO and no hold, and audio needs only no hold. Missing keys
        // read as false, so absent hold and capability keys give video off and audio on; a held
        // call with video available gives both off.
        if (args != null) {
            boolean isEarlyMedia = args.getBoolean("isEarlyMEdia");
            boolean enableVideo;
            boolean enableAudio;
            if (isEarlyMedia) {
                enableVideo = false;
                enableAudio = false;
            } else {
                boolean videoAvailable = args.getBoolean("EXTRA_CAN_ADD_VIDEO");
                boolean hold = args.getBoolean("isOnHold");
                enableVideo = videoAvailable && !hold;
                enableAudio = !hold;
            }

            setVideoMode(enableVideo);
            setSpeakerMode(enableAudio);

        }
    }

    @Override
    public void setVideoMode(boolean videoEnabled) {
        Bundle args = getArguments();
        // On a test-call panel a true value is replaced by the configured test-call media setting,
        // while false always stays false; grid button 3 receives the result.
        boolean isTestCallPanel = args.getBoolean("isTestCall");
        if (isTestCallPanel && videoEnabled) {
            boolean outgoingVideoEnabled =
                    CallController.getInstance().getUCConfiguration().isTestCallMediaEnabled();
            videoEnabled = outgoingVideoEnabled;
        }

        controlGrid.setButtonEnabled(3, videoEnabled);
    }

    @Override
    public void setSpeakerMode(boolean speakerEnabled) {
        Bundle args = getArguments();
        // Same narrowing as setVideoMode, applied to grid button 12.
        boolean isTestCallPanel = args.getBoolean("isTestCall");
        if (isTestCallPanel && speakerEnabled) {
            boolean outgoingAudioEnabled =
                    CallController.getInstance().getUCConfiguration().isTestCallMediaEnabled();
            speakerEnabled = outgoingAudioEnabled;
        }
        controlGrid.setButtonEnabled(12, speakerEnabled);
    }

    @Override
    protected void setSecurityEnabled(boolean enabled) {
        // Security mode here only shows or hides the transfer-complete button.
        transferCompleteButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        transferCompleteButton.setEnabled(enabled);
    }

    @Override
    public void setAudioRoute(int routeId) {
    }

    @Override
    public void refreshControls() {
        // Uses the same condition as onViewCreated, but hides with INVISIBLE, so the button keeps
        // its layout space.
        boolean enabled = false;
        if (hasMultipleCameras && swapEnabled) {
            enabled = true;
        }

        if (swapCameraButton != null) {
            swapCameraButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
