package com.welmelin.android.common.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.config.AppPreferences;

import uk.co.hihi.connect.R;

/**
 * Opens the help pages in the browser: the help URL from the account configuration
 * (AppPreferences.getConfigHelpUrl), else the built-in help link (R.string.helplink).
 */
public final class HelpLauncher
{
    private HelpLauncher()
    {
    }

    public static void showHelp(Activity activity)
    {
        String url = AppPreferences.getConfigHelpUrl();
        if (TextUtils.isEmpty(url))
        {
            url = activity.getString(R.string.helplink);
        }
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e)
        {
            // No browser: nothing to open the page with.
        }
    }
}
