/*
 * Handles the accept button of a buddy-request dialog. It accepts the subscription for the stored
 * jid through the SIP manager, closes the queue's stored dialog, and then asks the queue to show
 * its next pending request on the same activity.
 */
package com.belrito.android.common.callfeatures;

import android.app.Activity;
import android.content.DialogInterface;

import org.belrito.common.application.ClientCommonApplication;

final class AcceptBuddyListener implements DialogInterface.OnClickListener {

    final RequestQueue queue;
    final String jid;
    final Activity activity;

    AcceptBuddyListener(final RequestQueue queue, final String jid, final Activity activity) {
        this.queue = queue;
        this.jid = jid;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        ClientCommonApplication.getInstance().getSipManager().acceptSubscription(this.jid);
        this.queue.dismissDialog();
        this.queue.showNextRequest(this.activity);
    }
}
