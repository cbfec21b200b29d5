package com.belrito.android.common.fragments;

import android.app.Activity;

import androidx.fragment.app.ListFragment;

/**
 * List fragment with a helper that guards against a missing or detached activity.
 */
public abstract class SafeListFragment extends ListFragment {
    /**
     * Runs the action on the UI thread, unless the fragment has no activity or is detached.
     */
    public final void runOnUiThread(Runnable action) {
        Activity activity = getActivity();

        // Skipping the action when there is no activity or the fragment is detached keeps late
        // callbacks from touching a missing activity.
        if (activity == null || isDetached()) {
            return;
        }
        activity.runOnUiThread(action);
    }

    /**
     * Same as runOnUiThread.
     */
    public final void runOnUiThreadSafely(Runnable action) {
        runOnUiThread(action);
    }

}
