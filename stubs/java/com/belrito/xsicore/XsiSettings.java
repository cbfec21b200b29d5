// Stand-in for the native XSI client library (xsicore): its settings object, written from the callers in
// this project (XsiCallManager.createXsiSettings, BSVoIPConfig, which serializes it).
package com.belrito.xsicore;

import java.io.Serializable;

public class XsiSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /** server address, "host[:port]" or a URL with scheme */
    private String xsiDomain;
    /** path of the actions service, e.g. "/com.belrito.xsi-actions" */
    private String xsiActionsPath = "/com.belrito.xsi-actions";
    /** path of the events service */
    private String xsiEventsPath = "/com.belrito.xsi-events";
    private String userName;
    private String password;
    /** 0 = basic with user name and password, 2 = the password is a bearer token */
    private int authentication;
    private String userAgent;
    /** seconds an event channel poll may wait */
    private int heartbeatTimeout = 30;
    private boolean ignoreSslErrors;
    /** milliseconds */
    private int requestTimeout = 30000;

    public String getXsiDomain() {
        return xsiDomain;
    }

    public void setXsiDomain(String xsiDomain) {
        this.xsiDomain = xsiDomain;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public String getXsiEventsPath() {
        return xsiEventsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
