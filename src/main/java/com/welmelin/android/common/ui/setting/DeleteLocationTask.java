/*
 * Deletion worker run on its own thread from the delete button. It asks the fragment's
 * locationService about the location number and treats an XsiException as failure. It then posts
 * the outcome to the fragment's handler, which closes the activity on success or shows a short
 * error toast otherwise.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.widget.Toast;

import com.belrito.android.xsilibrary.exception.XsiException;

import uk.co.hihi.connect.R;

final class DeleteLocationTask implements Runnable
{

    final AnywhereLocationFragment fragment;

    final String locationTn;

    DeleteLocationTask(AnywhereLocationFragment fragment, String tn)
    {
        this.fragment = fragment;
        locationTn = tn;
    }

    public final void run()
    {
        boolean success = false;
        
        try
        {
            // The boolean from isNumberReachable alone decides whether the screen closes.
            success=fragment.locationService.isNumberReachable(locationTn);
        }
        // On failure the result stays false.
        catch (XsiException err) 
        {
            success=false;
        }
        // Copied into a final local so the posted Runnable can capture it.
        final boolean ok = success;
        fragment.handler.post(new Runnable()
        {
            public void run()
            {
                Activity activity = fragment.getActivity();
                // The fragment may have been detached, or its activity gone, while the call ran;
                // in that case the result is dropped.
                if (activity != null && !fragment.isDetached())
                {
                    if (ok)
                    {
                        activity.finish();
                    }
                    else
                    {
                        Toast.makeText(activity,
                                fragment.getString(R.string.error) + fragment.getString(R.string.callsettings_alertloc_delete_loc_failure),
                                Toast.LENGTH_SHORT).show();
                    }
                } 
            }
        });
    }
}
