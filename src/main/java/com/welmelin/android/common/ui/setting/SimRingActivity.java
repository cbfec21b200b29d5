/*
 * Minimal activity for the simultaneous ring settings that applies the application's screenshot
 * flags and inflates sim_ring_activity_layout. All further behaviour comes from that layout.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belrito.android.common.activity.BaseActivity2;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class SimRingActivity extends BaseActivity2 {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ClientCommonApplication.setScreenshotFlags(this);
		setContentView(R.layout.sim_ring_activity_layout);
	}
}
