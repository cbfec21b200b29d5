/*
 * Names a list of SectionEntry items; the constructor replaces the initial empty list with the one
 * passed, so a null argument leaves items null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class ServiceSection {

  private String name;
  private ArrayList<SectionEntry> items = new ArrayList<SectionEntry>();

  public ServiceSection(final String name, final ArrayList<SectionEntry> entryList) {
    super();
    this.name = name;
    this.items = entryList;
  }

  public final String getName() {
    return name;
  }

  public final ArrayList<SectionEntry> getItems() {
    return items;
  }

}
