/*
 * Shows a contact's IM status in full, using the contact name and status taken from the extras. If
 * the user is not logged in or no extras arrived, the activity finishes without content.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.ExpandedImStatusFragment;

import org.belrito.common.application.ClientCommonApplication;

public class ExpandedIMStatusActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getIntent().getExtras();
		if(!ClientCommonApplication.getInstance().isLoggedIn()){
			finish();
		}else{
			if(arguments != null) {
				ClientCommonApplication.setScreenshotFlags(this);
				// Either value is null when its key is absent from the extras, and it is passed to
				// the fragment as-is.
				final ExpandedImStatusFragment expandedIMStatusFragment = ExpandedImStatusFragment.newInstance(arguments.getString("extra_contact_name"), arguments.getString("extra_contact_status"));
				final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(android.R.id.content, expandedIMStatusFragment);
				transaction.commit();
			}else{
				finish();
			}
		}
	}

}
