package com.belrito.android.common.activity.call;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrito.android.common.activity.view.CallControlGridBase;
import com.belrito.android.common.activity.view.CallControlGridButton;
import com.belrito.android.support.Logger2;
import com.belrito.android.helpers.ButtonDrawables;

import org.belrito.android.common.R;

import java.util.List;

/**
 * Call control fragment
 *
 */
public abstract class CallControlFragment extends FocusFragment implements View.OnClickListener, View.OnKeyListener {
	
	private static final String TAG = Logger2.getTag(CallControlFragment.class);
	
	//audio control id
	private int			audioButtonId	= R.drawable.call_btn_speaker;
	protected CallControlListener 	callListener;
	private com.belrito.android.common.activity.CallActionListener		buttonListener;
	
	private RelativeLayout 	controlContainer;
	
	protected RelativeLayout swapCameraButton;
	private View					securitySpacer;
	
	/**
	 * -1 hides the quality icon. The value is kept so onViewCreated can reapply it once the icon
	 * exists.
	 */
	private int				qualityLevel = -1;
	private TextView			clockView;
	
	private boolean 			hideWhenIdle;
	/**
	 * These cache the enabled states last passed to updateGrid, so applyCallState can reapply
	 * them.
	 */
	private boolean 			gridFirstEnabled = true;
	private boolean 			gridSecondEnabled = true;
	
	/**
	 * Kept because setClockText may be called before the clock view exists.
	 */
	private String				clockText;
	private ImageView 			qualityIcon;
	
	protected boolean 			hasMultipleCameras;
	private boolean 			hasCallSecurity;
	protected boolean				swapEnabled;
	
	public interface CallControlListener {
		/**
		 * Called on a menu action such as back or camera
		 */
		void onMenuAction(int action);
		
		
		void onControlClicked(View view);
	}

	protected CallControlGridBase controlGrid;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call_control_fragment, container, false);
	}

	@Override
	/**
	 * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state has been restored in to the view.
	 */
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//add designated view into container
		View control = getActivity().getLayoutInflater().inflate(getLayoutResId(), null, false);
		controlContainer = (RelativeLayout)view.findViewById(R.id.control_container);
		controlContainer.removeAllViews();
		controlContainer.addView(control);
		
		//get controls
		controlGrid = (CallControlGridBase)view.findViewById(R.id.callControlGrid);
		controlGrid.setOnClickListener(this);
		
		swapCameraButton = (RelativeLayout)view.findViewById(R.id.btn_swap_camera);
		swapCameraButton.setBackground(ButtonDrawables.getRoundedButtonDrawable(getContext()));
		swapCameraButton.setOnClickListener(this);
		
		//show or hide items based on call state
		Bundle args = getArguments();
		// Without arguments the fragment assumes a single camera and no call security, so the
		// security spacer is hidden.
		if (args != null) {
			hasMultipleCameras = getArguments().getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
			hasCallSecurity = getArguments().getBoolean("EXTRA_HAS_CALL_SECURITY");
		} else {
			hasMultipleCameras = false;
			hasCallSecurity = false;
		}
		
		securitySpacer = view.findViewById(R.id.securitySpacer);
		securitySpacer.setVisibility(hasCallSecurity ? View.VISIBLE : View.GONE);
		
		//start the timer to auto hide view when no action
		scheduleAutoHide();
		
		//key listener to support back button
		view.setOnKeyListener(this);
		
		//clock and quality indicator
		clockView = (TextView)view.findViewById(R.id.call_clock);
		clockView.setText(clockText);
		
		qualityIcon = (ImageView)view.findViewById(R.id.call_quality);
		// Reapplies the cached level. setQualityLevel calls getString, so the fragment must be
		// attached.
		setQualityLevel(qualityLevel);
		
	}
	
	/**
	 * Apply call state like mute, hold,... from the arguments
	 */
	public void applyCallState()
	{
		Bundle args = getArguments();
		if (args != null) {
			
			boolean hasBluetooth = args.getBoolean("hasBluetooth");
			boolean isSpeakerOn = args.getBoolean("isSpeakerOn");
			// The speaker button is shown as selected only when no bluetooth device is present.
			setSpeakerOn(!hasBluetooth && isSpeakerOn);
			boolean isBluetooth = args.getBoolean("isBluetooth");
			
			//audio
			if (hasBluetooth)
			{
				// Priority: bluetooth icon, then handset when bluetooth is present and the speaker
				// is off, otherwise speaker. Without bluetooth the speaker icon is used even when
				// the speaker is off.
				if (isBluetooth) audioButtonId = R.drawable.call_btn_bluetooth;
				else if (!isSpeakerOn) audioButtonId = R.drawable.call_btn_handset;
				else audioButtonId = R.drawable.call_btn_speaker;
			}
			else audioButtonId = R.drawable.call_btn_speaker;
			
			controlGrid.setButtonEnabled(2, gridSecondEnabled);
			// Passing -1 for both resources sends no accessibility state or click resource.
			controlGrid.updateAudioButton(audioButtonId, -1, -1, gridFirstEnabled);
		
			//call state 
			boolean isTestCall = args.getBoolean("isTestCall");
			// The key is read exactly as written, so the sender must use the same spelling. Early
			// media disables every control.
			if (args.getBoolean("isEarlyMEdia"))
			{
				setMuted(false);
				setHeld(false);
				setSecurityEnabled(false);
				setRemoteHoldEnabled(false);
				setMuteEnabled(false);
				setSwapCameraEnabled(false);
				setControlsEnabled(false);
			} else {
				setMuted(args.getBoolean("isMuted"));
				setSecurityEnabled(args.getBoolean("hasTransferTalkFirst"));
				boolean isOnHold = args.getBoolean("isOnHold");
				setHeld(isOnHold);
				
				setMuteEnabled(!isOnHold);
				// setHoldEnabled targets grid button 2, the same button set at 436, so here the
				// hold state overrides the cached value.
				setHoldEnabled(!isOnHold);
				setSwapCameraEnabled(!isOnHold);
				// For a test call setControlsEnabled is not called, so the controls keep their
				// previous state.
				if (isTestCall) setRemoteHoldEnabled(false); //disable remote hold for test call
				else {
					boolean isRemoteHold = args.getBoolean("isRemoteHold");
					setRemoteHoldEnabled(!isRemoteHold);
					setControlsEnabled(!isOnHold && !isRemoteHold);
				}
			}
			// The grid key listener is attached only when arguments exist.
			controlGrid.setButtonsOnKeyListener(this);
		}
	}
	
	
	/**
	 * Update speaker button
	 * @param audioButtonId the audio button drawable
	 * @param isMute enabled state passed to the audio button
	 * @param isSpeakerEnabled enabled state of the speaker button
	 * @param audioAccessibilityStateResId accessibility state resource
	 * @param clickResId click resource
	 */
	public final void updateGrid(int audioButtonId, boolean isMute, boolean isSpeakerEnabled, int audioAccessibilityStateResId, int clickResId)
	{
		this.audioButtonId = audioButtonId;
		gridFirstEnabled = isMute;
		gridSecondEnabled = isSpeakerEnabled;
		
		//speaker enabled state
		controlGrid.setButtonEnabled(2, gridSecondEnabled);
		controlGrid.updateAudioButton(audioButtonId, audioAccessibilityStateResId, clickResId, gridFirstEnabled);
	}
	
	@Override
	public void onDetach() {
		// Cancels any pending hide so the runnable does not fire after detach.
		cancelAutoHide();
		super.onDetach();
	}
	
	@Override
	public void onClick(View view) {
		//hide and show menu
		if (view == swapCameraButton) {
			scheduleAutoHide();
			
			//notify listener
			if (callListener != null) {
				callListener.onMenuAction(1);
			}
		} else if (view instanceof CallControlGridButton) {
			
			int type = ((CallControlGridButton)view).getType();
			// Types 0 and 1 restart the idle timer. Types 2 and 13 stop it so the menu stays
			// visible. Other types leave the timer alone. The listener is notified for every type.
			switch (type) {
			case 0:
			case 1:
				scheduleAutoHide();
				break;
			case 2:
				cancelAutoHide();
				break;
			case 13:
				cancelAutoHide();
				break;
			}
			
			//notify listener
			if (buttonListener != null) {
				buttonListener.onAction(type);
			}
		}
		else
		{
			//views passing the action in their tag
			Object o = view.getTag();
			if (o != null && o instanceof Integer) 
			{
				int type = (Integer)o;
				if (type == 14) {
					cancelAutoHide();
				}
				
				//notify listener
				if (buttonListener != null) {
					buttonListener.onAction(type);
				}
			}
		}
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		
		//auto dismiss
		cancelAutoHide();
		
		// Back or escape is consumed only on key-up. The matching key-down returns false and
		// passes on.
		if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			//notify listener
			if (callListener != null) {
				callListener.onMenuAction(0);
			}
			return true;
		}
		
		return false;
	}

	/**
	 * @return the layout id so subclasses to override to provide their own layout
	 */
	protected abstract int getLayoutResId();
	
	/**
	 * Set call controls enabled
	 */
	protected abstract void setControlsEnabled(boolean enabled);
	
	/**
	 * Set security button enabled
	 */
	protected abstract void setSecurityEnabled(boolean enabled);
	
	/**
	 * Re-update controls for specific group
	 */
	protected abstract void refreshControls();
	
	/**
	 * Set the link quality level and display quality icon
	 * @param qualityLevel 0, 1, 2
	 */
	public final void setQualityLevel(int qualityLevel) {
		
		this.qualityLevel = qualityLevel;
		
		//set icon
		int quality = -1;
		int hideShow = View.VISIBLE;
		String accessibilityState = getString(R.string.accessibility_callquality);
		
		switch (qualityLevel) {
		case 0:
			quality = R.drawable.call_quality_1;
			accessibilityState = accessibilityState + " " + getString(R.string.accessibility_callquality_low);
			break;
		case 1:
			quality = R.drawable.call_quality_2;
			accessibilityState = accessibilityState + " " + getString(R.string.accessibility_callquality_med);
			break;
		case 2:
			quality = R.drawable.call_quality_3;
			accessibilityState = accessibilityState + " " + getString(R.string.accessibility_callquality_hi);
			break;
		// Any other level, including -1, hides the icon and leaves its previous drawable in place.
		default:
			quality = -1;
			hideShow = View.GONE;
			break;
		}
		
		setQualityIcon(quality, hideShow, accessibilityState);
	}
	
	/**
	 * Change the clock text
	 * @param text the clock text
	 */
	public final void setClockText(String text) {
		this.clockText = text;
		// Before the view exists, only the text is stored; onViewCreated applies it.
		if (clockView != null) clockView.setText(clockText);
	}
	
	/**
	 * Whether hide full menu if idle to hide or show menu after a set amount
	 * @param hideWhenIdle true to auto hide
	 */
	public final void setHideWhenIdle(boolean hideWhenIdle) {
		this.hideWhenIdle = hideWhenIdle;
		// Takes effect at once. Turning it off cancels any pending hide, because scheduleAutoHide
		// cancels first.
		scheduleAutoHide();
	}
	
	/**
	 * Update the swap permission
	 * @param allow true to allow camera swap
	 */
	public final void setSwapAllowed(boolean allow) {
		// Swap stays off unless the arguments reported more than one camera. Before onViewCreated,
		// hasMultipleCameras is false.
		this.swapEnabled = allow && hasMultipleCameras;
		refreshControls();
	}

	/**
	 * @param listener the callListener to set
	 */
	public final void setCallListener(CallControlListener listener) {
		callListener = listener;
	}

	/**
	 * @param listener the buttonListener to set
	 */
	public final void setButtonListener(com.belrito.android.common.activity.CallActionListener listener) {
		buttonListener = listener;
	}
	
	/**
	 * Set the hold state
	 * @param isHeld true if held
	 */
	public final void setHeld(boolean isHeld) {
		controlGrid.setButtonSelected(1, isHeld);
	}

	/**
	 * Set the hold enabled
	 * @param isEnabled true to enable
	 */
	public final void setRemoteHoldEnabled(boolean isEnabled) {
		controlGrid.setButtonEnabled(1, isEnabled);
	}
	
	/**
	 * Set the mute state
	 * @param isMuted true if muted
	 */
	public final void setMuted(boolean isMuted) {
		controlGrid.setButtonSelected(0, isMuted);
	}
	
	/**
	 * Set the mute enabled
	 * @param isEnabled true to enable
	 */
	public final void setMuteEnabled(boolean isEnabled) {
		controlGrid.setButtonEnabled(0, isEnabled);
	}
	
	
	public abstract void setSpeakerMode(boolean isOn);
	
	/**
	 * @param isOn true to select the speaker button
	 */
	public final void setSpeakerOn(boolean isOn) {
		controlGrid.setButtonSelected(2, isOn);
	}
	
	/**
	 * Set the enabled state of the third grid button
	 * @param isEnabled true to enable
	 */
	public final void setHoldEnabled(boolean isEnabled) {
		controlGrid.setButtonEnabled(2, isEnabled);
	}
	
	/**
	 * Set the swap button
	 * @param state true to enable swap button, false otherwise
	 */
	public final void setSwapCameraEnabled(boolean state) {
		setViewEnabled(swapCameraButton, state);
	}
	
	/**
	 * Carries the unread chat count to the grid's chat button (CallFragment.updateChatBadge); the
	 * tablet grid shows none.
	 */
	public abstract void setAudioRoute(int routingMode);

	public abstract void setVideoMode(boolean isVideo);
	
	public abstract void onCallEnded();
	
	@Override
	protected final View getFocusView() {
		//don't force any focus to show keyboard for call control window
		return null;
	}

	@Override
	public final void refreshFocus()
	{
		//Do nothing
	}
	
	
	/**
	 * Delay before auto hiding the menu
	 */
	private static final int	HIDE_DELAY	= 4000;

	//helper object
	private Handler				handler2		= new Handler();
	private Runnable			hideRunnable	= new Runnable() {

		@Override
		public void run() {
			// Auto hide is reported as menu action 0, the same action as the back key.
			if (callListener != null) callListener.onMenuAction(0);
		}
	};

	/**
	 * Schedule auto hide menu if it's setup as auto hide
	 */
	private void scheduleAutoHide() {
		
		// Cancelling first keeps at most one hide pending, and each call restarts the full 4 s
		// delay.
		cancelAutoHide();
		
		//don't do auto hide while a spoken feedback accessibility service is enabled
		if (getActivity() == null) return;
		// Any enabled spoken-feedback service blocks auto hide, because the list is then
		// non-empty.
		AccessibilityManager accessManager = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> list = accessManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
		if (hideWhenIdle && list.isEmpty()) handler2.postDelayed(hideRunnable, HIDE_DELAY);
	}

	/**
	 * Cancel schedule
	 */
	private void cancelAutoHide() {
		handler2.removeCallbacks(hideRunnable);
	}
	
	/**
	 * Enable or disable a view and its direct children
	 * @param view the view
	 * @param enabled true to enable
	 */
	private void setViewEnabled(View view, boolean enabled)
	{
		if (view == null) return;
		view.setEnabled(enabled);
		view.setFocusable(enabled);
		// Listeners are re-registered on every call, so the view routes clicks and keys here
		// whether it is enabled or disabled.
		view.setOnClickListener(this);
		view.setOnKeyListener(this);
		
		//set children as well
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i=0; i<group.getChildCount(); i++)
			{
				View child = group.getChildAt(i);
				
				// Only direct children are changed, and only where their state differs. Their key
				// listener keeps back and escape handled when a child has focus.
				if (enabled != child.isEnabled()) child.setEnabled(enabled);
				if (enabled != child.isFocusable()) child.setFocusable(enabled);
				child.setOnKeyListener(this);
			}
		}
	}
	
	/**
	 * Helper to set quality icon and its level
	 * @param qualityIconRes icon resource, or -1 to keep the current one
	 * @param visibility icon visibility
	 * @param accessibilityState content description
	 */
	private void setQualityIcon(int qualityIconRes, int visibility, String accessibilityState)
	{
		if (qualityIcon == null) return;
		// -1 keeps the current drawable, so only visibility and the description change.
		if (qualityIconRes != -1) {
			qualityIcon.setImageResource(qualityIconRes);
		}
		
		qualityIcon.setVisibility(visibility);
		qualityIcon.setContentDescription(accessibilityState);
	}
	
	/**
	 * Enable or disable call controls
	 * @param isEnabled true to enable
	 */
	public final void setCallEnabled(boolean isEnabled)
	{
		//enable or disable call control
		setControlsEnabled(isEnabled);
	}

}
