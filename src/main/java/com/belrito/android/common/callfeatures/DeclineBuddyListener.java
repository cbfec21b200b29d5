/*
 * Handles the decline button of a buddy-request dialog. The subscription from the stored jid is
 * declined, the queue's stored dialog is closed, and the next pending request is shown on the same
 * activity.
 */
package com.belrito.android.common.callfeatures;

import android.app.Activity;
import android.content.DialogInterface;

import org.belrito.common.application.ClientCommonApplication;

final class DeclineBuddyListener implements DialogInterface.OnClickListener {

	final RequestQueue queue;
	final String jid;
	final Activity activity;

	DeclineBuddyListener(final RequestQueue queue, final String jid, final Activity activity) {
		this.queue = queue;
		this.jid = jid;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		ClientCommonApplication.getInstance().getSipManager().declineSubscription(this.jid);
		this.queue.dismissDialog();
		this.queue.showNextRequest(this.activity);
	}
}
