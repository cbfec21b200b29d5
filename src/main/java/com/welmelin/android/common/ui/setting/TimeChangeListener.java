/*
 * Copies each time the user picks into the Calendar shared with the custom-until dialog. It leaves
 * the date fields alone, so date and time edits combine in one object.
 */
package com.welmelin.android.common.ui.setting;

import android.widget.TimePicker;

import java.util.Calendar;

final class TimeChangeListener implements TimePicker.OnTimeChangedListener {

    final Calendar calendar;
    final UntilFragment fragment;

    TimeChangeListener(UntilFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public final void onTimeChanged(TimePicker v, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }

}
