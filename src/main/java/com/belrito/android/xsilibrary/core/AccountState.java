/*
 * Holds one account's active and enabled flags together with its user profile and call appearance
 * state, and answers profile and call appearance questions by reading through to those two
 * objects. Both start as fresh empty objects, so the delegating getters work before any setter
 * runs.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class AccountState {
    private UserProfile profile = new UserProfile();
    private CallAppearanceState callAppearanceState = new CallAppearanceState();

    private boolean active;
    private boolean enabled;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isProfileEnabled() {
        return profile.isEnabled();
    }

    public final void setProfile(final UserProfile profile) {
        this.profile = profile;
    }

    public final UserProfile getProfile() {
        return profile;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final boolean isCallAppearanceEnabled() {
        return callAppearanceState.isEnabled();
    }

    /**
     * A null argument is ignored, so the held state is never null and the delegating methods below
     * cannot fail on it.
     */
    public final void setCallAppearanceState(final CallAppearanceState callAppearanceState) {
        if (callAppearanceState != null) {
            this.callAppearanceState = callAppearanceState;
        }
    }

    public final boolean hasCallAppearances() {
        return !this.callAppearanceState.getCallAppearances().isEmpty();
    }

    public final ArrayList<CallAppearance> getCallAppearances() {
        return callAppearanceState.getCallAppearances();
    }

}
