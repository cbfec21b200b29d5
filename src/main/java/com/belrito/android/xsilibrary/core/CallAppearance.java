package com.belrito.android.xsilibrary.core;

/**
 * Holds one appearance. All flags default to false, and name and address stay null until set.
 */
public final class CallAppearance {

  private String name;
  private String address;
  private boolean primary;
  private boolean active;
  private boolean hidden;
  private boolean registered;

  public final String getName() {
    return name;
  }

  public final void setName(final String name) {
    this.name = name;
  }

  public final String getAddress() {
    return address;
  }

  public final void setAddress(final String address) {
    this.address = address;
  }

  public final boolean isPrimary() {
    return primary;
  }

  public final void setPrimary(final boolean primary) {
    this.primary = primary;
  }

  public final boolean isActive() {
    return active;
  }

  public final void setActive(final boolean active) {
    this.active = active;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }

  public final boolean isRegistered() {
    return registered;
  }

  public final void setRegistered(final boolean registered) {
    this.registered = registered;
  }

  // An anywhere location: the phone number is kept as the name, the description as the address,
  // active as primary (the settings screens' "alertloc_active"), broadworksCallControl as active
  // ("alertloc_call_control"), useDiversionInhibitor as hidden and answerConfirmationRequired as
  // registered (see XmlResponseParser.parseAnywhereServices/parseAnywhereLocation).

  public final String getPhoneNumber() {
    return name;
  }

  public final String getDescription() {
    return address;
  }

  public final boolean isBroadworksCallControl() {
    return active;
  }

  public final boolean isUseDiversionInhibitor() {
    return hidden;
  }

  public final boolean isAnswerConfirmationRequired() {
    return registered;
  }
}
