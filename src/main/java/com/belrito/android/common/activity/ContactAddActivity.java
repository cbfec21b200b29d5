/*
 * Shows the add-contact fragment full screen and hands it the launching intent's extras,
 * unchanged, as its arguments.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.ContactAddFragment;

import org.belrito.common.application.ClientCommonApplication;

public class ContactAddActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ClientCommonApplication.setScreenshotFlags(this);
		
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		
		ContactAddFragment fragment = new ContactAddFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The extras may be null when the intent carried none, in which case the fragment is given
		// no arguments.
		fragment.setArguments(data);
		transaction.replace(android.R.id.content, fragment);
		transaction.commit();
	}

}
