/*
 * Hosts the call settings screen. It sets screenshot flags and inflates a fixed layout that
 * defines all of its content.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belrito.android.common.activity.BaseActivity2;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Wrapper for call settings in app.
 */
public class CallSettingsActivity extends BaseActivity2 {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
		setContentView(R.layout.callsettings_activity_layout);
	}
}
