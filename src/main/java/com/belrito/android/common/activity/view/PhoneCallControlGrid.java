/*
 * Phone version of the call control bar. It inflates phone_call_control_grid, gives the
 * transfer-complete button and the end-call primary button fixed tags, and then asks setupButtons
 * for the video primary buttons. addButton creates a CallControlGridButton for each entry with an
 * icon and stores it in the inherited buttons map. setup then places up to five of those buttons
 * on the UI thread.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.callfeatures.CallFunctionManager;
import org.belrito.common.ui.R;

/**
 * Phone layout for in-call utility buttons 
 */

public class PhoneCallControlGrid extends CallControlGridBase {
    private Button transferCompleteButton;
	private View spacerLeft;
	private View spacerRight;

	public PhoneCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.phone_call_control_grid, this, true);
        
		spacerLeft = (View)findViewById(R.id.spacer_left);
		spacerRight = (View)findViewById(R.id.spacer_right);
        transferCompleteButton = (Button)findViewById(R.id.btn_transfer_complete);
        // The click listener shared with the dynamic buttons, whose tags are their types, can tell
        // these two buttons apart only by these fixed tags.
        transferCompleteButton.setTag(9);
        primaryButton = (ImageButton)findViewById(R.id.btn_endcall);
        primaryButton.setTag(14);
        primaryButton.setContentDescription(this.context.getString(R.string.accessibility_endcall));
        setupButtons(CallFunctionManager.getInstance().getVideoPrimaryButtons());
        setup();
    }

	@Override
	protected final void addButton(int position, int id, int icon, int badge,
			int type, boolean showNumber, int btnLabel, int btnDescription) {
		CallControlGridButton button = null;
		// An icon of -1 creates no button, so that entry is left out of the bar.
		if (icon != -1) {
			button = new CallControlGridButton(context, icon, type, showNumber, btnLabel, btnDescription);
		}

		if (button != null) {

			// Types 18 and 13 are made focusable here; other types keep the button's default
			// focusability.
			if(type == 18 || type == 13)
			{
				button.setFocusable(true);
			}
			button.update(icon, showNumber, type, btnLabel, btnDescription, badge);
			// The button is stored by id, so a repeated id replaces the earlier button.
			buttons.put(id, button);
		}
	}
	
	@Override
	public final void setup()
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			public void run()
			{
				LinearLayout dynamicLinearLayout = (LinearLayout) findViewById(R.id.dynamic_row);
				// Clearing the row first lets setup run again without adding buttons twice.
				dynamicLinearLayout.removeAllViews();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.weight = 2.0f;
				int numInPanel = 0;
				for (Integer buttonActionKey : PhoneCallControlGrid.this.buttons.keySet())
				{
					CallControlGridButton button = PhoneCallControlGrid.this.buttons.get(buttonActionKey);
					button.setTag(button.getType());
					// Only the first five buttons in map order are placed, each with the same
					// weight. The rest still get a tag, but they stay off screen.
					if (numInPanel < 5)
					{
						dynamicLinearLayout.addView(button, params);
						++numInPanel;
					}
				}
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
	    transferCompleteButton.setOnClickListener(listener);
	    primaryButton.setOnClickListener(listener);
		for (Integer code : buttons.keySet()) {
			CallControlGridButton button = buttons.get(code);
			button.setOnClickListener(listener);
		}
	}

	public final void setTransferMode(boolean transferring) {
        // Transfer mode shows the complete button and hides both spacers; otherwise the spacers
        // show and the button is hidden.
        transferCompleteButton.setVisibility(transferring ? View.VISIBLE : View.GONE);
        spacerLeft.setVisibility(transferring ? View.GONE : View.VISIBLE);
        spacerRight.setVisibility(transferring ? View.GONE : View.VISIBLE);
    }
	
	public final void setTransferCompleteEnabled(boolean enable)
	{
		this.transferCompleteButton.setEnabled(enable);
	}

}
