package com.belrito.android.xsilibrary.core;

/**
 * prefix, suffix and label default to "" rather than null. Paired flags such as
 * required/mandatory, readOnly/editable and hidden/visible are stored independently, so setting
 * one never updates the other. Each must be set on its own.
 */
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

}
