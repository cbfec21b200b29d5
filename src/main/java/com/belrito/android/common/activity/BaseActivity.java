/*
 * Gives subclasses a shared action bar setup and ties each resumed screen to an application-wide
 * request queue. onCreate fetches the queue from the application, onResume shows the next pending
 * request and then registers this activity as the queue's listener, and onPause clears that
 * listener. While registered, each onRequestsChanged callback shows the next request again on this
 * screen.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.belrito.android.common.callfeatures.RequestListener;
import com.belrito.android.common.callfeatures.RequestQueue;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base activity that sets up the action bar and listens to the request queue while resumed.
 */
public abstract class BaseActivity extends BaseActivity2 implements RequestListener {
	
	private RequestQueue presenceHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setElevation(0f);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
			actionBar.setHomeButtonEnabled(true);			
		}
		
		// Assigned only here; onPause, onResume and onRequestsChanged all dereference it, so they
		// rely on onCreate having run first.
		presenceHandler = ClientCommonApplication.getInstance().getSettingsManager();
	}

	@Override
	protected void onPause()
	{
		// Cleared before pausing so the queue does not show requests on a screen that is leaving
		// the foreground.
		presenceHandler.setListener((RequestListener) null); 
		super.onPause();
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().onActivityStateChanged();
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ClientCommonApplication.getInstance().getScreenStateManager().onActivityResumed();
		// The pending request is shown before the listener is registered, so one queued while this
		// screen was away is displayed at once.
		presenceHandler.showNextRequest((Activity) this);
		presenceHandler.setListener((RequestListener) this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle visible Action Bar items
		if (item.getItemId() == android.R.id.home)
		{
			// The Up button acts like Back; the call still falls through to super, which decides
			// the returned value.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);		
	}	

	/**
	 * True for the main screen (MainActivity), which overrides it.
	 */
	protected boolean isMainScreen()
	{
		return false;
	}

	@Override
	public final void onRequestsChanged() 
	{
		presenceHandler.showNextRequest((Activity) this);
	}
}
