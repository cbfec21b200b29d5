/*
 * Hosts a new call-center fragment as the whole screen by placing it in the root content
 * container. No layout of its own is inflated.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.CallCenterFragment;

import org.belrito.common.application.ClientCommonApplication;

public class CallCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ClientCommonApplication.setScreenshotFlags(this);
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		final CallCenterFragment fragment = new CallCenterFragment();
		// Replace rather than add, so that any fragment already in the container gives way to this
		// one.
		transaction.replace(android.R.id.content, fragment);
		transaction.commit();
	}
}
