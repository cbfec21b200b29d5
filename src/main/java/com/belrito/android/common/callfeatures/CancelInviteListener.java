/*
 * Runs when a group chat invite dialog is cancelled and treats that as a decline. The SIP manager
 * declines the invite for the stored room and inviter jid, then the dialog is dismissed and the
 * queue shows its next pending request.
 */
package com.belrito.android.common.callfeatures;

import android.app.Activity;
import android.content.DialogInterface;

import org.belrito.common.application.ClientCommonApplication;

final class CancelInviteListener implements DialogInterface.OnCancelListener {

	final RequestQueue queue;
	final String room;
	final String jid;
	final Activity activity;

	CancelInviteListener(final RequestQueue queue, final String roomName, final String jid, final Activity activity) {
		this.queue = queue;
		this.room = roomName;
		this.jid = jid;
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		ClientCommonApplication.getInstance().getSipManager().declineRoomInvite(this.room, this.jid);
		dialog.dismiss();
		this.queue.showNextRequest(this.activity);
	}
}
