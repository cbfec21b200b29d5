/*
 * Hosts a personal assistant fragment in the content frame and sends the back button into that
 * fragment's own child back stack before the activity handles it. onCreate applies the
 * application's screenshot flags, sets the layout and then finds or adds the fragment.
 * onBackPressed depends on the field that onCreate sets.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.BaseActivity2;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class PersonalAssistantActivity extends BaseActivity2 {

    private PersonalAssistantFragment personalAssistantFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClientCommonApplication.setScreenshotFlags(this);
        setContentView(R.layout.personal_assitant_layout);

        // The fragment is looked up by tag first because after re-creation the fragment manager
        // restores the saved fragment itself. Adding a new one every time would put two copies in
        // content_frame.
        personalAssistantFragment = (PersonalAssistantFragment) getSupportFragmentManager()
                .findFragmentByTag("PERSONAL_ASSISTANT_FRAGMENT_TAG");
        if (personalAssistantFragment == null) {
            personalAssistantFragment = new PersonalAssistantFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, personalAssistantFragment, "PERSONAL_ASSISTANT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (personalAssistantFragment == null) {
            super.onBackPressed();
            return;
        }

        // Back pops one entry from the fragment's child back stack when that stack has any. For
        // example, with two nested child screens, the first two presses return to the fragment's
        // root and only the third reaches super.onBackPressed().
        boolean handled = false;
        FragmentManager fragmentManager = personalAssistantFragment.getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            handled = true;
        }

        if (!handled) {
            super.onBackPressed();
        }
    }
}
