/*
 * Handles the decline button of a group chat invite dialog. It declines the invite for the stored
 * room and inviter jid and dismisses the dialog passed in, because the queue keeps no reference to
 * invite dialogs. It then shows the next pending request.
 */
package com.belrito.android.common.callfeatures;

import android.app.Activity;
import android.content.DialogInterface;

import org.belrito.common.application.ClientCommonApplication;

final class DeclineInviteListener implements DialogInterface.OnClickListener {

	final RequestQueue queue;
	final String room;
	final String jid;
	final Activity activity;

	DeclineInviteListener(final RequestQueue queue, final String roomName, final String jid, final Activity activity) {
		this.queue = queue;
		this.room = roomName;
		this.jid = jid;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		ClientCommonApplication.getInstance().getSipManager().declineRoomInvite(this.room, this.jid);
		dialog.dismiss();
		this.queue.showNextRequest(this.activity);
	}
}
