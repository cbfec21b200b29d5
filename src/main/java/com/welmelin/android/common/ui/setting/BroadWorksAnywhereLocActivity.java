/*
 * Opens the screen for editing a single Anywhere location. It inflates a layout and puts a new
 * AnywhereLocationFragment into content_frame. The fragment gets an alertloc_tn argument only when
 * the launching intent carries a non-empty number. Without one, as when launched from the add
 * button, the fragment has no arguments at all.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belrito.android.common.activity.BaseActivity2;
import com.belrito.android.helpers.StringUtils;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Interface for broadworks anywhere switching
 */
public class BroadWorksAnywhereLocActivity extends BaseActivity2 {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
		setContentView(R.layout.broadworksanywhereloc_activity_layout);

        final AnywhereLocationFragment fragment = new AnywhereLocationFragment();
        Bundle bundle = new Bundle();

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            final String anywhereCellNumber = launchIntent.getStringExtra("alertloc_tn");
            if (!StringUtils.isEmpty(anywhereCellNumber)) {
                bundle.putString("alertloc_tn", anywhereCellNumber);
                fragment.setArguments(bundle);
            }
        }

        // This uses the framework FragmentManager, and replace drops any fragment already held in
        // content_frame.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

}
