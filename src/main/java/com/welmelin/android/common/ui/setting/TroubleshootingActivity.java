/*
 * Shows the troubleshooting screen: it locks orientation by device type, applies screenshot flags,
 * and sets up a toolbar whose back arrow acts like the system back button. It places a
 * TroubleshootingFragment in the content frame under a tag. Permission results that reach the
 * activity are passed to that fragment, found by the same tag, so the tag in onCreate and in
 * onRequestPermissionsResult must stay identical. Resume only announces the toolbar title for
 * accessibility.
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

public class TroubleshootingActivity extends AppCompatActivity {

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
        setContentView(R.layout.troubleshooting_activity_layout);

        // The toolbar may be absent from the layout, so every use of it is guarded by a null
        // check.
        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.troubleshooting);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // This uses the framework fragment manager. The tag given here is the key used to find the
        // fragment again when permission results arrive.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new TroubleshootingFragment(), "TROUBLESHOOTING_FRAGMENT_TAG").commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            AccessibilityAnnouncer.announce(this, findViewById(android.R.id.content), toolbar.getTitle());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is passed on whatever its request code is, and the fragment decides which
        // results it handles.
        getFragmentManager().findFragmentByTag("TROUBLESHOOTING_FRAGMENT_TAG").onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
