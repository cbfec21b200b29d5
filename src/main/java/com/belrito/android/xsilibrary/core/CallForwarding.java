package com.belrito.android.xsilibrary.core;

/**
 * The settings of one forwarding service (call forwarding, remote office): active, the number
 * calls go to, the ring splash flag and the number of rings before forwarding.
 */
public final class CallForwarding {

    private final boolean active;
    private final String number;
    private final boolean ringSplash;
    private final int numberOfRings;

    public CallForwarding(boolean active, String number, boolean ringSplash, int numberOfRings) {
        this.active = active;
        this.number = number;
        this.ringSplash = ringSplash;
        this.numberOfRings = numberOfRings;
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isEnabled() {
        return active;
    }

    public final String getNumber() {
        return number;
    }

    public final String getPhoneNumber() {
        return number;
    }

    public final boolean isRingSplash() {
        return ringSplash;
    }

    public final boolean getOptions() {
        return ringSplash;
    }

    public final boolean getForwardingMode() {
        return ringSplash;
    }

    public final int getNumberOfRings() {
        return numberOfRings;
    }

    public final int getRingCount() {
        return numberOfRings;
    }

    public final int getExtras() {
        return numberOfRings;
    }

    public final int getForwardingOptions() {
        return numberOfRings;
    }
}
