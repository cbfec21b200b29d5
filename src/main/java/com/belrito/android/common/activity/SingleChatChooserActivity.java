/*
 * Lets the user pick a buddy for a single chat and returns the choice to the caller. If the SIP
 * profile is inactive, it shows a toast and backs out. Otherwise it fills the content view with a
 * NewChatFragment that reports the selection back to this activity. The selection is returned as
 * RESULT_OK with the buddy stored under "SELECTED_BUDDY_EXTRA".
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.NewChatFragment;
import com.belrito.android.common.listeners.OnBuddySelectedListener;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class SingleChatChooserActivity extends BaseActivity implements OnBuddySelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ClientCommonApplication.getInstance().isSipProfileActive()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			// Returning here keeps the fragment from being added while the activity is leaving.
			onBackPressed();
			return;
		}
		ClientCommonApplication.setScreenshotFlags(this);
		final FragmentManager fragMgr = getSupportFragmentManager();
		final FragmentTransaction transaction = fragMgr.beginTransaction();
		NewChatFragment singleChatChooser = new NewChatFragment();
		// The activity is registered directly as the fragment's listener, so onBuddySelected
		// receives the choice.
		singleChatChooser.setListener(this);
		transaction.replace(android.R.id.content, singleChatChooser);
		transaction.commit();
	}

	@Override
	public final void onBuddySelected(String buddy) {
		final Intent intent = new Intent();
		// The caller reads the chosen buddy from the result intent under this key.
		intent.putExtra("SELECTED_BUDDY_EXTRA", buddy);
		setResult(RESULT_OK, intent);
		finish();
	}
}
