/*
 * Handles the OK button of the custom-until dialog. It adopts the dialog's shared Calendar as the
 * fragment's end time, enables forwarding with that formatted target, and refreshes the fragment's
 * labels before dismissing.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;

import com.belrito.android.common.callfeatures.CallForwardingManager;

import java.util.Calendar;

final class UntilOkListener implements DialogInterface.OnClickListener {

    final Calendar calendar;
    final UntilFragment fragment;

    UntilOkListener(UntilFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Takes the very Calendar the picker listeners changed, so the fragment now holds that
        // object rather than a copy.
        fragment.untilCalendar = calendar;

        fragment.preferences.setEnabled(true);
        fragment.preferences.setTarget(CallForwardingManager.formatDate(fragment.untilCalendar));
        fragment.refreshUntil();

        dialog.dismiss();
    }

}
