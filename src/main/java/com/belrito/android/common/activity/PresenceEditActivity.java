/*
 * Hosts the presence editing fragment in the activity's content area and applies the application's
 * screenshot flags to this screen.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.PresenceEditFragment;

import org.belrito.common.application.ClientCommonApplication;

public class PresenceEditActivity extends BaseActivity
{
    private PresenceEditFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragment = new PresenceEditFragment();
        // A new fragment is committed on every creation, replacing whatever occupies the content
        // view, including a fragment the manager restored.
        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are passed to the fragment directly, and super is not called; before
        // creation sets the field, nothing is forwarded.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }
}
