/*
 * Dismisses the custom date dialog without touching the shared calendar or the preferences, so the
 * stored end time stays as it was.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {

    final UntilFragment fragment;

    CancelListener(UntilFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

}
