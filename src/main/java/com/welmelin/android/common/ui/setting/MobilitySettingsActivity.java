/*
 * Hosts the mobility settings screen. It sets screenshot flags and inflates a fixed layout that
 * defines all of its content.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.BaseActivity2;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Interface for showing mobility settings.
 */
public class MobilitySettingsActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
        setContentView(R.layout.mobility_settings_layout);
	}
}
