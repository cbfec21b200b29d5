package com.belrito.android.common.listeners;

import androidx.fragment.app.Fragment;

/**
 * Callbacks when the shown page changes or a fragment is added or removed.
 */
public interface FragmentListener {
	void onPageChanged(int pageIndex);
	void onFragmentAdded(Fragment list);
	void onFragmentRemoved(Fragment list);
}
