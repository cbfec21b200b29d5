package com.belrito.android.common.fragments;

import android.view.View;
import android.widget.EditText;

/**
 * Toolbar back handler. It calls showKeyboardFor on the search field, then hands the back press to
 * the activity.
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
        current.showKeyboardFor(searchField);
        // Valid only while attached, because getActivity() returns null otherwise.
        this.fragment.getActivity().onBackPressed();
    }
}
