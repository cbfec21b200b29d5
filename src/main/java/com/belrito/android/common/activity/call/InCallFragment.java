/*
 * Shows the XSI in-call screen: the current party's name and number, a status label or running
 * clock, one background call row on non-tablet layouts, a grid of call controls and a dialog for a
 * waiting call. The fragment sets itself as the XSI call manager's UI listener in onCreate and
 * removes itself in onDestroy. Call events are posted to the UI thread and end in refreshCalls,
 * which onResume also runs. Grid taps arrive through onAction and go to the call manager or
 * CallController; holdDialog is the one dialog state kept across refreshes.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.CallSurfaceController;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.view.CallBackgroundItemView;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.callfeatures.CallFunctionManager2;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;

import org.belrito.app.resources.R;

import java.util.ArrayList;

/**
 * Plays three listener roles: view clicks (only the hangup button), grid actions from IncallGrid,
 * and XSI call events from the call manager.
 */
public class InCallFragment extends FocusFragment implements View.OnClickListener, CallActionListener, XsiCallEventsListener {

	protected static final String logTag = Logger2.getTag(InCallFragment.class);

	// views
	private RelativeLayout callBar;
	private TextView displayNameText, displayMobileText, statusText, clockText, participantCountText;
	private ImageView avatarIcon;
	/**
	 * The code calls layoutButtons after every change it makes to the grid's buttons; button 1
	 * carries the hold state.
	 */
	private IncallGrid controls;
	private View hangupButton;
	private LinearLayout waitingCallsLayout;
	/**
	 * The waiting-call dialog currently shown, or null; showWaitingCallDialog sets it and
	 * dismissWaitingDialog clears it.
	 */
	private Dialog holdDialog;
	/**
	 * Shared singleton that the grid uses as its model; updateControls pushes the conference,
	 * background-call and control-enabled flags into it.
	 */
	private CallFunctionManager2 callStateTracker;

	@Override
	protected final View getFocusView() {
		// Returns null, so this fragment supplies no focus view.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register for call events
		CallController.getInstance().getXsiCallManager().setUIListener(InCallFragment.this);

		// Fetched once here, before any view exists, so that onViewCreated can hand it to the
		// grid.
		callStateTracker = CallFunctionManager2.getInstance();
	}

	@Override
	public void onDestroy() {

		// detach UI listener
		CallController.getInstance().getXsiCallManager().removeUIListener();
		// Closes any waiting-call dialog so it does not stay on screen after the fragment is gone.
		dismissWaitingDialog();

		super.onDestroy();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment framework adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.call, container, false);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger2.log(logTag, "[xsi-call-fragment] onViewCreated()#started");

		// call status
		callBar = view.findViewById(R.id.call_bar);
		callBar.setBackground(ButtonDrawables.getOverlayButtonDrawable(getContext()));
		displayNameText = view.findViewById(R.id.tv_call_displayname);
		displayMobileText = view.findViewById(R.id.tv_call_displaymobile);
		participantCountText = view.findViewById(R.id.participant_count);
		statusText = view.findViewById(R.id.tv_call_status);
		clockText = view.findViewById(R.id.tv_call_clock);
		waitingCallsLayout = view.findViewById(R.id.waiting_calls_layout);
		avatarIcon = view.findViewById(R.id.icon_avatar);
		hangupButton = view.findViewById(R.id.btn_call_hangup);
		hangupButton.setOnClickListener(this);

		// xsi controls
		controls = view.findViewById(R.id.gridControls);
		controls.setCallModel(callStateTracker);
		controls.setClickListener(InCallFragment.this);

		// Laid out only after the model and click listener are set, so the first layout already
		// uses the tracker's state.
		controls.layoutButtons();
		((LinearLayout) view.findViewById(R.id.transferCallControls)).setVisibility(View.GONE);
		((ImageButton) view.findViewById(R.id.callOverflow)).setVisibility(View.INVISIBLE);
		((RelativeLayout) view.findViewById(R.id.chat_layout)).setVisibility(View.INVISIBLE);

		View mLeftMargin = view.findViewById(R.id.leftMargin);
		View mRightMargin = view.findViewById(R.id.rightMargin);
		View mPaddingMobile = view.findViewById(R.id.paddingMobile);
		ImageView callQualityIcon = view.findViewById(R.id.call_quality);
		Context context = callQualityIcon.getContext();
		callQualityIcon.setImageDrawable(UiUtils.tintDrawable(context,
					R.drawable.xsi_call,
					ContextCompat.getColor(context, R.color.call_white)));
		callQualityIcon.setVisibility(View.VISIBLE);

		// Tablets show the side margins and hide the mobile padding, and phones do the reverse;
		// rebuildBackgroundCalls2 makes the same split.
		if (CallController.getInstance().isTabletSpecific()) {
			mLeftMargin.setVisibility(View.VISIBLE);
			mRightMargin.setVisibility(View.VISIBLE);
			mPaddingMobile.setVisibility(View.GONE);
		} else {
			mLeftMargin.setVisibility(View.GONE);
			mRightMargin.setVisibility(View.GONE);
			mPaddingMobile.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads both calls from the manager so the screen catches up with changes made while
		// paused; if there is no current call, this ends the call.
		refreshCalls(CallController.getInstance().getXsiCallManager().getCurrentCall(),
		CallController.getInstance().getXsiCallManager().getBackgroundCall());
	}

	@Override
	public final void onAction(int actionId) {
		// Ids not listed here fall through and do nothing.
		switch (actionId) {
			case 1: // hold
				// Disables the hold button before sending the toggle; onHoldStateChanged later
				// sets the enabled state again from the call.
				controls.setButtonEnabled(1, false);
				// update buttons immediately
				controls.layoutButtons();

				// send hold toggle request
				CallController.getInstance().getXsiCallManager().toggleHold();
				break;

			// Ids 8 and 10 take the same path, a conference request to CallController.
			case 8:
			case 10:
				CallController.getInstance().requestXsiConference();
				break;

			case 6: // swap
				CallController.getInstance().getXsiCallManager().swap(getActivity());
				break;

			case 7: // conference
				// With an existing conference, a participant is added; otherwise the current and
				// background calls are merged.
				if (CallController.getInstance().getXsiCallManager().hasConference()) {
					CallController.getInstance().getXsiCallManager().addParticipant(getActivity());
				} else {
					CallController.getInstance().getXsiCallManager().merge(getActivity());
				}
				break;

			case 9: // transfer
				// With no background call, the transfer goes straight to a new-number request;
				// with one, a menu of targets is shown.
				if (CallController.getInstance().getXsiCallManager().hasBackgroundCall()) {
					final ArrayList<ActionItem> transferMenuItems = new ArrayList<ActionItem>();

					final CustomDialog dialog;
					final AdapterView.OnItemClickListener menuListener;

					FragmentActivity activity = getActivity();
					// The menu is built only while attached to an activity; otherwise the tap has
					// no effect.
					if (activity != null && isDetached() == false) {

						final XsiCall backgroundCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();
						String backCallName;
						// If formatting the label with the background call's name throws, the
						// unformatted string is used instead.
						try {
							backCallName = getString(R.string.transfer_to_user, backgroundCall.getDisplayName());
						} catch (Exception e) {
							backCallName = getString(R.string.transfer_to_user);
						}

						// item type 0: transfer to the background call, 1: transfer to a new number
						if (backgroundCall.isConference() == false) {
							transferMenuItems.add(new ActionItem(backCallName, 0));
						}
						transferMenuItems.add(new ActionItem(getString(R.string.transfer_to_new), 1));

						ItemListAdapter adapter = new ItemListAdapter(activity, transferMenuItems);
						ListView menuList = new ListView(activity);
						menuList.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
						menuList.setDividerHeight(1);
						menuList.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
						menuList.setAdapter(adapter);

						final CustomDialog.DialogBuilder customDialogBuilder = new CustomDialog.DialogBuilder(activity);
						customDialogBuilder.setTitle(R.string.transfer).setCustomView(menuList).setCancelable(true).hideButtons();
						dialog = customDialogBuilder.create();

						menuListener = new AdapterView.OnItemClickListener() {

							@Override
							public final void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
								// Dispatches on the entry's type, not its position: for a
								// conference background call, position 0 holds type 1.
								switch (adapter.getEntry(position).getType()) {
								case 0:
									CallController.getInstance().getXsiCallManager().startTransferToBackgroundCall(getActivity());
									break;

								case 1:
									CallController.getInstance().requestXsiTransfer();
									break;
								}
								// The dialog is dismissed after any pick, including a type that
								// matches no case.
								dialog.dismiss();
							}
						};

						menuList.setOnItemClickListener(menuListener);
						dialog.show();
					}
				} else {
					CallController.getInstance().requestXsiTransfer();
				}
		}
	}

	/**
	 * Refresh the call state based on XSI notification
	 */
	private void refreshCalls(XsiCall currentCall, XsiCall backgroundCall) {
		// The waiting call is read from the manager, not passed in like the other two.
		XsiCall waitingCall = CallController.getInstance().getXsiCallManager().getWaitingCall();
		// With no current call, only endCall runs; no view is updated.
		if (currentCall == null) {
			// no current call, end the call in the controller
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		} else {
			// already in a call
			updateCallInfo(currentCall);

			// setup the call control state
			rebuildBackgroundCalls2(backgroundCall);
			// Order is call info, background row, grid flags, hold state, then the waiting dialog.
			updateControls();

			onHoldStateChanged(currentCall);
			// Any old dialog is closed before a new one is shown, so each refresh leaves at most
			// one dialog, built for the current waiting call; two refreshes with the same waiting
			// call close and recreate it.
			dismissWaitingDialog();
			if (waitingCall != null) {
				showWaitingCallDialog(waitingCall.getCallId(), waitingCall);
			}

		}
	}

	private void dismissWaitingDialog() {
		// Can be called when nothing is shown; setting the field to null makes a second call a
		// no-op.
		if (holdDialog != null) {
			holdDialog.dismiss();
			holdDialog = null;
		}
	}

	private void updateCallInfo(XsiCall currentCall) {

		displayNameText.setText(currentCall.getDisplayName());
		displayMobileText.setText(currentCall.getDisplayNumber());

		// setup group call label if necessary
		if (currentCall.isConference()) {
			avatarIcon.setVisibility(View.VISIBLE);
			avatarIcon.setImageResource(R.drawable.call_btn_participants);
		} else {
			avatarIcon.setVisibility(View.INVISIBLE);
		}

		// An alerting call shows the status label and hides the clock; otherwise the clock is
		// shown and onTimeChanged fills its text.
		if (currentCall.isAlerting()) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.callingnull);
			clockText.setVisibility(View.GONE);
		} else {
			statusText.setVisibility(View.GONE);
			clockText.setVisibility(View.VISIBLE);
		}
	}

	private void rebuildBackgroundCalls2(XsiCall backgroundCalls) {
		Logger2.log(logTag, "[xsi-call-fragment] rebuildBackgroundCalls()");

		// On tablets the background row container is not touched here.
		if (!CallController.getInstance().isTabletSpecific()) {
			// Clears old rows first, so the layout never holds more than one background call row.
			waitingCallsLayout.removeAllViews();
			if (backgroundCalls == null) {
				waitingCallsLayout.setVisibility(View.GONE);
			} else {
				// Built with the controller's context rather than the fragment's.
				final CallBackgroundItemView backgroundCallView = new CallBackgroundItemView(CallController.getInstance().getContext());
				// call state
				int callStateResId = 3;
				if (backgroundCalls.isAlerting()) {
					callStateResId = 1;
				} else if (backgroundCalls.isActive()) {
					callStateResId = 2;
				}
				// Tagged with the call id so the row can be matched to its call.
				backgroundCallView.setTag(backgroundCalls.getCallId());
				backgroundCallView.bindCallDetails(backgroundCalls.getDisplayName(), backgroundCalls.getDisplayNumber(), callStateResId);
				waitingCallsLayout.addView(backgroundCallView);
				waitingCallsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateControls() {
		// Reads three flags from the call manager, stores them in the tracker the grid uses, then
		// relays the grid out.
		callStateTracker.setCallState(CallController.getInstance().getXsiCallManager().hasConference(),
				CallController.getInstance().getXsiCallManager().hasBackgroundCall(),
				CallController.getInstance().getXsiCallManager().isCallControlEnabled());
		controls.layoutButtons();
	}

	/**
	 * Handle the user hanging up the call via the UI
	 */
	@Override
	public void onClick(View view) {
		// Only the hangup button is handled here. Grid buttons arrive through onAction.
		if (view == hangupButton) {
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		}
	}

	@Override
	public void onHoldStateChanged(final XsiCall call) {
		// This callback and the three below it change views, so their work is posted through
		// runOnUiThread2.
		runOnUiThread2(new Runnable() {
			@Override
			public void run() {
				// A remote hold is checked first and leaves the button selected but disabled with
				// the on-hold label. A local hold keeps it selected and enabled with the resume
				// label. Otherwise the button is unselected and enabled with the hold label.
				if (call.isRemotelyHeld()) {
					int textResId = R.string.onhold_uppercase;
					Logger2.log(logTag, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + false + " selectedFlag=" + true + " textId=" + textResId);
					controls.setButtonSelected(1, true);
					controls.setButtonEnabled(1, false);
					if (textResId > 0) {
						controls.setButtonValue(1, textResId);
					}
					controls.layoutButtons();

				} else if (call.isHeld()) {
					int textResId = R.string.btn_call_resume_value;
					Logger2.log(logTag, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + true + " selectedFlag=" + true + " textId=" + textResId);
					controls.setButtonSelected(1, true);
					controls.setButtonEnabled(1, true);

					if (textResId > 0) {
						controls.setButtonValue(1, textResId);
					}
					controls.layoutButtons();
				} else {
					int textResId = R.string.btn_call_hold_value;
					Logger2.log(logTag, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + true + " selectedFlag=" + false + " textId=" + textResId);
					controls.setButtonSelected(1, false);
					controls.setButtonEnabled(1, true);

					if (textResId > 0) {
						controls.setButtonValue(1, textResId);
					}
					controls.layoutButtons();
				}
			}
		});

	}

	@Override
	public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
		runOnUiThread2(new Runnable() {
			@Override
			public void run() {
				refreshCalls(currentCall, backgroundCall);
			}
		});
	}

	@Override
	public void onTimeChanged(final String time) {
		runOnUiThread2(new Runnable() {
			@Override
			public void run() {
				// Sets the clock text; updateCallInfo decides whether the clock is visible.
				clockText.setText(time);
			}
		});
	}

	@Override
	public void onWaitingCallTerminated() {
		runOnUiThread2(new Runnable() {
			@Override
			public void run() {
				// A waiting call that ends elsewhere closes its dialog here.
				dismissWaitingDialog();
			}
		});
	}

	@Override
	public final void refreshFocus() {
		// Does nothing when the fragment has no activity.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	private void showWaitingCallDialog(final String callId, XsiCall call) {
		// The view is built first because the dialog wraps it and bindIncomingCallView later fills
		// it.
		final View dialogView = CallSurfaceController.createIncomingCallView(getActivity());
		final CustomDialog dialog = CallSurfaceController.createIncomingCallDialog(getActivity(), dialogView);
		// Stored before showing so that dismissWaitingDialog and the next refresh can close it.
		holdDialog = dialog;

		View.OnClickListener acceptCallback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button closes the dialog first; accept passes the activity and the call id,
				// decline passes only the id.
				dialog.dismiss();
				CallController.getInstance().getXsiCallManager().acceptWaitingCall(getActivity(), callId);
			}
		};

		View.OnClickListener declineCallback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CallController.getInstance().getXsiCallManager().declineIncomingCall(callId);
			}
		};

		// Fills the dialog view with the waiting caller's name and number and wires the accept and
		// decline handlers.
		CallSurfaceController.bindIncomingCallView(false, call.getDisplayName(), call.getDisplayNumber(), dialogView, acceptCallback, null, declineCallback);

		holdDialog.show();
	}
}
