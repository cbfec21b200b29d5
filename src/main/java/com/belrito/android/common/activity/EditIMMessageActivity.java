/*
 * Opens the personal-message editor fragment with the status text from the "extra_im_status"
 * extra. This happens only for a logged-in user when extras are present; otherwise the activity
 * finishes immediately without content.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.EditIMMessageFragment;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class EditIMMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getIntent().getExtras();
		if(!ClientCommonApplication.getInstance().isLoggedIn()){
			finish();
		}else{
			if(arguments != null) {
				ClientCommonApplication.setScreenshotFlags(this);
				// getString returns null if the status extra is missing, and that null is handed
				// on to the fragment.
				final EditIMMessageFragment editIMMessageFragment = EditIMMessageFragment.newInstance(getString(R.string.personal_message), arguments.getString("extra_im_status"));
				final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(android.R.id.content, editIMMessageFragment);
				transaction.commit();
			}else{
				finish();
			}
		}
	}

}
