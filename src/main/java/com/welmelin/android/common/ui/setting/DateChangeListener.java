/*
 * Copies each date the user picks into the Calendar shared with the custom-until dialog, so the OK
 * listener later reads the chosen day.
 */
package com.welmelin.android.common.ui.setting;

import android.widget.DatePicker;

import java.util.Calendar;

final class DateChangeListener implements DatePicker.OnDateChangedListener {

    final Calendar calendar;
    final UntilFragment fragment;

    DateChangeListener(UntilFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public final void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Sets only year, month and day, so the hour and minute written by TimeChangeListener
        // stay. The month arrives zero-based from the picker, as Calendar expects.
        calendar.set(year, monthOfYear, dayOfMonth);
    }
}
