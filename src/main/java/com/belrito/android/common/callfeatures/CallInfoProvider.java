package com.belrito.android.common.callfeatures;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Finds the name behind a caller's number (contacts, directories) and reports it to the
 * listener, possibly later and from another thread. Nothing is reported when no name is found.
 */
public interface CallInfoProvider {

    void lookup(String number, CallInfoUpdateListener listener);
}
