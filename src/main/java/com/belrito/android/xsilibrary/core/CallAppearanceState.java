/*
 * Holds the enabled and visible flags and the list of call appearances for an account; the list
 * starts empty and is handed out by reference, so callers that add to it change this state.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class CallAppearanceState {

  private boolean enabled;

  private boolean visible;

  private ArrayList<CallAppearance> callAppearances = new ArrayList<CallAppearance>();

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void setVisible(final boolean visible) {
    this.visible = visible;
  }

  public final ArrayList<CallAppearance> getCallAppearances() {
    return callAppearances;
  }

  public final void setCallAppearances(final ArrayList<CallAppearance> callAppearances) {
    this.callAppearances = callAppearances;
  }

  /**
   * alertAllLocationsForClickToDialCalls, kept as visible.
   */
  public final boolean isAlertAllLocationsForClickToDialCalls() {
    // Reads the same flag as isVisible, so setVisible changes both answers.
    return visible;
  }

  public final ArrayList<CallAppearance> getLocations() {
    return callAppearances;
  }
}
