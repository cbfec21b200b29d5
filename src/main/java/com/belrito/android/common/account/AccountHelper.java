/*
 * Wraps the platform AccountManager for a single account type read from a string resource, which
 * every method uses to find or create accounts. The static methods start the authenticator's
 * add-account flow for login or logout, and the instance methods read, store and clear a per-user
 * password kept encrypted through CryptoUtil. finishAuthentication stores the credentials and then
 * reports the account name and type to the response given to setAuthenticatorResponse, so that
 * setter must be called first or nothing is reported.
 */
package com.belrito.android.common.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.f.CryptoUtil;

import uk.co.hihi.connect.R;

public class AccountHelper {

	private AccountManager accountManager; 
	/**
	 * Stays null until setAuthenticatorResponse is called; while it is null, finishAuthentication
	 * does nothing at all, not even storing credentials.
	 */
	private AccountAuthenticatorResponse authenticatorResponse = null;
	private Context context;

	private static final String TAG = Logger2.tagFor(AccountHelper.class);

	public AccountHelper(Context context) {
		this.accountManager = AccountManager.get(context);
		this.context = context;
	}

	public static void startLoginActivity(Activity activity) {
		Logger2.info(TAG, "[trace] startLoginActivity");
		AccountManager accountManager = AccountManager.get(activity);
		Bundle options = new Bundle();
		// Login and logout both go through addAccount with the same account type; only this flag,
		// false in startLogoutActivity, and the logout reason extra set there differ between the
		// two requests.
		options.putBoolean("IS_LOGIN_ACTION", true);
		accountManager.addAccount(activity.getString(R.string.account_type), null, null, options, activity, null, null);
	}

	public static void startLogoutActivity(Activity activity, int logoutReason) {
		Logger2.info(TAG, "[trace] startLogoutActivity with reason " + logoutReason);
		AccountManager accountManager = AccountManager.get(activity);
		Bundle options = new Bundle();
		options.putBoolean("IS_LOGIN_ACTION", false);
		options.putInt("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
		accountManager.addAccount(activity.getString(R.string.account_type), null, null, options, activity, null, null);
	}

	public final void setAuthenticatorResponse(AccountAuthenticatorResponse response) {
		this.authenticatorResponse = response;
	}

	public final String getPassword(String userName, boolean rememberMe) {
		String decrypted = null;
		// Without rememberMe no lookup happens and null is returned. Accounts are matched by
		// exact, case-sensitive name, and the loop stops at the first match.
		if (rememberMe) {
			Account[] accounts = accountManager.getAccountsByType(context .getString(R.string.account_type));
			for (Account account : accounts) {
				if (account.name.equals(userName)) {
					String encrypted = accountManager.getPassword(account);
					// A failing decrypt is swallowed and leaves decrypted null, so the legacy
					// decoder below still runs; an empty result from decrypt also falls back to
					// it.
					try {
						decrypted = CryptoUtil.decrypt(context, userName, encrypted);	
					} catch (Exception e) {
					}
					if(TextUtils.isEmpty(decrypted)){
						decrypted = CryptoUtil.decryptLegacy(userName, encrypted);
					}
					break;
				}
			}
		}
		return decrypted;
	}

	public final void storeCredentials(String username, String password, boolean rememberMe) {
		String packageName = context.getString(R.string.account_type);
		Account account = new Account(username, packageName);		
		// An existing account with this name only has its password replaced via encryptPassword;
		// otherwise a new account is added with a password from encryptNewPassword. Without
		// rememberMe nothing is added and the password of the account with this name is cleared.
		if (rememberMe) {
			Account[] accounts = accountManager.getAccountsByType(packageName);
			for (Account acc : accounts) {
				if (acc.name.equals(username)) {
					accountManager.setPassword(acc, CryptoUtil.encryptPassword(context, username, password));
					return;
				}
			}
			password = CryptoUtil.encryptNewPassword(context, username, password);
			accountManager.addAccountExplicitly(account,password , null);
		} else {
			accountManager.clearPassword(account);
		}
	}

	public final void saveCredentials(String username, String password, boolean rememberMe) {
		storeCredentials(username, password, rememberMe);
	}

	public final void finishAuthentication(String username, String password, boolean rememberMe) {
		if (authenticatorResponse != null) {
			Bundle result = new Bundle();
			// Credentials are stored before onResult, so with rememberMe the account already
			// exists when the response is delivered.
			storeCredentials(username, password, rememberMe);
			result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, context.getString(R.string.account_type));
			authenticatorResponse.onResult(result);
		}
	}

	public final void clearPasswords() {
		try {
			// A SecurityException stops the loop silently, so accounts after the failing one keep
			// their passwords.
			Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
			for (Account account : accounts) {
				accountManager.clearPassword(account);
			}
		} catch (SecurityException e) {
			// ignored
		}
	}

}
