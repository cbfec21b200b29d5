package com.belrito.android.common.listeners;

import androidx.fragment.app.Fragment;

/**
 * Callbacks when the shown page changes or a fragment is added or removed.
 */
public interface FragmentListener {
	/**
	 * A page was asked for (by its indicator): 0 chat, 1 call, 2 media.
	 */
	void onPageRequested(int pageIndex);

	default void onPageChanged(int pageIndex) {
		onPageRequested(pageIndex);
	}

	default void onPageSelected(Integer pageIndex) {
		onPageRequested(pageIndex);
	}
	void onFragmentAdded(Fragment list);
	void onFragmentRemoved(Fragment list);
}
