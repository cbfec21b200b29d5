package com.belrito.android.helpers;

import android.text.TextUtils;

/**
 * Array look-ups.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The index of the value in the array, or -1 when it isn't there.
     */
    public static int indexOf(CharSequence[] array, String value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (TextUtils.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }
}
