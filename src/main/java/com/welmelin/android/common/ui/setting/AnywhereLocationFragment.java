/*
 * Shows an editable preference screen for one location and sends the result to the location
 * service. A location number passed in the "alertloc_tn" argument marks an existing entry. Without
 * it the screen treats the entry as new: it labels the done button as add, keeps that button
 * disabled until a number is typed, and hides delete. Done and delete each start a task on a new
 * thread. Each task reads this fragment's handler and locationService, both set in onViewCreated,
 * and posts its outcome back through the handler. Rows are removed according to the account's
 * feature flags, and while resumed a shared-preference listener copies typed values into row
 * summaries.
 */
package com.welmelin.android.common.ui.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.xsilibrary.XsiClient;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Class used for creating a BroadWorks Anywhere location
 */

public final class AnywhereLocationFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Created on the UI thread in onViewCreated; the save and delete tasks post their results
     * through it so that those results run back on that thread.
     */
    Handler handler;

    private String locationTn;

    /**
     * Package-visible, so SaveLocationTask and DeleteLocationTask in the same package can read it
     * directly from their worker threads.
     */
    XsiClient locationService;

    /**
     * True only when no number argument was given; it picks add over update in SaveLocationTask
     * and gates the done button in onSharedPreferenceChanged.
     */
    private boolean isNewLocation = false;

    private Toolbar toolbar;

    private Button doneButton;
    private Button deleteButton;
    private Button revertButton;


   @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.broadworksanywhereloc, container, false);
        return v;
    }

   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       // The toolbar is optional in the layout; without it no title, back arrow or action bar is
       // set, and onResume skips the title announcement.
       toolbar = view.findViewById(R.id.broadworksanywhereloc_toolbar);
       if (toolbar != null) {
           toolbar.setTitle(R.string.callsettings_broadworks_anywhere);
           toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
           ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
           toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
       }

       // The preference XML must be loaded before any findPreference call below, which would
       // otherwise find nothing.
       addPreferencesFromResource(R.xml.broadworksanywherelocpref);

        if (getArguments() != null)
        {
            // The same key names the number row in the preference XML, so the argument and the
            // stored value share one name.
            locationTn = getArguments().getString("alertloc_tn");
        }

        handler = new Handler();

        locationService = ClientCommonApplication.getInstance().getXsiManager();

        doneButton = view.findViewById(R.id.broadworksanywherelocdonebutton);
        deleteButton = view.findViewById(R.id.broadworksanywherelocdeletebutton);
        revertButton = view.findViewById(R.id.broadworksanywherelocrevertbutton);

        if (locationTn == null)
        {
            // this is a new location
            isNewLocation = true;
            doneButton.setText(R.string.add);
            doneButton.setEnabled(false);

            // a TN cannot be deleted if does not exist
            deleteButton.setVisibility(View.GONE);
        }

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Reads isNewLocation and locationTn at click time and runs the service call on
                // its own thread, keeping it off the UI thread.
                new Thread(new SaveLocationTask(AnywhereLocationFragment.this, isNewLocation, locationTn)).start();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Only reachable for an existing location, since the delete button is hidden when
                // locationTn is null.
                new Thread(new DeleteLocationTask(AnywhereLocationFragment.this, locationTn)).start();
            }
        });

        revertButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Closes the screen without calling the location service.
                getActivity().finish();
            }
        });

        // If we support BW Anywhere, initialize our settings.
        Preference BAPref = findPreference("alert_locations");
        // When this group is absent none of the rows below is touched; the casts below assume it
        // is a PreferenceGroup.
        if (BAPref != null)
        {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            Preference descPref = findPreference("alertloc_description");
            AccountSettings userConfig = ClientCommonApplication.getInstance().getUserConfig();
                
            if (!userConfig.isCcEnabled())
            {
                // If BW call control is not enabled, do not show BW location description.
                ((PreferenceGroup)BAPref).removePreference(descPref);               
            }
            else
            {
                // Shows the stored description, or an empty summary when none is stored.
                descPref.setSummary(prefs.getString("alertloc_description", ""));
            }

                Preference numPref = findPreference("alertloc_tn");
            numPref.setSummary(prefs.getString("alertloc_tn", ""));

            CheckBoxPreference callControlPref = (CheckBoxPreference) findPreference("alertloc_call_control");
            if (!userConfig.isNotifyEnabled())
            {
                // If BW notification is not enabled, do not show location
                // call control settings.
                ((PreferenceGroup)BAPref).removePreference(callControlPref);
            }
                
            if (!userConfig.isSubscribeEnabled())
            {
                // If BW subscription is not enabled, do not show softswitch
                // diversion inhibition controls.
                CheckBoxPreference divInhibPref = (CheckBoxPreference) findPreference("alertloc_diversion_inhibitor");
                ((PreferenceGroup)BAPref).removePreference(divInhibPref);
            }
            
            if (!userConfig.isParkEnabled())
            {
                // If BW call park is not enabled, do not show softswitch
                // answer confirmation settings.
                CheckBoxPreference  ansConfirmPref = (CheckBoxPreference) findPreference("alertloc_answer_confirmation");
                ((PreferenceGroup)BAPref).removePreference(ansConfirmPref);   
            }
        }
    }

    @Override
    public void onPause()
    {
        // Unregisters before super so no summary update runs while paused; finishing the activity
        // here means any pause, such as leaving the app, closes the screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getActivity().finish();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        ClientCommonApplication.getInstance().getScreenStateManager().onScreenResumed();

        if (toolbar != null) {
            AccessibilityAnnouncer.announceScreenTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }
    
    @Override
    public void onStop()
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.onActivityStateChanged();
        super.onStop();
    }
    
    //called when any of the fields have new values
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Returns null for keys with no row, such as rows removed in onViewCreated; null fails the
        // instanceof test, so such changes are ignored.
        Preference p = findPreference(key);
        if (p instanceof EditTextPreference)
        {
            EditTextPreference editTextPref = (EditTextPreference) p;

            if (p.getKey().equals("alertloc_tn"))
            {
                p.setSummary(editTextPref.getText());
                // For a new location the button follows the number's length: typing "1" enables it
                // and clearing the field back to "" disables it. An existing location's button is
                // never changed here.
                if (isNewLocation)
                {
                    if (editTextPref.getText().length() > 0)
                    {
                        doneButton.setEnabled(true);
                    }
                    else
                    {
                        doneButton.setEnabled(false);
                    }
                }
            }

            if (p.getKey().equals("alertloc_description"))
            {
                p.setSummary(editTextPref.getText());
            }
        }
    }
}
