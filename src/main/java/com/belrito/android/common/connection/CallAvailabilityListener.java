package com.belrito.android.common.connection;

/**
 * Told when calling becomes usable or unusable (SIP registration, network).
 */
public interface CallAvailabilityListener {

    void onCallFunctionalityAvailable();

    void onCallFunctionalityUnavailable();
}
