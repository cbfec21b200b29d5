package com.belrito.android.common.fragments;

import android.app.Activity;
import android.view.View;

import uk.co.hihi.connect.R;

/**
 * On navigation icon click, go back first, then hide the navigation bar.
 */
final class NavigationClickListener implements View.OnClickListener {
	final ContactCardFragment fragment;
	NavigationClickListener(ContactCardFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
    public final void onClick(View view) {
		// back the same way as the card's own toolbar navigation, then hide that toolbar
		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
		View card = fragment.getView();
		if (card != null) {
			card.findViewById(R.id.tool_bar).setVisibility(View.GONE);
		}
	}
}
