/*
 * Holds a set of boolean flags and text values for one form entry, and also serves as the voice
 * messaging settings record by exposing second names that read and write those same fields.
 * Because each alias shares storage with a generic accessor, a change through one name shows
 * through the other; prefix, suffix and label start as empty strings while title and description
 * start null.
 */
package com.belrito.android.xsilibrary.core;

public final class FormField {

  private boolean enabled;
  private String title;
  private String description;
  private boolean required;
  private boolean readOnly;
  private boolean hidden;
  private String prefix = "";
  private String suffix = "";
  private String label = "";
  private boolean deletable;
  private boolean editable;
  private boolean mandatory;
  private boolean visible;
  private boolean locked;

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public final String getTitle() {
    return title;
  }

  public final void setTitle(final String title) {
    this.title = title;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(final String description) {
    this.description = description;
  }

  public final boolean isRequired() {
    return required;
  }

  public final void setRequired(final boolean required) {
    this.required = required;
  }

  public final boolean isReadOnly() {
    return readOnly;
  }

  public final void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }

  public final String getPrefix() {
    return prefix;
  }

  public final void setPrefix(final String prefix) {
    this.prefix = prefix;
  }

  public final String getSuffix() {
    return suffix;
  }

  public final void setSuffix(final String suffix) {
    this.suffix = suffix;
  }

  public final String getLabel() {
    return label;
  }

  public final void setLabel(final String label) {
    this.label = label;
  }

  public final boolean isDeletable() {
    return deletable;
  }

  public final void setDeletable(final boolean deletable) {
    this.deletable = deletable;
  }

  public final boolean isEditable() {
    return editable;
  }

  public final void setEditable(final boolean editable) {
    this.editable = editable;
  }

  public final boolean isMandatory() {
    return mandatory;
  }

  public final void setMandatory(final boolean mandatory) {
    this.mandatory = mandatory;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void setVisible(final boolean visible) {
    this.visible = visible;
  }

  public final boolean isLocked() {
    return locked;
  }

  public final void setLocked(final boolean locked) {
    this.locked = locked;
  }

  // Voice messaging names for the fields above; the mapping is the one ServiceXmlBuilder.buildVoiceMessaging
  // writes: enabled = active, description = notify e-mail, title = carbon copy e-mail, prefix = processing,
  // suffix = delivery e-mail, label = transfer number, required/readOnly/hidden = always/busy/no-answer
  // redirect, deletable = message waiting indicator, editable = send notify e-mail, mandatory = send carbon
  // copy, locked = transfer on zero, visible = out of primary zone redirect.

  public final boolean isActive() {
    // Same field as isEnabled and isVoiceMessagingEnabled, so these three getters always agree.
    return enabled;
  }

  public final void setActive(final boolean value) {
    this.enabled = value;
  }

  public final boolean isVoiceMessagingEnabled() {
    return enabled;
  }

  /**
   * Writes the same field as setActive and setEnabled, so whichever runs last decides the value.
   */
  public final void setVoiceMessagingEnabled(final boolean value) {
    this.enabled = value;
  }

  public final void setNotifyEmailAddress(final String value) {
    this.description = value;
  }

  /**
   * Returns description, so a notify address never set is null, since description has no initial
   * value.
   */
  public final String getNotifyAddress() {
    return description;
  }

  public final void setCarbonCopyEmailAddress(final String value) {
    this.title = value;
  }

  /**
   * Null until set, as title has no initial value.
   */
  public final String getCarbonCopyAddress() {
    return title;
  }

  /**
   * Replaces the empty default of prefix, which getPrefix then returns.
   */
  public final void setProcessing(final String value) {
    this.prefix = value;
  }

  public final void setDeliveryEmailAddress(final String value) {
    this.suffix = value;
  }

  /**
   * label starts as an empty string, so an unset transfer number reads as empty rather than null
   * through getLabel.
   */
  public final void setTransferPhoneNumber(final String value) {
    this.label = value;
  }

  /**
   * Sets the same field as setSendAllCallsEnabled and setRequired; isSendAllCallsEnabled and
   * isRequired read it back.
   */
  public final void setAlwaysRedirectToVoiceMail(final boolean value) {
    this.required = value;
  }

  public final boolean isSendAllCallsEnabled() {
    return required;
  }

  public final void setSendAllCallsEnabled(final boolean value) {
    this.required = value;
  }

  /**
   * Shares readOnly with setSendBusyCallsEnabled, and isReadOnly reports the same value as
   * isSendBusyCallsEnabled.
   */
  public final void setBusyRedirectToVoiceMail(final boolean value) {
    this.readOnly = value;
  }

  public final boolean isSendBusyCallsEnabled() {
    return readOnly;
  }

  public final void setSendBusyCallsEnabled(final boolean value) {
    this.readOnly = value;
  }

  /**
   * Shares hidden with setSendUnansweredCallsEnabled; isHidden and isSendUnansweredCallsEnabled
   * return the same value.
   */
  public final void setNoAnswerRedirectToVoiceMail(final boolean value) {
    this.hidden = value;
  }

  public final boolean isSendUnansweredCallsEnabled() {
    return hidden;
  }

  public final void setSendUnansweredCallsEnabled(final boolean value) {
    this.hidden = value;
  }

  /**
   * The value reads back through isDeletable.
   */
  public final void setUsePhoneMessageWaitingIndicator(final boolean value) {
    this.deletable = value;
  }

  /**
   * Read back through isEditable.
   */
  public final void setSendNotifyEmail(final boolean value) {
    this.editable = value;
  }

  /**
   * Read back through isMandatory.
   */
  public final void setSendCarbonCopy(final boolean value) {
    this.mandatory = value;
  }

  /**
   * Read back through isLocked.
   */
  public final void setTransferOnZero(final boolean value) {
    this.locked = value;
  }

  /**
   * Read back through isVisible, which therefore reports this redirect setting.
   */
  public final void setOutOfPrimaryZoneRedirectToVoiceMail(final boolean value) {
    this.visible = value;
  }

}
