/*
 * Hosts the presence rules screens inside the content view. On first creation it shows the list
 * fragment. When the list reports a chosen presence mode, the mode is mapped to a priority and
 * passed with the mode to a new configure fragment. That fragment replaces the list and is pushed
 * on the back stack, so Back returns to the list.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.PresenceRulesConfigureFragment;
import com.belrito.android.common.fragments.PresenceRulesListFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

public class PresenceRulesActivity extends BaseActivity implements PresenceRulesListFragment.OnPresenceSelectedListener {

	public static final class PresenceStatus {
		
		/**
		 * String forms of Smack presence modes, compared against the mode string that the list
		 * fragment hands to onPresenceSelected.
		 */
		public static final String availablePresence = Presence.Mode.available.toString();
		public static final String awayPresence = Presence.Mode.away.toString();
		public static final String dndPresence = Presence.Mode.dnd.toString();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientCommonApplication.setScreenshotFlags(this);
		if (savedInstanceState == null) {
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction transaction = fragMgr.beginTransaction();
			// The list fragment fills the content view on first creation; on recreation the
			// fragment manager restores the shown fragment and back stack.
			transaction.replace(android.R.id.content, new PresenceRulesListFragment());
			transaction.commit();
		}
	}

	@Override
	public final void onPresenceSelected(final String presence) {
		// -1000 is kept for "offline" and for any unmatched mode; for example "away" becomes -30,
		// and "available" becomes 0 on a tablet or -10 otherwise.
		int priority = -1000;
		if(PresenceStatus.availablePresence.equals(presence)) {
			priority = ClientCommonApplication.getInstance().isTablet() ? 0 : -10;
		} else if (PresenceStatus.awayPresence.equals(presence)) {
			priority = -30;
		} else if(PresenceStatus.dndPresence.equals(presence)) {
			priority = 100;
		} else if ("offline".equals(presence)){
		}
		final FragmentManager fragMgr = getSupportFragmentManager();
		final FragmentTransaction transaction = fragMgr.beginTransaction();
		
		PresenceRulesConfigureFragment configFrag = new PresenceRulesConfigureFragment();
		final Bundle args = new Bundle();
		// presence must be non-null here, even though the equals checks above tolerate null.
		args.putString("extra_mode", presence.toString());
		args.putInt("extra_presence", priority);
		configFrag.setArguments(args);
		transaction.replace(android.R.id.content, configFrag);
		// The back stack entry is named after the fragment class, so popping it shows the list
		// again.
		transaction.addToBackStack(PresenceRulesConfigureFragment.class.getName());
		transaction.commit();
	}

}
