/*
 * Save worker started on its own thread by the done button. It builds a CallAppearance from the
 * location values in the fragment's shared preferences and sends it to the fragment's
 * locationService, either adding a new entry or replacing the one keyed by the original number. An
 * XsiException shows an error and leaves the screen open with local settings untouched. On success
 * CallSettings gets the same change, and the activity is closed through the fragment's handler.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.XsiErrors;

import org.belrito.common.application.ClientCommonApplication;

final class SaveLocationTask implements Runnable
{
    SaveLocationTask(AnywhereLocationFragment fragment, boolean isNew, String locationTn)
    {
        this.fragment = fragment;
        this.isNew = isNew;
        this.locationTn = locationTn;

    }

    private final AnywhereLocationFragment fragment;
    private final boolean isNew;
    private final String locationTn;

    public final void run()
    {
        boolean errorOccured = false;
        final AccountSettings userConfig = ClientCommonApplication.getInstance().getUserConfig();
        CallAppearance callAppearance = new CallAppearance();
        
        final SharedPreferences prefs = fragment.getPreferenceScreen().getSharedPreferences();
        // The stored number becomes the name and the description becomes the address; a missing
        // value is sent as an empty string.
        callAppearance.setName(new String(prefs.getString("alertloc_tn", "")));
        callAppearance.setAddress(new String(prefs.getString("alertloc_description", "")));
        callAppearance.setPrimary(prefs.getBoolean("alertloc_active", false));

        // These three flags fall back to the account defaults when the user never set them; call
        // control maps to active, diversion inhibitor to hidden and answer confirmation to
        // registered.
        callAppearance.setActive(prefs.getBoolean("alertloc_call_control", userConfig.isLocationCallControlDefault()));
        callAppearance.setHidden(prefs.getBoolean("alertloc_diversion_inhibitor", userConfig.isLocationDiversionInhibitorDefault()));
        callAppearance.setRegistered(prefs.getBoolean("alertloc_answer_confirmation", userConfig.isLocationAnswerConfirmationDefault()));
      
        try
        {
            if (isNew)
            {
                fragment.locationService.updateDirectoryEntry(callAppearance);
            }
            else
            {
                // Keyed by the number the screen opened with, so an edited number carried in the
                // appearance name replaces the old entry.
                fragment.locationService.setDirectoryEntry(locationTn, callAppearance);
            }
        }
        catch (XsiException err)
        {
            Activity activity = fragment.getActivity();
            if (activity != null && !fragment.isDetached())
            {
                XsiErrors.showXsiError(activity, err);
            }

            errorOccured = true;
        }
       
        // The local location list changes only after the service accepted the change, keeping the
        // two in step.
        if (!errorOccured)
        {
            CallSettings settings = CallSettings.getInstance();
            if (isNew)
            {
                settings.addLocation(callAppearance);
            }
            else
            {
                settings.updateLocation(locationTn, callAppearance);
            }
            
            fragment.handler.post(new Runnable()
            {
                public void run()
                {
                    Activity activity = fragment.getActivity();
                    if (activity != null && !fragment.isDetached())
                    {
                        activity.finish();
                    }
                }
            });
        }
    }
}
