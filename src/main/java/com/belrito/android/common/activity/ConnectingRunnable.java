/*
 * Dismisses any open dialogs, then shows a non-cancelable "connecting" progress dialog on the main
 * activity and stores it in the activity's progressDialog field so it can be dismissed later.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;

import uk.co.hihi.connect.R;

final class ConnectingRunnable implements Runnable {
    final MainActivity mainActivity;

    ConnectingRunnable(MainActivity activity) {
        mainActivity = activity;
    }
    @Override
    public final void run() {
        mainActivity.dismissProgressDialogs();
        mainActivity.progressDialog = new ProgressDialog(mainActivity);
        mainActivity.progressDialog.setCancelable(false);
        mainActivity.progressDialog.setMessage(mainActivity.getString(R.string.connecting));
        mainActivity.progressDialog.show();
    }
}
