/*
 * Shows the agent's call center queues and, unless XsiSessionManager reports a basic call center,
 * a spinner of agent statuses. onCreate shows a wait dialog and runs LoadQueuesTask, which
 * connects the shared XsiSessionManager off the UI thread and then builds the queue list and
 * status spinner. Choosing a status or toggling a queue stores the change in the manager and runs
 * LoadStatusTask to push it with updateSession(). Choosing Unavailable first opens a dialog of
 * unavailability codes. Any failure opens a problem dialog, and onDestroy resets the shared
 * manager.
 */
package com.belrito.android.common.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.adapters.CallCenterSpinnerAdapter;
import com.belrito.android.common.adapters.CallCenterStatus;
import com.belrito.android.common.adapters.QueueAdapter;
import com.belrito.android.common.callfeatures.XsiSessionManager;
import com.belrito.android.common.view.CallCenterStatusSpinner;
import com.belrito.android.common.view.listener.QueueAvailabilityListener;
import com.belrito.android.support.AccessibilityAnnouncer;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.hihi.connect.R;

/**
 * UI Fragment for Call Center.
 * 
 */
public final class CallCenterFragment extends FocusFragment implements QueueAvailabilityListener {
    /**
     * Assigned only in the non-basic branch of LoadQueuesTask, so it stays null for basic call
     * centers.
     */
    CallCenterStatusSpinner statusSpinner;
    /**
     * Receives each spinner choice. Unavailable goes through the codes dialog when the manager is
     * configured; every other status is applied at once.
     */
    AdapterView.OnItemSelectedListener statusSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Unavailable - ask for unavailability code
            if ("Unavailable".equals(statusItems.get(position).getName()) && callCenterService.isConfigured()) {
                // The codes are the keys to the names map, and their list order gives each dialog
                // entry its value.
                final ArrayList<String> codes = callCenterService.getValues();
                HashMap<String, String> names = callCenterService.getParameters();

                // With no codes list, the spinner is moved back to the status that was selected
                // before, and no change is sent.
                if (codes != null) {
                    final String none = getString(R.string.none);

                    final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
                    // The "none" entry, with value -1, is offered only while isActive() returns
                    // false.
                    if (!callCenterService.isActive()) {
                        items.add(new ActionItem(none, -1));
                    }

                    // Add all actions available
                    int codesSize = codes.size();
                    // Each entry's value is the code's index. For example, codes [A, B] with
                    // "none" present give items none(-1), A(0), B(1); clicking row 2 reads value 1
                    // and sends codes.get(1), which is B.
                    for (int i = 0; i < codesSize; i++) {
                        items.add(new ActionItem(names.get(codes.get(i)), i));
                    }

                    // The dialog's list is built in code, with one-pixel separators, rather than
                    // inflated from a layout.
                    FragmentActivity activity = getActivity();
                    ItemListAdapter adapter = new ItemListAdapter(activity, items);
                    ListView listContent = new ListView(activity);
                    listContent.setDivider(ContextCompat.getDrawable(activity,R.color.Separators));
                    listContent.setDividerHeight(1);
                    listContent.setCacheColorHint(ContextCompat.getColor(activity,R.color.ContentBackground));
                    listContent.setAdapter(adapter);

                    CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
                    builder.setTitle(activity.getResources().getString(R.string.unavailable_codes))
                            .setCustomView(listContent)
                            .setCancelable(true).setCanceledOnTouchOutside();

                    // Kept in a field so dismissCodesDialog() can close it from the click handler.
                    codesDialog = builder.create();

                    listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            dismissCodesDialog();

                            // Items are indexed by row position, and their value, not the
                            // position, selects the code, because the optional "none" row shifts
                            // the positions by one.
                            int value = items.get(position).getValue();
                            if (-1 == value) {
                                // Reset unavailable code
                                statusAdapter.clearUnavailableCode();
                                // A null session key clears any code, so Unavailable is then sent
                                // without one.
                                callCenterService.setSessionKey(null);
                            } else {
                                statusAdapter.setUnavailableCode(items.get(position).getText().toString());
                                callCenterService.setSessionKey(codes.get(value));
                            }
                            // Redraws the spinner so it shows the code that was just set or
                            // cleared.
                            statusAdapter.notifyDataSetChanged();
                            // Choosing any entry then switches to the Unavailable status, whose
                            // status check sends the code just set.
                            CallCenterStatus unavailableStatus = findStatusByName("Unavailable");
                            // The lookup returns null only when statusItems lacks that name, and
                            // then nothing is sent.
                            if (unavailableStatus != null) {
                                selectStatus(unavailableStatus);
                            }
                        }
                    });

                    // Cancelling leaves no code chosen, so the spinner, which already shows
                    // Unavailable, is moved back to the previous status.
                    codesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            statusSpinner.setSelection(statusItems.indexOf(selectedStatus), false);
                        }

                    });

                    codesDialog.show();
                } else {
                    statusSpinner.setSelection(statusItems.indexOf(selectedStatus), false);
                }
            } else {
                // Any status but unavailable
                selectStatus(statusItems.get(position));
                // Reset unavailable code
                if (statusAdapter != null) {
                    statusAdapter.clearUnavailableCode();
                    statusAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Stays null when the manager reports no lines, so code that uses it must check for null.
     */
    QueueAdapter queueAdapter;
    /**
     * Shows the status names along with the current unavailability code.
     */
    CallCenterSpinnerAdapter statusAdapter;
    /**
     * The five fixed statuses, built in LoadQueuesTask. Their names are matched against the
     * manager's session id.
     */
    ArrayList<CallCenterStatus> statusItems;
    /**
     * Status last applied or read from the server. The cancel paths use it to restore the spinner.
     */
    CallCenterStatus selectedStatus;
    private ProgressDialog loadingDialog;
    /**
     * Shared singleton. This fragment calls reset() on it in onDestroy.
     */
    XsiSessionManager callCenterService;
    // UI
    private CustomDialog codesDialog;
    private TextView statusDescription;
    private ListView queuesList;
    private Toolbar toolbar;

    /**
     * @see Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before the connect task starts, and dismissed in LoadQueuesTask.onPostExecute.
        showLoadingDialog();

        callCenterService = XsiSessionManager.getInstance();

        // Connecting runs off the UI thread. The views it fills are looked up only after it
        // finishes, by which point onViewCreated has run.
        new LoadQueuesTask().execute();
    }

    /**
     * @see Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_center_fragment, container, false);
    }

    /**
     * @see Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show title.
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.queues);

        // Refreshes the options menu and prepares the toolbar's menu.
        refreshFocus();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's back arrow acts like the system back button.
                CallCenterFragment.this.getActivity().onBackPressed();
            }
        });
    }
    @Override
    protected View getFocusView() {
        // Returns no specific view for focus.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            // Reads the toolbar title aloud each time the fragment resumes, for accessibility
            // services.
            AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void refreshFocus() {
        // Invalidating the menu needs a live activity, so this is skipped when there is none or
        // the fragment is detached.
        if (getActivity() != null && !isDetached()) {
            ((FragmentActivity) getActivity()).supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            // Toolbar menus are not driven by the activity's menu calls, so the menu is prepared
            // here directly.
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    /**
     * Sets or resets selected status based on the call center session id.
     * 
     */
    void refreshSelectedStatus() {
        // Clears the description when the session id matches none of the statuses.
        if (callCenterService != null) {
            selectedStatus = getCurrentStatus();
            if (selectedStatus != null) {
                statusDescription.setText(selectedStatus.getDescription());
            } else {
                statusDescription.setText("");
            }
        }
    }

    /**
     * Returns the current status based on the call center session id.
     * 
     * @return the current status
     */
    final CallCenterStatus getCurrentStatus() {
        // Returns null when statusItems is null, or when the session id is null or matches no
        // status name exactly.
        return findStatusByName(callCenterService.getSessionId());
    }

    /**
     * Stores the status in the manager before running the check, so the background update sends
     * it. It also needs statusDescription, which exists only in the non-basic layout.
     */
    protected void selectStatus(CallCenterStatus status) {
        selectedStatus = status;
        callCenterService.setSessionValue(status.getName());
        statusDescription.setText(status.getDescription());
        runStatusCheck();
    }

    private void runStatusCheck() {
        // The wait dialog stays up until LoadStatusTask finishes.
        showLoadingDialog();
        new LoadStatusTask().execute();
    }

    /**
     * Tries to dismiss code dialog if this one is showing.
     */
    protected void dismissCodesDialog() {
        // Does nothing when no codes dialog was built or it is already closed.
        if (codesDialog != null && codesDialog.isShowing()) {
            codesDialog.dismiss();
        }
    }

    @Override
    public void onAvailabilityChanged(int item) {
        // Called by QueueAdapter when a queue's availability is switched. The change is stored,
        // then sent by the same status check.
        callCenterService.toggleLine(item);
        runStatusCheck();
    }

    /**
     * Shows the XSI problem dialog. On dismissal it either finishes the activity or refreshes queues and status.
     */
    private void showProblemDialog(final boolean finishOnDismiss) {
        // Returns without a dialog when the fragment has no activity or is detached, since the
        // dialog needs an activity.
        FragmentActivity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        builder.setMessage(getString(R.string.call_center_xsi_problem));
        CustomDialog dlg = builder.create();
        dlg.setCancelable(true);
        // The action runs on dismissal, so it happens whichever way the dialog is closed.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finishOnDismiss) {
                    FragmentActivity activity = getActivity();
                    if (activity == null || isDetached()) {
                        return;
                    }

                    // A failed first connect leaves nothing to show, so the whole activity is
                    // closed.
                    activity.finish();
                } else {
                    // No adapter exists when no queues are assigned
                    if (queueAdapter != null) {
                        // After a failed update, the queues are reloaded from the manager's
                        // current lines.
                        queueAdapter.setQueues(callCenterService.getLines());
                    }

                    if (!XsiSessionManager.isCallCenterBasic()) {
                        // Re-reads the status the manager holds and points the spinner back to it.
                        selectedStatus = getCurrentStatus();
                        if (selectedStatus != null && "Unavailable".equals(selectedStatus.getName())) {
                            // Shows the code the manager holds for Unavailable.
                            statusAdapter.setUnavailableCode(callCenterService.getCurrentValue());
                        }

                        statusSpinner.setSelection(statusItems.indexOf(selectedStatus), false);
                        refreshSelectedStatus();
                    }
                }
            }
        });

        dlg.show();
    }

    /**
     * Connects and loads the queues. A true result builds the screen, and false closes it through
     * the problem dialog.
     */
    private final class LoadQueuesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            return callCenterService.connect();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    // Dismissal errors are ignored, so a failure here cannot stop the results from
                    // being shown.
                    loadingDialog.dismiss();
                } catch (Exception ignored) {
                }
            }

            if (result) {

                FragmentActivity activity = getActivity();
                // The task can finish after the fragment has left its activity, and then nothing
                // is built.
                if (activity == null || isDetached()) {
                    return;
                }

                queuesList = (ListView) getView().findViewById(R.id.queues);
                if (callCenterService.getLines().isEmpty()) {
                    TextView noQueuesAssigned = (TextView) getView().findViewById(R.id.noQueuesAssigned);
                    noQueuesAssigned.setVisibility(View.VISIBLE);
                } else {
                    queueAdapter = new QueueAdapter(activity, callCenterService.getLines(), CallCenterFragment.this);
                }
                // With no queues the adapter is null, so the list stays empty and the "no queues"
                // text is shown instead.
                queuesList.setAdapter(queueAdapter);

                // Basic call centers get only the queue list, with no status controls.
                if (!XsiSessionManager.isCallCenterBasic()) {
                    statusDescription = (TextView) getView().findViewById(R.id.status_description);
                    statusSpinner = (CallCenterStatusSpinner) getView().findViewById(R.id.status_spinner);
                    LinearLayout statusLayout = (LinearLayout) getView().findViewById(R.id.status_layout);
                    statusLayout.setVisibility(View.VISIBLE);

                    statusItems = new ArrayList<>();

                    // These names must match the session ids the manager uses, such as
                    // "Unavailable", for getCurrentStatus() to find them.
                    statusItems.add(new CallCenterStatus("Sign-In", R.string.call_center_signed_in, R.string.signed_in_exlanatory_text));
                    statusItems.add(new CallCenterStatus("Sign-Out", R.string.call_center_signed_out, R.string.signed_out_explanatory_text));
                    statusItems.add(new CallCenterStatus("Available", R.string.call_center_available, R.string.available_explanatory_text));
                    statusItems.add(new CallCenterStatus("Unavailable", R.string.call_center_unavailable, R.string.unavailable_explanatory_text));
                    statusItems.add(new CallCenterStatus("Wrap-Up", R.string.call_center_wrapping_up, R.string.wrapping_up_explanatory_text));

                    statusAdapter = new CallCenterSpinnerAdapter(activity, statusItems);
                    statusSpinner.setAdapter(statusAdapter);
                    // When the agent is already Unavailable, the spinner shows the current code.
                    if ("Unavailable".equals(callCenterService.getSessionId())) {
                        statusAdapter.setUnavailableCode(callCenterService.getCurrentValue());
                    }

                    refreshSelectedStatus();
                    // The spinner is set to the current status before the listener is attached.
                    statusSpinner.setSelection(statusItems.indexOf(selectedStatus), false);
                    statusSpinner.setItemSelectedListener(statusSelectedListener);
                }
            } else {
                // The connect failed, so the problem dialog will finish the activity when
                // dismissed.
                showProblemDialog(true);
            }
        }
    }

    /**
     * Sends the status and queue changes stored in the manager. On failure the screen is reloaded
     * from the manager's state.
     */
    private final class LoadStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            return callCenterService.updateSession();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ignored) {
                }
            }

            if (!result) {
                // Passing false keeps the activity open and restores the queues and spinner from
                // the manager.
                showProblemDialog(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Resets the shared manager before the fragment is destroyed.
        callCenterService.reset();
        super.onDestroy();
    }

    private void showLoadingDialog() {
        // The message is read before the activity check.
        String message = getString(R.string.please_wait);

        FragmentActivity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        // A dialog that is already showing is reused, so repeated checks never stack dialogs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        loadingDialog = ProgressDialog.show(activity, "", message, true);
    }

    private CallCenterStatus findStatusByName(String name) {
        if (statusItems != null) {
            for (CallCenterStatus callCenterStatus : statusItems) {
                // Matching is exact and case sensitive, and a null name matches nothing.
                if (callCenterStatus.getName().equals(name)) {
                    return callCenterStatus;
                }
            }
        }
        return null;
    }
}
