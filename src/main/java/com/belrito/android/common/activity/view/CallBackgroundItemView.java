/*
 * Shows one call as a row with its name, number, hold state and avatar. The row is inflated from
 * call_background_item and filled either from a Call through bindCall or from raw values through
 * bindCallDetails. Both binders set the cached text fields and then call updateViews, which copies
 * them into the child views and decides whether the avatar is shown.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.helpers.UiUtils;
import org.belrito.common.ui.R;

public final class CallBackgroundItemView extends LinearLayout {
	
	private String nameText = "";
	private String mobileText = "";
	/**
	 * State code 3 is the one that makes updateViews show the on-hold label. It is also the
	 * starting value, and bindCall never changes this field, so a row bound only through bindCall
	 * shows that label.
	 */
	private int stateCode = 3;
	private ImageView avatarView;
	private TextView stateView;
	private TextView mobileView;
	private TextView nameView;

	public CallBackgroundItemView(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.call_background_item, this, true);
		setBackground(ButtonDrawables.getOverlayButtonDrawable(context));
		nameView = (TextView)findViewById(R.id.name);
		mobileView = (TextView)findViewById(R.id.mobile);
		stateView = (TextView)findViewById(R.id.state);
		avatarView = (ImageView)findViewById(R.id.avatar_view);
	}

	public final void bindCall(Call call) {

		// The tag holds the call id, so the row can be looked up by its call's id.
		setTag(call.getId());
		String aorString = call.getDisplayNumber();
		
		nameText = CallController.getInstance().getRoomCallName(call);
		mobileText = UiUtils.getUserPart(aorString);
		boolean forceHideAvatar = false;
		// A non-empty room call name marks a room call: that name is kept and the avatar is
		// hidden. Otherwise the call's display name is used and the avatar is shown.
		if(!TextUtils.isEmpty(nameText)){
			// room call
			forceHideAvatar = true;
		}else{
			nameText = call.getDisplayName();
		}
		updateViews(forceHideAvatar);
	}

	public final void bindCallDetails(String name, String aorString, int stateCode) {
		nameText = name;
		mobileText = UiUtils.getUserPart(aorString);
		this.stateCode = stateCode;
		updateViews(false);
	}

	/**
	 * Any state code other than 3 clears the state text. The avatar is loaded by CallController
	 * from the current name and number, so both fields must be set before this runs.
	 */
	private void updateViews(boolean forceHideAvatar) {
		nameView.setText(nameText);
		mobileView.setText(mobileText);
		if (stateCode != 3){
			stateView.setText("");
		} else{
			stateView.setText(R.string.onhold_uppercase);
		}

		// Update the avatar image view
		if (forceHideAvatar){
			avatarView.setVisibility(View.GONE);
		} else {
			avatarView.setVisibility(View.VISIBLE);
			CallController.getInstance().displayImage(nameText, mobileText, avatarView);
			
		}
	}
}
