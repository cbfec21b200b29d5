/*
 * Entry activity that checks the device, routes the incoming intent and then finishes at once. It
 * refuses to start when the native or FIPS libraries are not loaded, or when rooted devices are
 * barred and this one is rooted. Each refusal shows a toast. Otherwise the intent goes to login
 * when there is neither a session nor restore information, and to logout for the logout action.
 * Guest accept and decline actions are handled here, and the remaining intents go on to the main
 * activity with their original extras and action.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.account.AccountHelper;
import com.belrito.android.common.account.RootChecker;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.conference.GuestQueryExtension;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class LauncherActivity extends Activity
{
    private static final String logTag = Logger2.getTag(LauncherActivity.class);
    /**
     * Looked up when the activity is constructed; handleIntent uses it for the login check.
     */
    private ClientCommonApplication application = ClientCommonApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger2.debug(logTag, "onCreate()#started this=" + toString());
        super.onCreate(savedInstanceState);

        if (!ClientCommonApplication.isNativeLoaded())
        {
            Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The rooted check runs only when the resource configuration turns it on.
        if (ResourceConfig.preventRunningOnRootedDevice && RootChecker.isDeviceRooted())
        {
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (!ClientCommonApplication.isFipsLoaded())
        {
            Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        handleIntent(getIntent());
        
        // The launcher is finished once handleIntent returns, whichever branch it took, so it
        // never stays on screen.
        finish();
    }

    @Override
    protected void onStop() {
    	ClientCommonApplication.getInstance().onActivityStateChanged();
    	super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ClientCommonApplication.getInstance().getScreenStateManager().onActivityResumed();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        handleIntent(intent);
        finish();
    }

    private void handleIntent(Intent intent)
    {
        // Login is needed only when there is neither a live session nor restore information; with
        // restore information the intent proceeds as if logged in.
        if (!application.isLoggedIn() && !AppPreferences.hasRestoreInfo())
        {
            AccountHelper.startLoginActivity(this);
            return;
        }

        if ("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT".equals(intent.getAction()))
        {
            AccountHelper.startLogoutActivity(this, intent.getIntExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", 0));
            return;
        }

        // Accepting a guest falls through to open the main activity, while declining returns
        // without opening it.
        if ("ACTION_ACCEPT_PENDING_GUEST".equals(intent.getAction()))
        {
            acceptPendingGuest(intent);
        }
        else if ("ACTION_DECLINE_PENDING_GUEST".equals(intent.getAction()))
        {
            declinePendingGuest(intent);
            return;
        }

        startMainActivity(intent);
    }

    private void startMainActivity(Intent intent)
    {
        Intent mainActivityIntent = IntentFactory.createActivityIntent(this, MainActivity.class);
        // Extras and action are copied so the main activity receives the same request, for example
        // the accepted-guest action.
        if (intent != null)
        {
            mainActivityIntent.putExtras(intent);
            mainActivityIntent.setAction(intent.getAction());
        }
        startActivity(mainActivityIntent);
    }

    private static void declinePendingGuest(Intent intent)
    {
        GuestQueryExtension extension = (GuestQueryExtension) intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ");
        ClientCommonApplication.getInstance().getSipManager().declineGuest(extension);
    }

    private static void acceptPendingGuest(Intent intent)
    {
        GuestQueryExtension extension = (GuestQueryExtension) intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ");
        ClientCommonApplication.getInstance().getSipManager().acceptGuest(extension);
    }
}
