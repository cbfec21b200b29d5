/*
 * Shows the welcome_screen_layout with no logic of its own; setHasOptionsMenu(true) includes the
 * fragment in options menu callbacks, though it overrides none of them.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.co.hihi.connect.R;

public final class WelcomeFragment extends Fragment {

	@Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_screen_layout, container, false);    
    }
}
