/*
 * Declares one method, dismiss(), taking no arguments and returning nothing.
 */
package com.belrito.android.common.listeners;

public interface Dismissable {
    void dismiss();
}
