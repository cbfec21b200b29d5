/*
 * Builds and lays out the in-call action buttons from a CallFunctionSource. setCallModel must run
 * first: it shows the margin views only on tablets and creates an IncallGridButton for each
 * enabled code it knows, keyed in allButtons by the model's position key. layoutButtons then
 * copies the model's active keys into visibleButtons, places those buttons in two rows of three
 * and restores keyboard focus. The remaining setters change single buttons by type, and onClick
 * passes a button's type to the CallActionListener.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.callfeatures.CallFunctionSource;
import com.belrito.android.helpers.UiUtils;
import org.belrito.common.ui.R;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class IncallGrid extends LinearLayout implements View.OnClickListener {

	private final View leftMarginView;
	private final View rightMarginView;
	private final View bottomMarginView;
	private Context context;
	private CallFunctionSource callModel;
	private CallActionListener callListener;
	/**
	 * Every button made by setCallModel, keyed by the position key from getEnabledCodes; the
	 * TreeMap keeps the keys in ascending order.
	 */
	private TreeMap<Integer, IncallGridButton> allButtons = new TreeMap<Integer, IncallGridButton>();
	/**
	 * The buttons to place, under the same keys as in allButtons, so key order is layout order.
	 * addVisibleButton and removeVisibleButton only edit this map and do not re-lay out.
	 */
	TreeMap<Integer, IncallGridButton> visibleButtons = new TreeMap<Integer, IncallGridButton>();

	public IncallGrid(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout grid = (LinearLayout) inflater.inflate(R.layout.incall_grid, this, true);
		leftMarginView = grid.findViewById(R.id.leftMargin);
		rightMarginView = grid.findViewById(R.id.rightMargin);
		bottomMarginView = grid.findViewById(R.id.bottomMargin);
	}

	public final void setCallModel(CallFunctionSource callModel) {
		if (CallController.getInstance().isTabletSpecific()) {
			leftMarginView.setVisibility(View.VISIBLE);
			rightMarginView.setVisibility(View.VISIBLE);
			bottomMarginView.setVisibility(View.VISIBLE);
		} else {
			leftMarginView.setVisibility(View.GONE);
			rightMarginView.setVisibility(View.GONE);
			bottomMarginView.setVisibility(View.GONE);
		}

		this.callModel = callModel;

		// Each entry maps a position key to a button code. The code picks the icon, label and view
		// id below and is handed to the button.
		TreeMap<Integer, Integer> codes = callModel.getEnabledCodes();
		for (Map.Entry<Integer, Integer> entry : codes.entrySet()) {
			Integer code = entry.getValue();
			int icon = -1;
			int label = -1;
			int id = -1;
			boolean showNumber = false;
			switch (code) {
			case 0:
				icon = R.drawable.call_btn_mute;
				label = R.string.btn_call_mute_value;
				id = R.id.audio_call_control_mute;
				// Only the mute and speaker buttons pass showNumber as true.
				showNumber = true;
				break;
			case 2:
				icon = R.drawable.call_btn_speaker;
				label = R.string.btn_call_speaker_value;
				id = R.id.audio_call_control_speaker;
				showNumber = true;
				break;
			case 1:
				icon = R.drawable.call_btn_hold;
				label = R.string.btn_call_hold_value;
				id = R.id.audio_call_control_hold;
				break;
			case 3:
				icon = R.drawable.call_btn_addvideo;
				label = R.string.btn_call_add_video;
				id = R.id.audio_call_control_addvideo;
				break;
			case 4:
				icon = R.drawable.call_btn_dialpad;
				label = R.string.btn_call_keypad_value;
				id = R.id.audio_call_control_dialpad;
				break;
			case 5:
				icon = R.drawable.call_btn_add;
				label = R.string.new_call;
				id = R.id.audio_call_control_newcall;
				break;
			case 6:
				icon = R.drawable.call_btn_swapcall;
				label = R.string.swap;
				id = R.id.audio_call_control_swapcall;
				break;
			case 7:
				icon = R.drawable.call_btn_merge;
				label = R.string.btn_call_merge_value;
				id = R.id.audio_call_control_merge;
				break;
			case 8:
				icon = R.drawable.call_btn_add_participant;
				label = R.string.btn_call_add_participant;
				id = R.id.audio_call_control_add_participant;
				break;
			case 9:
				icon = R.drawable.call_btn_transfer;
				label = R.string.transfer;
				id = R.id.audio_call_control_transfer;
				break;
			case 10:
				icon = R.drawable.call_btn_conference;
				label = R.string.conference;
				id = R.id.audio_call_control_conference;
				break;
			case 12:
				icon = R.drawable.call_btn_addvideo;
				label = R.string.video_menu_title_voiceonly;
				id = R.id.audio_call_control_voiceonly;
				break;
			}
			
			// A code with no case above, such as 11, keeps label -1 and gets no button.
			if(label != -1){
				
				IncallGridButton button = new IncallGridButton(context, icon, label, code, showNumber);
				if(id != -1)
					button.setId(id);
				// A second setCallModel adds to allButtons without clearing it, and a key that is
				// already present is replaced.
				allButtons.put(entry.getKey(), button);
			}

		}
	}


	public final void layoutButtons() {
		
		Activity act = ((Activity) context);
		View currentFocus = act.getCurrentFocus();
		// Records the type of the button that has focus, or -1 if none does, so that focus can be
		// put back once the rows are rebuilt.
		final int focusedButtonId = currentFocus instanceof IncallGridButton ? 
				((IncallGridButton) currentFocus).getType() : -1;
		
		TreeMap<Integer, Integer> updateCodes = callModel.getActiveButtons();

		// add buttons for codes in set
		visibleButtons.clear();
		// Only the keys of getActiveButtons are used; their values are ignored.
		for (final Integer code : updateCodes.keySet()) {
			visibleButtons.put(code, allButtons.get(code));
		}

		LinearLayout topRow = (LinearLayout) findViewById(R.id.gridTopRow);
		LinearLayout bottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
		topRow.removeAllViews();
		bottomRow.removeAllViews();
		// Gaps between buttons are 1 dp wide. Each button gets weight 1, so the buttons in a row
		// share its width evenly.
		int spaceClick = UiUtils.dpToPx(context, 1.0d);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		int col = 0;
		for (Integer code : visibleButtons.keySet()) {
			IncallGridButton button = visibleButtons.get(code);
			button.setTag(button.getType());
			button.setOnClickListener(this);
			// Positions 0 to 2 go to the top row and 3 to 5 to the bottom row. A seventh or later
			// button is not placed, although col still counts it.
			if (col < 3) {
				// for the first 3 items, gridTopRow
				if (col > 0) {
					// spacer between buttons
					View space = new View(context);
					LayoutParams spaceParams = new LayoutParams(spaceClick, LayoutParams.MATCH_PARENT);
					space.setLayoutParams(spaceParams);
					topRow.addView(space);
				}
				topRow.addView(button , params);
			} else if (col < 6) {
				// items 4 to 6 go to gridBottomRow, only 3 items fit in one row
				if (col > 3) {
					// spacer between buttons
					View space = new View(context);
					LayoutParams spaceParams = new LayoutParams(spaceClick, LayoutParams.MATCH_PARENT);
					space.setLayoutParams(spaceParams);
					bottomRow.addView(space);
				}
				bottomRow.addView(button , params);
			}
			col++;
		}
		
		// With 4 or 5 buttons, the bottom row is padded up to three with blank placeholder buttons
		// so that its buttons line up with the top row. For example, 4 buttons add 2 placeholders.
		// With 3 or fewer buttons the bottom row is hidden.
		if(col > 3){
			//adjust the layout to make the buttons evenly separated.
			bottomRow.setVisibility(View.VISIBLE);
			for(; col< 6; col++){
				View space = new View(context);
				LayoutParams spaceParams = new LayoutParams(spaceClick, LayoutParams.MATCH_PARENT);
				space.setLayoutParams(spaceParams);
				bottomRow.addView(space);
				bottomRow.addView(new IncallGridButton(context,-1,-1,-1,false), params);
			}
		}else{
			bottomRow.setVisibility(View.GONE);
		}
		
		// Focus returns only to the button whose type matches the one recorded before the rebuild,
		// and only if that button is enabled or selected.
		act.runOnUiThread(new Runnable(){
			
			public void run(){
				Iterator<Map.Entry<Integer, IncallGridButton>> buttonsIter = visibleButtons.entrySet().iterator();
				while (buttonsIter.hasNext()) {
					Map.Entry<Integer, IncallGridButton> entry = buttonsIter.next();
					IncallGridButton button = entry.getValue();
					if((focusedButtonId == button.getType())
							&& (button.isEnabled() || button.isSelected())){
						button.requestFocus();
					}
				}
			}
		});
		
	}


	@Override
	public void onClick(View v) {
		// Placeholder buttons never get this listener, so only real buttons arrive here. The
		// listener receives the button's type.
		if (v instanceof IncallGridButton) {
			IncallGridButton button = (IncallGridButton) v;
			int action = button.getType();
			if (callListener != null) {
				callListener.onButtonClick(action);
			}
		}
	}


	/**
	 * Finds the button by the tag that layoutButtons set to its type, so only placed buttons are
	 * reached; an unknown type is ignored. Focusability follows the enabled state, so focus
	 * navigation skips a disabled button.
	 */
	public final void setButtonEnabled(int buttonAction, boolean b) {
		
		IncallGridButton button = (IncallGridButton) findViewWithTag(buttonAction);
		if (button != null) {
			button.setEnabled(b);
			button.setFocusable(b);
		}
	}


	public final void setButtonSelected(int buttonAction, boolean b) {
		IncallGridButton button = (IncallGridButton) findViewWithTag(buttonAction);
		if (button != null) {
			button.setSelected(b);
		}
	}


	/**
	 * Returns at once if a visible button already has this type. Otherwise it copies the first
	 * match from allButtons, under that button's own key. layoutButtons refills the map from the
	 * model and drops this change.
	 */
	public final void addVisibleButton(int buttonAction) {

		Iterator<Map.Entry<Integer, IncallGridButton>> it = visibleButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (buttonAction == pair.getValue().getType()) {
				return;
			}
		}
		
		it = allButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (buttonAction == pair.getValue().getType()) {
				visibleButtons.put(pair.getKey(), pair.getValue());
				return;
			}
		}

	}


	/**
	 * Returning straight after the remove means the iterator is never advanced past the change to
	 * the map. The placed view stays on screen until the next layout.
	 */
	public final void removeVisibleButton(int buttonAction) {
		
		Iterator<Map.Entry<Integer, IncallGridButton>> it = visibleButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (buttonAction == pair.getValue().getType()) {
				visibleButtons.remove(pair.getKey());
				return;
			}
		}

	}


	/**
	 * Type 2 is the speaker code from setCallModel. The value (a drawable, as callers pass it) is
	 * loaded as the icon of the first visible match only.
	 */
	public final void setSpeakerState(int type) {
		Iterator<Map.Entry<Integer, IncallGridButton>> it = visibleButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (2 == pair.getValue().getType()) {
				pair.getValue().loadIcon(type);
				return;
			}
		}

	}


	/**
	 * Hidden buttons are not updated, so they keep their old label when shown again. The value is
	 * a string resource (hold/resume, speaker/audio source), as every caller passes it.
	 */
	public final void setButtonValue(int type, int icon) {
		Iterator<Map.Entry<Integer, IncallGridButton>> it = visibleButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (type == pair.getValue().getType()) {
				pair.getValue().setLabel(icon);
				return;
			}
		}

	}


	public final void setSpeakerMode(int resId) {
		// -1 is "no sub-label" (no bluetooth route): the label set by setButtonValue stays.
		if (resId == -1) {
			return;
		}
		Iterator<Map.Entry<Integer, IncallGridButton>> it = visibleButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (2 == pair.getValue().getType()) {
				pair.getValue().setLabel(resId);
				return;
			}
		}

	}


	/**
	 * Like the other speaker setters, this reaches only a visible button of type 2.
	 */
	public final void setSpeakerEnabled(boolean enabled) {
		Iterator<Map.Entry<Integer, IncallGridButton>> it = visibleButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IncallGridButton> pair = it.next();
			if (2 == pair.getValue().getType()) {
				pair.getValue().setSpeakerEnabled(enabled);
				return;
			}
		}
		
	}


	/**
	 * While no listener is set, onClick ignores clicks.
	 */
	public final void setClickListener(CallActionListener callActionListener) {
		callListener = callActionListener;
		
	}
}
