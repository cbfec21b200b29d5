/*
 * Joins the stored room through the SIP manager when a group chat invite is accepted, then
 * dismisses the dialog.
 */
package com.belrito.android.common.callfeatures;

import android.content.DialogInterface;

import org.belrito.common.application.ClientCommonApplication;

final class AcceptInviteListener implements DialogInterface.OnClickListener {

	final RequestQueue queue;

	final String room;

	AcceptInviteListener(final RequestQueue queue, final String roomName) {
		this.queue = queue;
		this.room = roomName;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		ClientCommonApplication.getInstance().getSipManager().joinRoom(this.room);
		dialog.dismiss();
		// Clearing current under the queue's lock lets the next add call notify the listener
		// again.
		synchronized (this.queue.pending) {
			this.queue.current = null;
		}
	}
}
