/*
 * A Runnable that closes a BroadWorksAnywhereFragment's progress dialog. It does nothing when no
 * dialog is showing, so it can be posted more than once.
 */
package com.welmelin.android.common.ui.setting;

/**
* Dismisses the progress dialog in the UI thread.
*/
final class DismissProgressRunnable implements Runnable {

    private final BroadWorksAnywhereFragment fragment;

    DismissProgressRunnable(BroadWorksAnywhereFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
    }
}
