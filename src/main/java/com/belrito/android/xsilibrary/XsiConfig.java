package com.belrito.android.xsilibrary;

/**
 * The session configuration built from the stored login data.
 */
public final class XsiConfig implements SessionConfig {

    private final String userId;
    private final String password;
    private final int port;
    private final String serverUrl;
    private final String actionsPath;
    private final boolean ignoreSslErrors;

    /**
     * @param tokenType the token type of the password (the sign-in's last token type), -1 for a plain password
     */
    public XsiConfig(String userId, String password, int tokenType, String serverUrl, String actionsPath,
            boolean ignoreSslErrors) {
        this.userId = userId;
        this.password = password;
        this.port = tokenType;
        this.serverUrl = serverUrl;
        this.actionsPath = actionsPath;
        this.ignoreSslErrors = ignoreSslErrors;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public String getDomain() {
        return actionsPath;
    }

    @Override
    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }
}
