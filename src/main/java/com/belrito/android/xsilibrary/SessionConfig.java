package com.belrito.android.xsilibrary;

/**
 * What an {@link XsiClient} needs to reach the server for one user.
 */
public interface SessionConfig {

    String getUserId();

    String getPassword();

    /**
     * @return the token type of the password (XsiClient sends a token in its bearer mode and
     * CallController reads it as getTokenType), or -1 for a plain password
     */
    int getPort();

    String getServerUrl();

    /**
     * @return the actions path, or null for the default one
     */
    String getDomain();

    boolean isIgnoreSslErrors();
}
