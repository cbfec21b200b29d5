package com.belrito.android.common.calls;

/**
 * Receives the name found for a caller's number. Any argument may be null.
 */
public interface CallInfoUpdateListener {

    void onCallInfoUpdated(String displayName, String firstName, String lastName);
}
