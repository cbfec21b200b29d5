package com.belrito.android.xsilibrary.core;

/**
 * A BroadWorks Mobility identity of the user: the mobile number, the identity URI (the path of its
 * own settings on the server), whether alerting is enabled for it and whether calls from it show
 * the mobility calling line id.
 */
public final class MobileIdentity {

    private final String phoneNumber;
    private final String identityUri;
    private final boolean enabled;
    private boolean useMobilityCallingLineId;

    public MobileIdentity(String phoneNumber, String identityUri, boolean enabled) {
        this.phoneNumber = phoneNumber;
        this.identityUri = identityUri;
        this.enabled = enabled;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final String getNumber() {
        return phoneNumber;
    }

    public final String getId() {
        return identityUri;
    }

    public final String getUri() {
        return identityUri;
    }

    public final String getIdentity() {
        return identityUri;
    }

    public final String getNumberId() {
        return identityUri;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isIdentityEnabled() {
        return enabled;
    }

    public final boolean isUseMobilityCallingLineId() {
        return useMobilityCallingLineId;
    }

    public final void setUseMobilityCallingLineId(boolean useMobilityCallingLineId) {
        this.useMobilityCallingLineId = useMobilityCallingLineId;
    }
}
