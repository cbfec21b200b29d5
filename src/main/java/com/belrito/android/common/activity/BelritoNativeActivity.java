/*
 * Acts as an invisible relay for privileged call intents. It takes the dialled number from the
 * intent, normalises it, and starts LauncherActivity with the same action and the number as an
 * extra. Every path through onCreate ends in finish(), so the activity never shows UI of its own.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.support.Logger2;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class BelritoNativeActivity. Takes a privileged call intent and
 * forwards the dialled number to the LauncherActivity.
 */
public class BelritoNativeActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.info("BelriToNativeActivity", "BelriToNativeActivity onCreate  intent=" + getIntent());
		final Intent intent = getIntent();
		// With no intent there is nothing to forward, so it closes at once.
		if(intent==null){
			finish();
			return;
		}
		String action = intent.getAction();
		if("android.intent.action.CALL_PRIVILEGED".equals(action)){
			Uri uri = intent.getData(); 
			// A call intent without a data URI carries no number, so nothing is launched.
			if(uri==null){
				finish();
				return;
			}
			
			String phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
			// If the platform helper yields nothing, everything after the first colon of the URI
			// string is used instead. For example, "tel:555-0100" gives "555-0100". With no colon,
			// indexOf returns -1, so the whole string is kept.
			if(TextUtils.isEmpty(phoneNumber)){
				String url = uri.toString();
				int separatorIndex = url.indexOf(':') + 1;
				phoneNumber = url.substring(separatorIndex);
			}
			if(!TextUtils.isEmpty(phoneNumber)){
				// Removes formatting characters, so "555-0100" becomes "5550100" before it is
				// forwarded.
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
				
				Logger2.info("BelriToNativeActivity", "BelriToNativeActivity onCreate  phoneNumber:::" + phoneNumber);
				
				final Bundle extras = intent.getExtras();
	
				if (extras != null) {
					final Object data = extras.get("videocall");
				}

				final Intent smIntent = IntentFactory.createActivityIntent(ClientCommonApplication.getInstance(), LauncherActivity.class);
				// The original action is carried over, so the launcher sees a privileged call
				// rather than a plain launch.
				smIntent.setAction("android.intent.action.CALL_PRIVILEGED");
				smIntent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI", phoneNumber);
				
				startActivity(smIntent);
			}
			
		}
		// Reached for any other action as well, which ends those intents silently.
		finish();
	}

}
