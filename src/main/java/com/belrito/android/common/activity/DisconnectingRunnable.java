/*
 * Dismisses any open dialogs, then shows a non-cancelable "disconnecting" progress dialog on the
 * main activity.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;

import uk.co.hihi.connect.R;

final class DisconnectingRunnable implements Runnable {
    final MainActivity mainActivity;

    DisconnectingRunnable(MainActivity activity) {
        mainActivity = activity;
    }
    @Override
    public final void run() {
        mainActivity.dismissProgressDialogs();
        // Stored in the secondary field, unlike the connecting dialog, so the two flows use
        // separate slots on the activity.
        mainActivity.secondaryProgressDialog = new ProgressDialog(mainActivity);
        mainActivity.secondaryProgressDialog.setCancelable(false);
        mainActivity.secondaryProgressDialog.setMessage(mainActivity.getString(R.string.disconnecting));
        mainActivity.secondaryProgressDialog.show();
    }
}
