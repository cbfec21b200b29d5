/*
 * Handles CALL and VIEW intents whose URI host names a call type and whose path carries a number.
 * It maps the host to an outgoing call option, then validates and normalizes the number. The
 * number and option are stored in the application settings as a NamedIndex, and LauncherActivity
 * is started. The activity finishes itself on every path.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.callfeatures.NamedIndex;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;

import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class UrlSchemeActivity extends Activity {

	private static final String logTag = "UrlSchemeActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.info(logTag, "onCreate  intent=" + getIntent());
		Intent intent = getIntent();
		if(intent == null) {
			finish();
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if(uri == null) {
				finish();
				return;
			}
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String path = uri.getPath();
			int outgoingCallOption;
			Logger2.debug(logTag, "Scheme:" + scheme + " Host: " + host + " Path:" + path);
			// Each known host maps to a fixed option, "call" uses the configured default, and any
			// other host is rejected with a toast.
			if("callvoip".equalsIgnoreCase(host)) {
				outgoingCallOption = 3;
			} else if("callvoipvideo".equalsIgnoreCase(host)) {
				outgoingCallOption = 5;
			} else if("callthrough".equalsIgnoreCase(host)) {
				outgoingCallOption = 0;
			} else if("callback".equalsIgnoreCase(host)) {
				outgoingCallOption = 1;				
			} else if("call".equalsIgnoreCase(host)) {
				outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
			} else {
				Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// The path must hold at least one character after its leading slash, so "/" and an
			// empty path are rejected.
			if(StringUtils.isEmpty(path) || path.length() == 1) {
				Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			String phone = path.substring(1);
			// Allows an optional leading plus followed only by digits, #, *, commas, semicolons
			// and hyphens; a space or a letter fails.
			if(!Pattern.compile("\\+?[0-9#\\*,;\\-]*").matcher(phone).matches()) {
				Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Worked example: "+1-555,,9" loses its hyphen to give "+1555,,9", and each run of
			// commas then becomes one semicolon, giving "+1555;9".
			phone = PhoneNumberUtils.stripSeparators(phone);
			phone = phone.replaceAll(",{1,}", ";");
			Logger2.debug(logTag, "Phone: " + phone);
			ClientCommonApplication app = ClientCommonApplication.getInstance();
			Intent callIntent = IntentFactory.createActivityIntent(app, LauncherActivity.class);
			// The number and option are stored before the launcher is started.
			app.setAppSettings(new NamedIndex(phone, outgoingCallOption));
			startActivity(callIntent);
		}
		// Actions other than CALL and VIEW do nothing and close straight away.
		finish();
	}
}
