package com.welmelin.android.common.display;

import java.util.Calendar;
import java.util.Date;

/**
 * Various date utilities
 */
public final class DateUtils2 {

    /**
     * Calculates days since the given date.
     * 
     * @param date
     *            date
     * @return days since date
     */
    public static long daysSince(final Date date) {
        // A missing date counts as infinitely long ago, so any "older than N days" check passes.
        if (date == null) {
            return Long.MAX_VALUE;
        }
        final Calendar dateMs = Calendar.getInstance();
        dateMs.setTime(date);
        final Calendar nowMs = Calendar.getInstance();
        final long diffMs = nowMs.getTimeInMillis() - dateMs.getTimeInMillis();
        // 86,400,000 ms per day with truncating division, so 36 hours gives 1. A future date gives
        // 0 or a negative count.
        return (diffMs / (1000 * 60 * 60 * 24));
    }

}
