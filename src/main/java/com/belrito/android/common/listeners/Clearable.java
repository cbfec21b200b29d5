/*
 * Declares one method, clear(), taking no arguments and returning nothing.
 */
package com.belrito.android.common.listeners;

public interface Clearable {
    void clear();
}
