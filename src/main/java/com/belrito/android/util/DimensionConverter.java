/*
 * Scales dp to pixels by the screen's density and rounds to the nearest pixel. For example, 10 dp
 * at density 2.0 gives 20 px, and 3 dp at density 1.5 gives 4.5, rounded to 5.
 */
package com.belrito.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to this screen's pixels.
 */
public class DimensionConverter {

    private final Context context;

    public DimensionConverter(Context context) {
        this.context = context;
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
