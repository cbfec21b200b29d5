package com.belrito.android.common.fragments;

import android.view.View;
import android.widget.EditText;

/**
 * Toolbar back handler. It focuses the search field and hides the keyboard (focusAndHideKeyboard),
 * then hands the back press to the activity.
 */
final class BackButtonListener implements View.OnClickListener {
    private final NewChatFragment fragment;

    BackButtonListener(NewChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        NewChatFragment current = this.fragment;
        EditText searchField = current.searchBuddies;
        current.focusAndHideKeyboard(searchField);
        // Valid only while attached, because getActivity() returns null otherwise.
        this.fragment.getActivity().onBackPressed();
    }
}
