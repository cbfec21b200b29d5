package com.belrito.android.common.fragments;

import android.view.View;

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
		fragment.navigateBack();
		ContactCardFragment.hideNavigationBar(fragment);
	}
}
