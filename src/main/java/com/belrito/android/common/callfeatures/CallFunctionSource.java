package com.belrito.android.common.callfeatures;

import java.util.TreeMap;

/**
 * The button model behind an in-call grid: grid position to function code.
 */
public interface CallFunctionSource {

    /**
     * The functions shown, by position.
     */
    TreeMap<Integer, Integer> getEnabledCodes();

    /**
     * The functions that can be used now, by position.
     */
    TreeMap<Integer, Integer> getActiveButtons();
}
