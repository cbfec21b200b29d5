package com.belrito.android.common.connection;

/**
 * Told how an emergency call may go on after the emergency location check.
 */
public interface EmergencyCallListener {

    /** The location was verified. */
    void onLocationVerified();

    /** Only the basic location could be updated. */
    void onBasicLocationUpdated();

    /** Go on with the emergency call. */
    void onProceed();

    /** The user cancelled. */
    void onCancel();
}
