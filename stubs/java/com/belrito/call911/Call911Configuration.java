package com.belrito.call911;

/**
 * Stand-in for the native emergency-location (911) module: its session settings.
 */
public class Call911Configuration {

    String sessionRequestURL;
    String username;
    String password;
    String userAgent;
    boolean ignoreSslErrors;
    int expirationTimeout;

    public void setSessionRequestURL(String sessionRequestURL) {
        this.sessionRequestURL = sessionRequestURL;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    /**
     * @param expirationTimeout seconds the location stays valid
     */
    public void setExpirationTimeout(int expirationTimeout) {
        this.expirationTimeout = expirationTimeout;
    }
}
