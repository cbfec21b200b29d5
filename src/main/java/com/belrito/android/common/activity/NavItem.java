/*
 * Holds one navigation entry's position and its title and subtitle text; the subtitle is stored
 * only after UiUtils.getUserPart reduces it.
 */
package com.belrito.android.common.activity;

import com.belrito.android.helpers.UiUtils;

public final class NavItem {
	private int position = -1;
	private CharSequence title = "";
	private CharSequence subtitle = "";
	private boolean visible = true;

	public NavItem(final int position) {
		this.position = position;
		this.visible = true;
	}
	
	public final int getPosition() {
		return this.position;
	}

	public final CharSequence getTitle() {
		return this.title;
	}

	public final void setTitleAndSubtitle(final CharSequence title, final CharSequence subtitle) {
		this.title = title;
		// subtitle must be non-null, because toString is called on it before conversion.
		this.subtitle = UiUtils.getUserPart(subtitle.toString());
	}

}
