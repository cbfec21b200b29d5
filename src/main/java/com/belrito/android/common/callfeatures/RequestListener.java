package com.belrito.android.common.callfeatures;

/**
 * It allows notifications for external objects when the pending requests array
 * list has changed.
 * 
 */
public interface RequestListener {
	
	/**
	 * Called when pending requests array list has changed.
	 */
	void onRequestsChanged();
	
}
