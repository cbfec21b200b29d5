/*
 * Opens the contact-group editor full screen. An existing group is edited when the extras carry a
 * real group id together with its member ids; otherwise a blank fragment creates a new group.
 * Nothing is shown unless a SIP profile is active.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.ContactGroupFragment;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class ContactGroupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an active SIP profile, the user gets a toast and is sent back, and no fragment
		// is attached.
		if(!ClientCommonApplication.getInstance().isSipProfileActive()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			this.onBackPressed();
		} else {
			ClientCommonApplication.setScreenshotFlags(this);
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			final Intent intent = getIntent();
			final Bundle bundle = intent.getExtras();
			ContactGroupFragment fragment;
			if (bundle != null) {
				final int id = bundle.getInt("GROUP_ID_EXTRA", -101);
				// This list is null when the extra is absent. It is passed as-is only to the
				// edit-group constructor.
				final ArrayList<Integer> groupData = bundle.getIntegerArrayList("IN_GROUP_BUDDIES");
				// -101 marks a new group without an id
				if (id != -101) {
					fragment = new ContactGroupFragment(id, groupData);
				} else {
					fragment = new ContactGroupFragment();
					
				}
			} else {
				fragment = new ContactGroupFragment();
			}
			fragmentTransaction.replace(android.R.id.content, fragment);
			fragmentTransaction.commit();
		}
	}
}
