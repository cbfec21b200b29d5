/*
 * Tablet version of the call control bar, which uses five buttons fixed in the layout instead of
 * creating them. addButton fills positions 1 to 4 by updating the matching fixed button and
 * storing it in the inherited buttons map. Position 5 is always the overflow button, set up by
 * setupOverflowButton, which runs in the constructor and again from setup.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.belrito.android.common.callfeatures.CallFunctionManager;
import org.belrito.common.ui.R;

/**
 * Tablet layout for in-call utility buttons 
 */
public class TabletCallControlGrid extends CallControlGridBase {
    private CallControlGridButton firstButton;
    private CallControlGridButton secondButton;
    private CallControlGridButton thirdButton;
    private CallControlGridButton fourthButton;
    private CallControlGridButton fifthButton;

	public TabletCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.tablet_call_control_grid, this, true);

        primaryButton = (ImageButton)findViewById(R.id.btn_endcall);
        primaryButton.setTag(14);
        firstButton = (CallControlGridButton)findViewById(R.id.button1);
        secondButton = (CallControlGridButton)findViewById(R.id.button2);
        thirdButton = (CallControlGridButton)findViewById(R.id.button3);
        fourthButton = (CallControlGridButton)findViewById(R.id.button4);
        fifthButton = (CallControlGridButton)findViewById(R.id.button5);

        setupOverflowButton();
    }
	
	private void setupOverflowButton()
	{
	    // The overflow settings are applied after setupButtons and give the fifth button type 13,
	    // the overflow icon, no label and the more-options description.
	    setupButtons(CallFunctionManager.getInstance().getChatPrimaryButtons());
        fifthButton.setFocusable(true);
        fifthButton.update(R.drawable.incall_overflow, false, 13, -1, 
                R.string.accessibility_moreoptions, R.id.video_call_control_overflow);
	}

	@Override
	protected final void addButton(int position, int id, int icon, int badge,
			int type, boolean showNumber, int btnLabel,
			int btnDescription) {
		CallControlGridButton button = null;
		// Any position other than 1 to 4, including 5, leaves the button null, so that entry is
		// dropped.
		switch (position) {
			case 1:
			    button = firstButton;
			    break;
			case 2:
			    button = secondButton;
			    break;
			case 3:
			    button = thirdButton;
			    break;
			case 4: 
			    button = fourthButton;
			    break;
			case 5:
			    // 5th position is reserved for overflow button 
			    break;
		}

		if (button != null) {
			
			// Only type 18 is made focusable here. Type 13 is the overflow button, which
			// setupOverflowButton already makes focusable.
			if(type == 18)
			{
				button.setFocusable(true);
			}
			button.update(icon, showNumber, type, btnLabel, btnDescription, badge);	
			// Repeated calls for the same position update the same view, so the map can hold that
			// one view under several ids.
			buttons.put(id, button);
		}
	}

	@Override
	public final void setup() {
		setupOverflowButton();
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {

        primaryButton.setOnClickListener(listener);
		firstButton.setOnClickListener(listener);
		secondButton.setOnClickListener(listener);
		thirdButton.setOnClickListener(listener);
		fourthButton.setOnClickListener(listener);
        fifthButton.setOnClickListener(listener);
	}

}
