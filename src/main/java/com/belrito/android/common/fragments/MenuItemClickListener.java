/*
 * Forwards toolbar menu clicks to the fragment's onOptionsItemSelected and returns its result,
 * which tells the toolbar whether the click was handled.
 */
package com.belrito.android.common.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
	final ContactCardFragment fragment;
	MenuItemClickListener(ContactCardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		return fragment.onOptionsItemSelected(item);
	}
}
