/*
 * Pairs a label with a list of string values; the list is kept by reference as passed.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class SectionEntry {

  private String label;
  private ArrayList<String> values;

  public SectionEntry(final String label, final ArrayList<String> values) {
    super();
    this.label = label;
    this.values = values;
  }

  public final String getLabel() {
    return label;
  }

}
