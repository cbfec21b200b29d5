/*
 * Shows the preferences screen by locking orientation by device type, applying screenshot flags,
 * setting up a toolbar whose back arrow acts like the system back button, and placing a
 * PreferencesFragment in the content frame. Each resume notifies the application's screen state
 * manager and announces the toolbar title for accessibility. Each stop reports an activity state
 * change to the application.
 */
package com.welmelin.android.common.ui.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.support.AccessibilityAnnouncer;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class PreferencesActivity extends AppCompatActivity {

	private Toolbar toolbar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // tablets are fixed to landscape, phones to portrait
        if (ClientCommonApplication.getInstance().isTablet()) {
            // SENSOR_LANDSCAPE still lets the sensor flip a tablet between the two landscape
            // directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ClientCommonApplication.setScreenshotFlags(this);
		setContentView(R.layout.preference_activity_layout);

		// The toolbar may be absent from the layout, so every use of it, here and in onResume, is
		// guarded by a null check.
		toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.preferences);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		// This uses the framework fragment manager, not the support one. Because it calls replace,
		// whatever content_frame holds after re-creation is swapped for a new PreferencesFragment.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, new PreferencesFragment())
				.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().getScreenStateManager().onScreenResumed();

		// The title is announced on every resume, not only the first, so it is spoken again each
		// time the screen returns to the foreground.
		if (toolbar != null) {
			AccessibilityAnnouncer.announce(this, findViewById(android.R.id.content), toolbar.getTitle());
		}
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().onActivityStateChanged();
		super.onStop();
	}

}
