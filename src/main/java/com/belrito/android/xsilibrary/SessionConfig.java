package com.belrito.android.xsilibrary;

/**
 * What an {@link XsiClient} needs to reach the server for one user.
 */
public interface SessionConfig {

    String getUserId();

    String getPassword();

    /**
     * @return the port, or -1 when none is set
     */
    int getPort();

    String getServerUrl();

    /**
     * @return the actions path, or null for the default one
     */
    String getDomain();

    boolean isIgnoreSslErrors();
}
