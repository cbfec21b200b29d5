/*
 * Lets the user pick participants for a group chat and returns them to the caller as an activity
 * result. createIntent encodes a chat bean: a single chat sends its id as a buddy JID, and a group
 * chat sends its session id plus its occupants. onCreate decodes these extras to choose the
 * fragment factory. When the fragment reports a choice through the listener, the session id and
 * selected buddies are set as RESULT_OK and the activity finishes. Without an active SIP profile
 * it backs out with a toast.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listeners.GroupChatChooserListener;
import com.belrito.android.common.fragments.ChooseParticipantsFragment;
import com.belrito.android.helpers.StringUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class GroupChatChooserActivity extends BaseActivity implements GroupChatChooserListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!ClientCommonApplication.getInstance().isSipProfileActive()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			this.onBackPressed();
		} else {
			ClientCommonApplication.setScreenshotFlags(this);
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			final Intent intent = getIntent();
			final Bundle bundle = intent.getExtras();
			ChooseParticipantsFragment fragment;
			if (bundle != null) {
				final String buddyJid = bundle.getString("BUDDY_JID_EXTRA");
				final String sessionId = bundle.getString("SESSION_ID_EXTRA");
				final ArrayList<String> inChatBuddies = bundle.getStringArrayList("IN_CHAT_BUDDIES");
				// A buddy JID wins over a session id when both are present. With neither, a blank
				// chooser is shown.
				if (!StringUtils.isEmpty(buddyJid)) {
					fragment = ChooseParticipantsFragment.newInstanceForJid(buddyJid);
				} else if (!StringUtils.isEmpty(sessionId)) {
					// inChatBuddies is null when the extra is absent.
					fragment = ChooseParticipantsFragment.newInstanceForSession(sessionId, inChatBuddies);
				} else {
					fragment = new ChooseParticipantsFragment();

				}
			} else {
				fragment = new ChooseParticipantsFragment();
			}
			// The listener is set before the commit, so the fragment's choice is routed to
			// onGroupChatChosen.
			fragment.setListener(this);
			fragmentTransaction.replace(android.R.id.content, fragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public final void onGroupChatChosen(final String sessionId, final ArrayList<String> buddies) {
		final Intent intent = new Intent();
		intent.putExtra("SESSION_ID_EXTRA", sessionId);
		// ArrayList goes in through the Serializable overload of putExtra, so the caller must read
		// it back as a serializable extra.
		intent.putExtra("SELECTED_BUDDIES_EXTRA", buddies);
		setResult(RESULT_OK, intent);
		finish();
	}

	public static Intent createIntent(final Context context, final ChatBean chatBean) {
		final Intent nextIntent = new Intent(context, GroupChatChooserActivity.class);
		// A single chat stores its session id under the buddy JID key. Any other bean type yields
		// an intent with no extras, which opens a blank chooser.
		if (chatBean instanceof SingleChatBean) {
			nextIntent.putExtra("BUDDY_JID_EXTRA", chatBean.getSessionId());
		} else if (chatBean instanceof GroupChatBean) {
			nextIntent.putExtra("SESSION_ID_EXTRA", chatBean.getSessionId());
			nextIntent.putExtra("IN_CHAT_BUDDIES", ((GroupChatBean) chatBean).getOccupants());
		}
		return nextIntent;
	}

}
