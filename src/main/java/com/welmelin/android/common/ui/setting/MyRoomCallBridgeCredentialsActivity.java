/*
 * Hosts the My Room call bridge credentials screen. It sets up a back-arrow toolbar, announces the
 * screen for accessibility on resume, and places a new MyRoomBridgeFragment in content_frame. On
 * back press it asks that fragment to save its data.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.activity.BaseActivity2;
import com.belrito.android.support.AccessibilityAnnouncer;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class MyRoomCallBridgeCredentialsActivity extends BaseActivity2 {

    private Toolbar toolbar;
    /**
     * Public and set in onCreate; onBackPressed uses it to save the data.
     */
    public MyRoomBridgeFragment credentialsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.setScreenshotFlags(this);
        setContentView(R.layout.my_room_callbridge_credentials);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.my_room);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        credentialsFragment = new MyRoomBridgeFragment();
        // The framework FragmentManager is used here, and the fragment is replaced on every
        // onCreate.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, credentialsFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (toolbar != null) {
            AccessibilityAnnouncer.announceScreen(MyRoomCallBridgeCredentialsActivity.this,
                    findViewById(android.R.id.content), toolbar.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (credentialsFragment != null) {
            // The save runs after the superclass back handling, so it is called even as the
            // activity begins to close.
            credentialsFragment.saveMyRoomBridgeData();
        }
    }
}
