/*
 * Base layout for a row or grid of in-call control buttons. setupButtons maps each button type to
 * its icon, view id, label and description resources and passes each result to the subclass's
 * addButton. The other methods later find those buttons, either by view tag or by scanning the
 * buttons map for a type, and change their icon, state, unread count or key listener. This class
 * only reads buttons and primaryButton; nothing here adds to buttons or assigns primaryButton.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.common.resources.ResourceIds;

import java.util.Map;
import java.util.TreeMap;

public abstract class CallControlGridBase extends LinearLayout
{
	protected Context context;
	protected ImageButton primaryButton;
	/**
	 * The scans below check getType() on each value rather than using the key, so key order only
	 * decides which match is found first.
	 */
	protected TreeMap<Integer, CallControlGridButton> buttons = new TreeMap<Integer, CallControlGridButton>();
	
	public CallControlGridBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Called once per entry with its 1-based position, the caller's map key, the type code and the
	 * resolved resources; any resource left unresolved arrives as -1.
	 */
	protected abstract void addButton(int id, int key, int icon, int view_id,
			int type,
			boolean is_toggable, int label_id, int desc_label_id);

	protected final void setupButtons(TreeMap<Integer, Integer> buttonList)
	{
		// Positions follow the map's ascending key order, not the type. Example: {3→4, 7→0} gives
		// addButton(1, 3, dialpad…, type 4) and then addButton(2, 7, mute…, type 0).
		int keyCounter = 1;
		for (Map.Entry<Integer, Integer> entry : buttonList.entrySet())
		{
			Integer button = entry.getValue();

			int label = -1;
			int description = -1;
			int icon = -1;
			int view_id = -1;
			boolean show_toggle = false;
			
			// Only type 2 (speaker) can set a description; every other type leaves it at -1. An
			// unknown type falls to default and is still added, with every resource at -1.
			switch(button) {
				case 2: // speaker
				{
					//override speaker button icon and label to reflect different audio outputs
					CallController controller = CallController.getInstance();
					// With a Bluetooth device present the button becomes an audio-source selector.
					// The label is fixed, and the icon and description show the current route,
					// checked in order Bluetooth, then speaker, then handset; it is not shown as a
					// toggle.
					if (controller.isBluetoothDeviceAvailable())
					{
						//update button label description on speaker button
						label = ResourceIds.String.btn_call_audio_source;
						//update button icon and description
						if (controller.isAudioThroughBluetooth())
						{
							icon = ResourceIds.Drawable.call_btn_bluetooth;
							description = ResourceIds.String.btn_call_bluetooth;
						}
						else if (controller.getSpeakerOn())
						{
							icon = ResourceIds.Drawable.call_btn_speaker;
							description = ResourceIds.String.btn_call_speaker_value;
						}
						else
						{
							icon = ResourceIds.Drawable.call_btn_handset;
							description = ResourceIds.String.btn_call_handset;
						}
					}
					else
					{
						// Without Bluetooth it is a plain speaker on/off toggle, and description
						// stays -1.
						icon = ResourceIds.Drawable.call_btn_speaker;
						label = ResourceIds.String.btn_call_speaker_value;
						show_toggle = true;
					}
					view_id = ResourceIds.Id.video_call_control_speaker;
					break;
				}
				case 0: // mute
				{
					icon = ResourceIds.Drawable.call_btn_mute;
					view_id = ResourceIds.Id.video_call_control_mute;
					label = ResourceIds.String.btn_call_mute_value;
					show_toggle = true;
					break;
				}
				case 1: // hold
				{
					icon = ResourceIds.Drawable.call_btn_hold;
					view_id = ResourceIds.Id.video_call_control_hold;
					label = ResourceIds.String.btn_call_hold_value;
					break;
				}
				case 6: // swap
				{
					icon = ResourceIds.Drawable.call_btn_swapcall;
					view_id = ResourceIds.Id.video_call_control_swapcall;
					label = ResourceIds.String.btn_call_swap_value;
					break;
				}
				case 4: // dialpad
				{
					icon = ResourceIds.Drawable.call_btn_dialpad;
					view_id = ResourceIds.Id.video_call_control_dialpad;
					label = ResourceIds.String.btn_call_keypad_value;
					break;
				}
				case 5: // new call
				{
					icon = ResourceIds.Drawable.call_btn_add;
					view_id = ResourceIds.Id.video_call_control_newcall;
					label = ResourceIds.String.new_call;
					break;
				}
				case 8: // add participant
				{
					icon = ResourceIds.Drawable.call_btn_conference;
					view_id = ResourceIds.Id.video_call_control_add_participant;
					label = ResourceIds.String.btn_call_add_participant;
					break;
				}
				case 9: // transfer
				{
					icon = ResourceIds.Drawable.call_btn_transfer;
					view_id = ResourceIds.Id.video_call_control_transfer;
					label = ResourceIds.String.transfer;
					break;
				}
				case 10: // conference
				{
					icon = ResourceIds.Drawable.call_btn_conference;
					view_id = ResourceIds.Id.video_call_control_conference;
					label = ResourceIds.String.conference;
					break;
				}
				case 7: // merge
				{
					icon = ResourceIds.Drawable.call_btn_merge;
					view_id = ResourceIds.Id.video_call_control_merge;
					label = ResourceIds.String.btn_call_merge_value;
					break;
				}
				case 11: // manage conference
				{
					icon = ResourceIds.Drawable.call_btn_participants;
					view_id = ResourceIds.Id.video_call_control_participants;
					label = ResourceIds.String.btn_manage_conference_value;
					break;
				}
				case 13: // overflow menu
				{
					icon = ResourceIds.Drawable.incall_overflow;
					view_id = ResourceIds.Id.video_call_control_overflow;
					label = ResourceIds.String.accessibility_moreoptions;
					break;
				}
				case 3: // add video
				{
					icon = ResourceIds.Drawable.call_btn_addvideo;
					view_id = ResourceIds.Id.video_call_control_addvideo;
					label = ResourceIds.String.btn_call_add_video;
					break;
				}
				case 12: // voice only
				{
					icon = ResourceIds.Drawable.call_btn_novideo;
					view_id = ResourceIds.Id.video_call_control_voiceonly;
					label = ResourceIds.String.video_menu_title_voiceonly;
					break;
				}
				case 18: // chat
				{
					icon = ResourceIds.Drawable.incall_chat;
					view_id = ResourceIds.Id.video_call_control_chat;
					label = ResourceIds.String.accessibility_chatlist;
					break;
				}
				default:
				{
					break;
				}
			}
			addButton(keyCounter, entry.getKey(), icon, view_id, entry.getValue(), show_toggle, label, description);
			keyCounter++;
		}
	}
	
	public abstract void setup();
	
	/**
	 * Update the audio button based on current audio source choice
	 */
	public final void updateAudioButton(
			int icon,
			int label,
			int description,
			boolean is_toggable)
	{
		// Linear scan: only the first button of type 2 is updated, and nothing happens if none
		// exists.
		for (Map.Entry<Integer, CallControlGridButton> button : buttons.entrySet())
		{
			// 2 is the speaker / audio source button
			if (2 == button.getValue().getType())
			{
				button.getValue().updateState(icon, is_toggable, label, description);
				break;
			}
		}
	}
	
	public final void setButtonEnabled(int buttonId, boolean enable)
	{
		// findViewWithTag compares the boxed buttonId with each view's tag using equals, so it
		// only matches views tagged with an Integer of that value. The cast assumes the match is a
		// CallControlGridButton.
		CallControlGridButton view = (CallControlGridButton)findViewWithTag(buttonId);
		if (view != null)
		{
			view.setEnabled(enable);
			// Focusability follows the enabled state, so focus navigation skips disabled buttons.
			view.setFocusable(enable);
		}
	}
	
	public final void setButtonSelected(int buttonId, boolean isSelected)
	{
		CallControlGridButton button = (CallControlGridButton)findViewWithTag(buttonId);
		if (button != null) {
			button.setSelected(isSelected);
		}
	}
	public final void setChatUnreadCount(int count) {
		// Same first-match scan as updateAudioButton, for type 18.
		for (Map.Entry<Integer, CallControlGridButton> button : buttons.entrySet())
		{
			// 18 is the chat button
			if (18 == button.getValue().getType())
			{
				button.getValue().setUnreadCount(count);
				break;
			}
		}
	}
	
	public final void setButtonsOnKeyListener(View.OnKeyListener listener)
	{
		// primaryButton must be assigned before this is called; the listener is then also set on
		// every entry in buttons.
		primaryButton.setOnKeyListener(listener);
		for (Integer key : buttons.keySet())
		{
			buttons.get(key).setOnKeyListener(listener);
		}
	}
}
