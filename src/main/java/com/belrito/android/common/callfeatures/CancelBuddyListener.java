/*
 * Runs when a buddy-request dialog is cancelled, for example with the back key, and treats that as
 * a decline. The subscription for the stored jid is declined, the stored dialog is closed, and the
 * next pending request is shown.
 */
package com.belrito.android.common.callfeatures;

import android.app.Activity;
import android.content.DialogInterface;

import org.belrito.common.application.ClientCommonApplication;

final class CancelBuddyListener implements DialogInterface.OnCancelListener {

	final RequestQueue queue;
	final String jid;
	final Activity activity;

	CancelBuddyListener(final RequestQueue queue, final String jid, final Activity activity) {
		this.queue = queue;
		this.jid = jid;
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		ClientCommonApplication.getInstance().getSipManager().declineSubscription(this.jid);
		this.queue.dismissDialog();
		this.queue.showNextRequest(this.activity);
	}
}
