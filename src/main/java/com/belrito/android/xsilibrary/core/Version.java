/*
 * Parses a dotted version string into numeric major and minor parts and a text patch part, and
 * carries a list of ServiceSection groups.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class Version {

  private int major;
  private int minor;
  private String patch;

  private ArrayList<ServiceSection> groups = new ArrayList<ServiceSection>();

  public Version(final String version, final ArrayList<ServiceSection> groups) {

    // Splits on a literal dot, so "21.0.3" gives major 21, minor 0 and patch "3"; parts after the
    // third are ignored.
    String[] values = version.split("\\.");

    if (values.length > 0) {
      major = Integer.parseInt(values[0]);
    }
    if (values.length > 1) {
      // A non-numeric minor such as "sp1" is swallowed and minor stays 0, unlike a non-numeric
      // major, which throws.
      try {
        minor = Integer.parseInt(values[1]);
      } catch (final NumberFormatException exception) {
        /* NOP */
      }
    }
    if (values.length > 2) {
      patch = values[2];
    } else {
      patch = "";
    }
    this.groups = groups;
  }

  public final int getMajor() {
    return major;
  }

  public final int getMinor() {
    return minor;
  }

  public final ArrayList<ServiceSection> getGroups() {
    return groups;
  }

  @Override
  public final String toString() {
    // A missing patch still prints its dot, so "17" comes back as "17.0.".
    return new StringBuffer().append(major).append('.').append(minor).append('.')
        .append(patch).toString();
  }

}
