/*
 * Provides the app's Android account authenticator as a bound service. Its only working operation,
 * addAccount, builds a LoginActivity intent for either login or logout and stores the caller's
 * response with the application's account helper. It returns the intent under
 * AccountManager.KEY_INTENT. Every other operation returns null.
 */
package com.belrito.android.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.belrito.android.common.login.LoginActivity;

import org.belrito.common.application.ClientCommonApplication;

public class AccountAuthenticatorService extends Service {

    /**
     * Each bind gets a new instance; context is used only to build the LoginActivity intent.
     */
    private static final class AccountAuthenticator extends AbstractAccountAuthenticator {

        private final Context context;

        public AccountAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public final Bundle addAccount(final AccountAuthenticatorResponse response,
                String accountType,
                String authTokenType,
                String[] requiredFeatures,
                Bundle options) throws NetworkErrorException {

            // With no options, no screen is started and the response is not stored.
            if (options == null) {
                return null;
            }

            // Bundle.getBoolean returns false for a missing key, so options without the flag take
            // the logout path.
            boolean isLogin = options.getBoolean("IS_LOGIN_ACTION");            
            
            Intent intent = new Intent(context, LoginActivity.class);
            
            if (isLogin)
            {
                // A login request while already logged in returns null before the response is
                // stored.
                if (ClientCommonApplication.getInstance().isLoggedIn())
                {
                    // no login screen is started
                    return null;
                }
                
                intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
            }
            else {
                // A missing reason defaults to 0. The flags bring an existing LoginActivity to the
                // top and clear the activities above it, or start it in a new task.
                int logoutReason = options.getInt("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON",
                        0);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
                intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
            }

            ClientCommonApplication application = ClientCommonApplication.getInstance();
            // The response is stored for both login and logout before the intent is returned.
            application.getAccountHelper().setAuthenticatorResponse(response);

            Bundle loginBundle = new Bundle();
            // AccountManager starts the intent it finds under KEY_INTENT on behalf of the caller.
            loginBundle.putParcelable(AccountManager.KEY_INTENT, intent);

            return loginBundle;
        }

        /**
         * No credential checks, property editing, auth tokens, token labels, feature answers or
         * credential updates are provided; these operations all return null.
         */
        @Override
        public final Bundle confirmCredentials(AccountAuthenticatorResponse response,
                Account account,
                Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public final Bundle editProperties(AccountAuthenticatorResponse response,
                String accountType) {
            return null;
        }

        @Override
        public final Bundle getAuthToken(AccountAuthenticatorResponse response,
                Account account,
                String authTokenType,
                Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public final String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public final Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account,
                final String[] features)
                        throws NetworkErrorException {
            return null;
        }

        @Override
        public final Bundle updateCredentials(AccountAuthenticatorResponse response,
                Account account,
                String authTokenType,
                Bundle options) throws NetworkErrorException {
            return null;
        }
    }

    /**
     * Each bind creates a fresh authenticator and returns its binder, through which AccountManager
     * calls it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
