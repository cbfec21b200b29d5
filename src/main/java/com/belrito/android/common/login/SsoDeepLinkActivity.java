/*
 * Receives SSO deep links, takes the user id and token from the link's query string, and forwards
 * them to the login screen. Only VIEW intents are handled, and anything else just closes. If the
 * first dot-separated token segment decodes to a header containing "enc", the token is decrypted
 * from its next three segments. Any other token is rejected if it holds a line break. Every
 * handled path finishes this activity after starting login with either the sign-in extras or the
 * failure action.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.f.CryptoUtil;

import java.net.URLDecoder;

public class SsoDeepLinkActivity extends Activity {
	private static final String tag = SsoDeepLinkActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String intentAction = intent.getAction();
		if (!Intent.ACTION_VIEW.equals(intentAction)) {
			finish();
			return;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			launchLoginWithFailure();
			return;
		}
		// This stays true unless the success intent starts. Any exception below then ends in the
		// failure launch, for example a link with no query or no token, too few token segments, or
		// a bad header.
		boolean launchLoginWithFailure = true;
		try {
			String userId = null;
			String token = null;
			String query = uri.getQuery();
			String[] queryParams = query.split("&");
			for (String param : queryParams) {
				String key = null;
				String value = null;
				int idx = param.indexOf("=");
				if (idx > 0) {
					key = param.substring(0, idx);
					key = URLDecoder.decode(key, "UTF-8");
				} else {
					key = param;
				}
				// For "userid=abc", idx is 6, the key is "userid" and the value is "abc". For
				// "token=", the value stays null. A pair without "=" uses the whole text as its
				// key. Only keys are URL-decoded.
				if (idx > 0 && param.length() > ++idx) {
					value = param.substring(idx);
				}

				if ("userid".equalsIgnoreCase(key)) {
					userId = value;
					continue;
				}
				if ("token".equalsIgnoreCase(key)) {
					token = value;
					continue;
				}
				// keep looping to see if other known params are there
			}
			String[] splitToken = token.split("\\.");
			byte[] decodedHeader = CryptoUtil.decodeBase64(splitToken[0]);
			boolean isEncrypted = false;
			String str = new String(decodedHeader, "UTF-8");
		    if (str.contains("enc")) {
				token = CryptoUtil.decryptAesWithIv(splitToken[1],
						splitToken[2], splitToken[3]);
				isEncrypted = true;
			} else {
				if (token.contains("\r") || token.contains("\n")) {
					launchLoginWithFailure();
					return;
				}
			}

			// The object gets auth type 1 and its own flag false, and whether decryption happened
			// travels in a separate extra.
			SignInInfo mySignInInfo = new SignInInfo(userId, token,
					1, false);
			Intent openLoginIntent = IntentFactory.createActivityIntent(this,
					LoginActivity.class);
			openLoginIntent
					.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN");
			openLoginIntent.putExtra(
					"com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO", mySignInInfo);
			openLoginIntent.putExtra(
					"com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED", isEncrypted);
			startActivity(openLoginIntent);
			finish();
			launchLoginWithFailure = false;
		} catch (Exception ex) {
			Logger2.error(tag, "sso login error", ex);
		}
		if (launchLoginWithFailure) {
			launchLoginWithFailure();
		}
	}

	private void launchLoginWithFailure() {
		Intent openLoginIntent = IntentFactory.createActivityIntent(this,
				LoginActivity.class);
		openLoginIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED");
		startActivity(openLoginIntent);
		finish();
	}
}
