/*
 * Keeps a JWT string and reads its exp claim by URL-safe Base64-decoding the second dot-separated
 * segment and parsing it as UTF-8 JSON. A null token, a missing segment, bad JSON or no exp leave
 * expiry at -1, which isValid reports as invalid; the token text is kept either way.
 */
package com.belrito.android.xsilibrary.e;

import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import com.belrito.android.xsilibrary.f.CryptoUtil;

public final class JwtToken {

	private long expiry;
	private String token;
	
	public JwtToken() {
		expiry = -1;
		token = "";
	}
	
	public JwtToken(String jwt) {
		token = jwt;
		try {
			String[] split = jwt.split("\\.");
			byte[] bytes = CryptoUtil.decodeBase64(split[1]);
			String data = new String(bytes, "UTF-8");
			JSONObject json = new JSONObject(data);
			expiry = json.getLong("exp");
		}
		catch (JSONException | PatternSyntaxException | UnsupportedEncodingException | NullPointerException | IndexOutOfBoundsException ex) {
			expiry = -1;
		}
	}
	
	public final long getExpiry() {
		return expiry;
	}
	
	public final String getToken() {
		return token;
	}
	
	public final boolean isValid() {
		return expiry > -1;
	}
}
