/*
 * Holds two strings set once in the constructor and exposes them through getters only.
 */
package com.belrito.android.common.config;

public final class StringPair {

    private String first, second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public final String getFirst() {
        return first;
    }

    public final String getSecond() {
        return second;
    }
}
