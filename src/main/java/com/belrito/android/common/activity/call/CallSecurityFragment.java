/*
 * Shows the current call's security classification level and drives the call recording buttons,
 * keeping both in step with two managers. onViewCreated finds the views, shows the level, and
 * registers this fragment as the listener of the party tracker and of the recording manager;
 * onDestroy clears both registrations. Manager callbacks post their UI work through runOnUiThread
 * and check twice that the activity is still alive, once before posting and again when the work
 * runs. User taps either open a chooser whose pick is passed to dialParty, or disable the record
 * button, show a processing message and ask the recording manager to act. The manager's later
 * callback then sets the final button state, chosen by the recording mode string.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ListPreferenceAdapter;
import com.belrito.android.common.activity.ListPreferenceItem;
import com.belrito.android.common.callfeatures.CallPartyTracker;
import com.belrito.android.common.callfeatures.CallRecordingManager;
import com.belrito.android.common.callfeatures.ClassificationListener;
import com.belrito.android.common.callfeatures.RecordingListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import org.belrito.common.resources.ResourceIds;

import java.util.ArrayList;

/** This class manages the security classification and recording controls
 * of a call.
 */

public final class CallSecurityFragment extends Fragment implements
        View.OnClickListener, ClassificationListener, RecordingListener {

    /**
     * Container for the level text and override spinner; hidden while no collaboration is active
     * or after classification is disabled, and shown again by onClassificationUpdated.
     */
    private LinearLayout securityControls;

    /**
     * Image view used as a button; tapping it opens the party chooser built in onClick.
     */
    private ImageView overrideSpinner;
    /**
     * Most recent chooser dialog, kept so that level-change, failure, disable and destroy paths
     * can close it; it stays set after dismissal.
     */
    private CustomDialog dialog = null;
    private TextView securityLevelText;
    /**
     * Taken from the CallController singleton when the fragment object is constructed, so the
     * controller must already exist at that point.
     */
    private CallPartyTracker securityManager = CallController.getInstance().getSecurityClassificationManager();

    LinearLayout recordingInfoLayout;
    TextView recordingInfoMessage;
    ImageButton recordButton;
    ImageButton stopButton;

    /**
     * False for a null or finishing activity; each callback calls it before posting and again
     * inside the Runnable, because the activity can start finishing between the two.
     */
    static boolean isActivityActive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /** Overrides Fragment.onCreateView
     *
     * Returns View for the fragment.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(
                    ResourceIds.Layout.incall_security_layout,
                    container,
                    false);
    }

    @Override
    public void onDestroy() {
        // Closes an open chooser and clears both listener registrations so the managers stop
        // calling into a destroyed fragment.
        dismissDialog();
        securityManager.clearListener();
        CallRecordingManager.getInstance().setListener(null);
        super.onDestroy();
    }

    /** Overrides Fragment.onViewCreated
     *
     * Initializes variables, finds all references to view elements
     * and sets the listeners on the ones that the class implements.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        securityControls = view.findViewById(ResourceIds.Id.securityControls);
        overrideSpinner =
                view.findViewById(ResourceIds.Id.securityOverrideSpinner);
        overrideSpinner.setOnClickListener(this);
        // This must be assigned before updateSecurityLevel runs, since that method writes to it.
        securityLevelText =
                view.findViewById(ResourceIds.Id.callSecurityLevelText);

        // Update the security level on the UI.
        this.updateSecurityLevel();

        // Set the security manager listener for us.
        securityManager.setListener(this);

        // Only the initial state is decided here; onClassificationUpdated makes the controls
        // visible and onClassificationDisabled hides them again later.
        if (!securityManager.isCollaborationActive()) {
            // If the collaboration call is not active, then hide the
            // controls.
            securityControls.setVisibility(View.GONE);
        }

        View recordingControls =
                view.findViewById(ResourceIds.Id.recordingControls);
        recordingInfoLayout = view.findViewById(ResourceIds.Id.recordingInfo);
        recordingInfoMessage = view.findViewById(ResourceIds.Id.recordingInfoMessage);

        // Both buttons start disabled and not focusable; a recording callback enables them once
        // the manager reports a state.
        recordButton = view.findViewById(ResourceIds.Id.recBtn);
        recordButton.setOnClickListener(this);
        recordButton.setSelected(false);
        recordButton.setEnabled(false);
        recordButton.setFocusable(false);

        stopButton = view.findViewById(ResourceIds.Id.stopBtn);
        stopButton.setOnClickListener(this);
        stopButton.setEnabled(false);
        stopButton.setFocusable(false);


        // With recording off, the button row becomes INVISIBLE so it still takes its space in the
        // layout, while the info views are GONE and take none.
        if (!CallRecordingManager.getInstance().isRecordingEnabled()) {
            // Recording isn't supported, hide the recording controls.
            recordingControls.setVisibility(View.INVISIBLE);
            recordingInfoLayout.setVisibility(View.GONE);
            recordingInfoMessage.setVisibility(View.GONE);
        } else {
            recordButton.setBackgroundResource(
                    ResourceIds.Drawable2.call_button_security_record_stopped);
            recordButton.setSelected(false);
            recordButton.setFocusable(false);

            // Mode decides which buttons exist: "always" hides the whole row,
            // "always-pause-resume" and "on-demand" hide the stop button, and
            // "on-demand-user-start" shows it; any other string leaves visibility as the layout
            // sets it.
            String mode = CallRecordingManager.getInstance().getRecordingMode();
            if ("always".equals(mode)) {
                // There are no buttons.
                recordingControls.setVisibility(View.GONE);
            } else if ("always-pause-resume".equals(mode)) {
                stopButton.setVisibility(View.GONE);
            } else if ("on-demand".equals(mode)) {
                // No stop button for this mode.
                stopButton.setVisibility(View.GONE);
            } else if ("on-demand-user-start".equals(mode)) {
                stopButton.setVisibility(View.VISIBLE);
            }

            // A recording already running when the view is built is replayed through
            // onRecordingStarted so the buttons match it; that work is posted, so it runs after
            // this method returns.
            if (CallRecordingManager.getInstance().isRecording()) {
                onRecordingStarted();
            }

            // Now we can set ourselves as the listener for recording events.
            CallRecordingManager.getInstance().setListener(this);
        }

        // super is called last, after every view reference and listener has been set up.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * getLastParty supplies the default text, and the current call's own security level replaces
     * it whenever a call exists; the colour is then recomputed from the text now shown.
     */
    private void updateSecurityLevel() {
        String level = securityManager.getLastParty();
        Call call = CallController.getInstance().getCurrentCall();
        if (call != null) {
            level = call.getSecurityLevel();
        }
        securityLevelText.setText(level);

        updateLevelColor();
    }

    /**
     * Called when the security level has changed.
     *
     * @param level
     *            the new classification level.
     */
    @Override
    public void onSecurityLevelChanged(final String level) {
        // Any pending chooser is closed before the new level is shown, because the change it
        // requested has now been answered.
        final Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityActive(getActivity())) {
                        return;
                    }
                    dismissDialog();
                    securityLevelText.setText(level);
                    updateLevelColor();
                }
            });
        }
    }

    /**
     * Called when changing the classification level failed.
     */
    @Override
    public void onSecurityLevelChangeFailed() {
        // On failure only a toast is shown; the displayed level text is left unchanged.
        final Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityActive(getActivity())) {
                        return;
                    }
                    dismissDialog();
                    Toast.makeText(getActivity(),
                            ResourceIds.String.security_classification_change_failed,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Called when the classification has been updated.
     */
    @Override
    public void onClassificationUpdated() {
        // The "updated" toast appears only while the chooser is showing, so a level update from
        // elsewhere is silent. Either way the controls become visible and the level is re-read
        // through updateSecurityLevel rather than taken from a parameter.
        final Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityActive(getActivity())) {
                        return;
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dismissDialog();
                        Toast.makeText(getActivity(),
                                ResourceIds.String.security_classification_updated,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Show the security controls view.
                    securityControls.setVisibility(View.VISIBLE);
                    updateSecurityLevel();
                }
            });
        }
    }

    /**
     * Called when security classification is disabled.
     */
    @Override
    public void onClassificationDisabled() {
        // Closes the chooser, tells the user with a toast and hides the level controls; the
        // recording controls are left alone.
        final Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityActive(getActivity())) {
                        return;
                    }
                    dismissDialog();
                    Toast.makeText(
                            getActivity(),
                            ResourceIds.String.security_classification_disabled,
                            Toast.LENGTH_SHORT).show();

                    // Hide the security layout from the UI.
                    securityControls.setVisibility(View.GONE);
                }
            });
        }
    }

    private void dismissDialog() {
        // Does nothing when no dialog was created or it is already closed; the field keeps its
        // reference in both cases.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns early when the fragment has no context, for example when it is not attached. Text
     * equal to getFirstParty gets the secondary text colour, and any other text gets the red
     * colour. contentEquals is case-sensitive, so the same word in different letter case counts as
     * different and turns red.
     */
    private void updateLevelColor() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Update the text color depending on the classification level.
        int color = ResourceIds.Color.CallSymbolicRed;
        if (securityManager.getFirstParty().contentEquals(securityLevelText.getText())) {
            color = ResourceIds.Color.CallSecondaryText;
        }

        securityLevelText.setTextColor(
                ContextCompat.getColor(context, color));
    }

    // RecordingListener methods

    /** Called when recording is successfully started.
     *
     * The client should update their recording indicator accordingly.
     */
    @Override
    public void onRecordingStarted() {
        // In "always" mode both buttons are hidden. In the three other known modes the record
        // button gets the started drawable, becomes selected and enabled, and its description says
        // what a tap does next: pause, or just "recording" for "on-demand". The stop button
        // appears only for "on-demand-user-start". The recording message is shown for every mode,
        // unknown ones included.
        final Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityActive(getActivity())) {
                        return;
                    }
                    String mode = CallRecordingManager.getInstance().getRecordingMode();
                    if ("always".equals(mode)) {
                        recordButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                    } else if ("always-pause-resume".equals(mode)) {
                        recordButton.setBackgroundResource(
                                ResourceIds.Drawable2.call_button_security_record_started);
                        recordButton.setEnabled(true);
                        recordButton.setFocusable(true);
                        recordButton.setSelected(true);
                        recordButton.setContentDescription(
                                getString(ResourceIds.String.accessibility_callrecording_pause));
                        stopButton.setVisibility(View.GONE);
                    } else if ("on-demand".equals(mode)) {
                        recordButton.setBackgroundResource(
                                ResourceIds.Drawable2.call_button_security_record_started);
                        recordButton.setEnabled(true);
                        recordButton.setFocusable(true);
                        recordButton.setSelected(true);
                        recordButton.setContentDescription(
                                getString(ResourceIds.String.accessibility_callrecording_recording));
                        stopButton.setVisibility(View.GONE);
                    } else if ("on-demand-user-start".equals(mode)) {
                        recordButton.setBackgroundResource(
                                ResourceIds.Drawable2.call_button_security_record_started);
                        recordButton.setEnabled(true);
                        recordButton.setFocusable(true);
                        recordButton.setSelected(true);
                        recordButton.setContentDescription(
                                getString(ResourceIds.String.accessibility_callrecording_pause));
                        stopButton.setVisibility(View.VISIBLE);
                        stopButton.setEnabled(true);
                        stopButton.setFocusable(true);
                    }
                    recordingInfoLayout.setVisibility(View.VISIBLE);
                    recordingInfoMessage.setVisibility(View.VISIBLE);
                    recordingInfoMessage.setText(ResourceIds.String.call_recording_recording);
                }
            });
        }
    }

    /** Called when recording has stopped or is unavailable.
     *
     * In the "always" modes the recording controls are disabled, otherwise
     * they are reset so that recording can be started again.
     */
    @Override
    public void onRecordingStopped() {
        // The mode is read here to pick a branch and read again inside the else-branch Runnable.
        // For the two "always" modes both buttons are disabled and the "unavailable" message stays
        // visible. "on-demand" and "on-demand-user-start" reset the record button to the stopped
        // look and enable it so recording can start again; the latter keeps the stop button
        // visible but disabled. Any other mode changes nothing.
        String mode = CallRecordingManager.getInstance().getRecordingMode();
        if ("always-pause-resume".equals(mode)
                || "always".equals(mode)) {
            final Activity activity = getActivity();
            if (isActivityActive(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityActive(getActivity())) {
                            return;
                        }
                        recordButton.setEnabled(false);
                        recordButton.setFocusable(false);
                        recordButton.setContentDescription(
                                getString(ResourceIds.String.accessibility_callrecording_start));
                        stopButton.setEnabled(false);
                        stopButton.setFocusable(false);
                        recordingInfoLayout.setVisibility(View.VISIBLE);
                        recordingInfoMessage.setVisibility(View.VISIBLE);
                        recordingInfoMessage.setText(ResourceIds.String.call_recording_unavailable);
                    }
                });
            }
        } else {
            final Activity activity = getActivity();
            if (isActivityActive(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityActive(getActivity())) {
                            return;
                        }
                        String mode = CallRecordingManager.getInstance().getRecordingMode();
                        if ("on-demand".equals(mode)) {
                            recordButton.setBackgroundResource(
                                    ResourceIds.Drawable2.call_button_security_record_stopped);
                            recordButton.setSelected(false);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true);
                            recordButton.setContentDescription(
                                    getString(ResourceIds.String.accessibility_callrecording_start));
                            stopButton.setVisibility(View.GONE);
                            recordingInfoLayout.setVisibility(View.GONE);
                            recordingInfoMessage.setVisibility(View.GONE);
                        } else if ("on-demand-user-start".equals(mode)) {
                            recordButton.setBackgroundResource(
                                ResourceIds.Drawable2.call_button_security_record_stopped);
                            recordButton.setSelected(false);
                            recordButton.setEnabled(true);
                            recordButton.setFocusable(true);
                            recordButton.setContentDescription(
                                    getString(ResourceIds.String.accessibility_callrecording_start));
                            stopButton.setVisibility(View.VISIBLE);
                            stopButton.setEnabled(false);
                            stopButton.setFocusable(false);
                            recordingInfoLayout.setVisibility(View.GONE);
                            recordingInfoMessage.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /** Called when recording has been paused.
     *
     * The client should update its recording indicator to show
     * a disabled state.
     */
    @Override
    public void onRecordingPaused() {
        // The record button is deselected and its description becomes "resume", but its background
        // is not changed, so it keeps the started drawable. The stop button is enabled so the user
        // can still stop a paused recording.
        final Activity activity = getActivity();
        if (isActivityActive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityActive(getActivity())) {
                        return;
                    }
                    recordButton.setSelected(false);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordButton.setContentDescription(
                            getString(ResourceIds.String.accessibility_callrecording_resume));
                    stopButton.setEnabled(true);
                    stopButton.setFocusable(true);
                    recordingInfoLayout.setVisibility(View.VISIBLE);
                    recordingInfoMessage.setVisibility(View.VISIBLE);
                    recordingInfoMessage.setText(ResourceIds.String.call_recording_paused);
                }
            });
        }
    }

    // View.OnClickListener methods

    /** Called when a button is clicked on the UI.
     *
     * @param v
     *      View object that was clicked on.
     */
    @Override
    public void onClick(View v) {
        if (v == overrideSpinner) {

            // With no parties to choose from, the tap does nothing and no dialog is created.
            final ArrayList<String> parties = securityManager
                    .getParties();
            if (parties == null || parties.isEmpty()) {
                return;
            }

            ArrayList<ListPreferenceItem> items = new ArrayList<>();
            // Each party becomes one list row; the row matching getCurrentParty, compared
            // case-insensitively, is pre-checked.
            for (String protectedNumber : parties) {
                ListPreferenceItem item = new ListPreferenceItem(protectedNumber);
                if (securityManager.getCurrentParty()
                        .equalsIgnoreCase(protectedNumber)) {
                    item.check();
                }
                items.add(item);
            }

            // The activity is checked only after the items are built, so a finishing activity
            // still leads to no dialog.
            final FragmentActivity activity = getActivity();
            if (!isActivityActive(activity)) {
                return;
            }

            CustomDialog.DialogBuilder builder =
                    new CustomDialog.DialogBuilder(activity);

            ListView listView = new ListView(activity);

            // The divider is drawn from a colour resource at 1 pixel high.
            listView.setDivider(ContextCompat.getDrawable(activity,
                    ResourceIds.Color.CallSeparators));
            listView.setDividerHeight(1);
            listView.setCacheColorHint(ContextCompat.getColor(activity,
                    ResourceIds.Color.CallContentBackground));
            listView.setAdapter(new ListPreferenceAdapter(activity, items));

            builder.setTitle(
                    ResourceIds.String.change_my_classification_level)
                    .setCustomView(listView)
                    .setNegativeButton(ResourceIds.String.call_cancel, null);

            // Stored in the field so that dismissDialog and the classification callbacks can close
            // this instance.
            dialog = builder.create();

            // Rows were added in the same order as parties, so position indexes parties directly.
            // dialParty only starts the change; the outcome arrives later through
            // onSecurityLevelChanged or onSecurityLevelChangeFailed.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> adapter,
                        View view,
                        int position,
                        long id) {
                    dismissDialog();
                    securityManager.dialParty(parties.get(position));
                }
            });

            dialog.show();
        } else if (v == recordButton) {
            // The record button is disabled at once so repeated taps cannot send more requests
            // before a recording callback re-enables it. The call made depends on state: when not
            // recording it starts, when recording and paused it resumes, and when recording and
            // not paused it pauses.
            recordButton.setEnabled(false);
            recordButton.setFocusable(false);
            recordingInfoLayout.setVisibility(View.VISIBLE);
            recordingInfoMessage.setVisibility(View.VISIBLE);
            recordingInfoMessage.setText(ResourceIds.String.call_recording_processing);

            if (!CallRecordingManager.getInstance().isRecording()) {
                // User is trying to start recording.
                CallRecordingManager.getInstance().startRecording();
            } else {
                // User is either trying to pause or resume.
                if (CallRecordingManager.getInstance().isPaused()) {
                    // User wants to resume.
                    CallRecordingManager.getInstance().resumeRecording();
                } else {
                    // User wants to pause.
                    CallRecordingManager.getInstance().pauseRecording();
                }
            }
        } else if (v == stopButton) {
            // Disables the record button and shows the processing message until onRecordingStopped
            // sets the final state; the stop button's own state is not changed here.
            recordButton.setEnabled(false);
            recordButton.setFocusable(false);
            recordingInfoLayout.setVisibility(View.VISIBLE);
            recordingInfoMessage.setVisibility(View.VISIBLE);
            recordingInfoMessage.setText(ResourceIds.String.call_recording_processing);

            // User wants to stop recording.
            CallRecordingManager.getInstance().stopRecording();
        }
    }
}
