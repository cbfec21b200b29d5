package com.belrito.android.xsilibrary.model;

/**
 * A resource on the XSI server that is addressed by its own path (it starts with the actions path).
 */
public interface Subscriber {

    String getPath();
}
