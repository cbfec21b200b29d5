/*
 * Holds a user profile's id, name, a set of boolean capability flags, a list of feature names and
 * a MobileIdentity object, all read and written through plain accessors. AccountState reads
 * isEnabled from it to answer isProfileEnabled.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class UserProfile implements Cloneable {

  private String id;
  private String name;
  private boolean enabled;
  private boolean locked;
  private boolean hidden;
  private boolean voiceMail;
  private boolean video;
  private boolean sharing;
  private boolean roaming;

  /**
   * Null until setFeatures; the list is stored and returned by reference.
   */
  private ArrayList<String> features;

  /**
   * Null until setSettings; getSettings returns the same object.
   */
  private MobileIdentity settings;

  public final String getId() {
    return id;
  }

  public final void setId(final String id) {
    this.id = id;
  }

  public final String getName() {
    return name;
  }

  public final void setName(final String name) {
    this.name = name;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isLocked() {
    return locked;
  }

  public final void setLocked(final boolean locked) {
    this.locked = locked;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }

  public final boolean isVoiceMail() {
    return voiceMail;
  }

  public final void setVoiceMail(final boolean voiceMail) {
    this.voiceMail = voiceMail;
  }

  public final boolean isVideo() {
    return video;
  }

  public final void setVideo(final boolean video) {
    this.video = video;
  }

  public final boolean isSharing() {
    return sharing;
  }

  public final void setSharing(final boolean sharing) {
    this.sharing = sharing;
  }

  public final boolean isRoaming() {
    return roaming;
  }

  public final void setRoaming(final boolean roaming) {
    this.roaming = roaming;
  }

  /**
   * Object.clone copies fields shallowly, so the clone shares the features list and the
   * MobileIdentity object with the original; changing either through one profile shows in the
   * other.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public final MobileIdentity getSettings() {
    return settings;
  }

  public final void setSettings(final MobileIdentity settings) {
    this.settings = settings;
  }

  public final ArrayList<String> getFeatures() {
    return features;
  }

  public final void setFeatures(final ArrayList<String> features) {
    this.features = features;
  }

}
