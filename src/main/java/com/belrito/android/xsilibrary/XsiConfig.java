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
     * @param host "name" or "name:port"; only the port is taken from it, -1 when there is none
     */
    public XsiConfig(String userId, String password, String host, String serverUrl, String actionsPath,
            boolean ignoreSslErrors) {
        this.userId = userId;
        this.password = password;
        this.port = parsePort(host);
        this.serverUrl = serverUrl;
        this.actionsPath = actionsPath;
        this.ignoreSslErrors = ignoreSslErrors;
    }

    private static int parsePort(String host) {
        if (host == null || host.indexOf(':') < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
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
