/*
 * Runs the edit-login-info screen. It either shows the server entry form or, in the single-region
 * case, fetches the SSO directory on a background thread. After the fetch it opens LoginActivity
 * with the results and finishes. The lookup starts from onCreate when single region is set, calls
 * are unsupported and SSO is not user defined. It also starts from onServerChanged when the server
 * fragment reports a change. Each lookup owns its own cancel flag, which its Cancel button sets.
 * The worker checks that flag after the fetch and again before launching LoginActivity, so a
 * cancelled lookup never opens the login screen.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.account.LoginMenu;
import com.belrito.android.common.fragments.LoginServerNumberFragment.ServerChangeListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.xsilibrary.e.StoredCredentials;
import com.welmelin.android.common.display.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class EditLoginInfoActivity extends AppCompatActivity implements ServerChangeListener {

	private View loginServerView;
	private View loadingView;

	private boolean cancelled;
	/**
	 * Filled only by a lookup thread, under a lock on the list itself.
	 */
	private ArrayList<StoredCredentials> ssoList = new ArrayList<>();

	private Toolbar toolbar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
		setContentView(R.layout.login_edit_info_layout);

		final boolean isTablet = ClientCommonApplication.getInstance().isTablet();
		final LinearLayout.LayoutParams params;
		// Tablets are locked to sensor landscape, with the form width capped at
		// login_screen_max_width. Phones are locked to portrait at full width. In both cases the
		// same centred params go to the form and to the loading layout.
		if (isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			final int maxWidth = getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width);
			params = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		params.gravity = Gravity.CENTER_HORIZONTAL;

		final View innerLayout = findViewById(R.id.login_server_number_inner_layout);
		innerLayout.setLayoutParams(params);
		final View innerLoadLayout = findViewById(R.id.login_loading_inner_layout);
		innerLoadLayout.setLayoutParams(params);

		loginServerView = findViewById(R.id.login_server_number_fragment);
		loadingView = findViewById(R.id.login_loading_layout);

		toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.edit_login_info);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		updateLayoutState();
	}

	@Override
	public void onBackPressed() {
		// The soft keyboard is hidden before the activity can close.
		CommonUtils.hideSoftKeyboard(this, toolbar);

		super.onBackPressed();
	}

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            AccessibilityAnnouncer.announceScreen(EditLoginInfoActivity.this,
                    findViewById(android.R.id.content), toolbar.getTitle());
        }
    }

	/**
	 * Shows the server fields, or starts the sso lookup when that is needed.
	 */
	private void updateLayoutState() {
		final boolean noCall = !CommonUtils.isCallSupported(this);
		final boolean notUserDefinedSso = !CommonUtils.isUserDefinedSso(this);
		// if single region, then perform sso lookup
		if (LoginMenu.isSingleRegion() && noCall && notUserDefinedSso) {
			// No form is shown on this path; the screen goes straight to the loading view.
			startSsoLookup(false);
		} else {
			loginServerView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the loading layout and starts a new thread to do sso lookup.
	 * Opens the login screen with the resulting sso entries and finishes when done.
	 */
	private void startSsoLookup(final boolean fromServerChange) {
		loginServerView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		// Reset for each lookup. Each worker checks its own flag after the fetch and again just
		// before launching the login screen.
		cancelled = false;
		// A fresh flag for each lookup. Setting a new click listener drops the old Cancel handler,
		// so the button always cancels the most recent lookup.
		final AtomicBoolean lookupCancelled = new AtomicBoolean(false);

		final Button cancelButton = (Button) loadingView.findViewById(R.id.login_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelled = true;
				lookupCancelled.set(true);
				final boolean noCall = !CommonUtils.isCallSupported(EditLoginInfoActivity.this);
				final boolean notUserDefinedSso = !CommonUtils.isUserDefinedSso(EditLoginInfoActivity.this);
				// The same test as updateLayoutState. On the auto-lookup path, showing the form
				// again would only restart the lookup, so the screen backs out instead.
				if (LoginMenu.isSingleRegion() && noCall && notUserDefinedSso) {
					onBackPressed();
				} else {
					updateLayoutState();
				}
			}
		});

		new Thread("getSsoThread") {
			@Override
			public void run() {
                final ArrayList<StoredCredentials> list = LoginMenu.fetchDirectory(EditLoginInfoActivity.this);
				if (lookupCancelled.get()) {
					return;
				}

				final ArrayList<StoredCredentials> result;
				// result is a copy taken under the lock, so later changes to ssoList do not touch
				// the list placed in the intent.
				synchronized (ssoList) {
					ssoList.clear();
					ssoList.addAll(list);
					result = new ArrayList<>(ssoList);
				}

                final Intent intent = IntentFactory.createActivityIntent(EditLoginInfoActivity.this, LoginActivity.class);
				intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ");
				intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST", result);
				// Tells LoginActivity whether this lookup came from a server change (the modified
				// flag) rather than from screen start-up.
				intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE", fromServerChange);
				// A second check catches a cancel that arrives while the intent is being built.
				if (lookupCancelled.get()) {
					return;
				}
				startActivity(intent);
				// Finishing removes this screen, so going back from LoginActivity skips it.
				finish();
			}
		}.start();
	}

	/**
	 * If the server has been changed or added then we want to fetch the sso list.
	 */
	@Override
	public final void onServerChanged(final boolean modified) {
		startSsoLookup(modified);
	}

}
