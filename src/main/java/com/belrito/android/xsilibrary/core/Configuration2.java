/*
 * Groups an enabled flag, a visible flag, an item list and a string map of attributes for one
 * configurable object.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

public final class Configuration2 {

  private boolean enabled;
  private boolean visible;
  /**
   * Null until setItems is called.
   */
  private ArrayList<String> items;
  private HashMap<String, String> attributes = new HashMap<String, String>();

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

  public final ArrayList<String> getItems() {
    return items;
  }

  public final void setItems(final ArrayList<String> items) {
    this.items = items;
  }

  public final HashMap<String, String> getAttributes() {
    return attributes;
  }

  /**
   * A key already present has its value replaced; getAttributes returns this same map, so changes
   * made through it show here too.
   */
  public final void putAttribute(final String key, final String value) {
    attributes.put(key, value);
  }

}
