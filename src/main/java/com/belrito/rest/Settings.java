package com.belrito.rest;

/**
 * Settings used for the creation of a {@link Manager}. The native side reads them once, when the
 * manager is initialised, so later changes do not affect a manager that already exists.
 */
public class Settings {

    /** Server address, "host" or "host:port". */
    private String m_domain;
    /** User name for authentication, or null. */
    private String m_userName;
    /** Password for authentication (the token for bearer authentication), or null. */
    private String m_password;
    /** Value of the User-Agent header. */
    private String m_userAgent;
    /** True for https, false for http. */
    private boolean m_sslEnabled;
    /** Host name the server certificate is checked against; empty means the domain itself. */
    private String m_sslVerificationName;
    /** True if certificate errors are ignored. */
    private boolean m_ignoreSslErrors;
    /** 0: the domain is used as given; 1: the server is looked up by DNS SRV. */
    private int m_serviceDiscoveryType;
    /** SRV service prefix put before the domain when the discovery type is 1, e.g. "x._tcp.". */
    private String m_services;
    /** 4: the response body is handed back as raw data; otherwise a JSON body is parsed. */
    private int m_responseType;
    /** 0, 1: basic authentication with user name and password; 2, 3: bearer token (the password). */
    private int m_authentication;
    /** Request timeout in milliseconds. */
    private int m_requestTimeout = 30000;
    /** True if connections are kept open between requests. */
    private boolean m_reuseConnection;

    public void setDomain(String domain) {
        m_domain = domain;
    }

    public String getDomain() {
        return m_domain;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    public String getUserName() {
        return m_userName;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public String getPassword() {
        return m_password;
    }

    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    public void setSslEnabled(boolean sslEnabled) {
        m_sslEnabled = sslEnabled;
    }

    public boolean isSslEnabled() {
        return m_sslEnabled;
    }

    public void setSslVerificationName(String sslVerificationName) {
        m_sslVerificationName = sslVerificationName;
    }

    public String getSslVerificationName() {
        return m_sslVerificationName;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        m_ignoreSslErrors = ignoreSslErrors;
    }

    public boolean isIgnoreSslErrors() {
        return m_ignoreSslErrors;
    }

    public void setServiceDiscoveryType(int serviceDiscoveryType) {
        m_serviceDiscoveryType = serviceDiscoveryType;
    }

    public int getServiceDiscoveryType() {
        return m_serviceDiscoveryType;
    }

    public void setServices(String services) {
        m_services = services;
    }

    public String getServices() {
        return m_services;
    }

    public void setResponseType(int responseType) {
        m_responseType = responseType;
    }

    public int getResponseType() {
        return m_responseType;
    }

    public void setAuthentication(int authentication) {
        m_authentication = authentication;
    }

    public int getAuthentication() {
        return m_authentication;
    }

    public void setRequestTimeout(int requestTimeout) {
        m_requestTimeout = requestTimeout;
    }

    public int getRequestTimeout() {
        return m_requestTimeout;
    }

    public void setReuseConnection(boolean reuseConnection) {
        m_reuseConnection = reuseConnection;
    }

    public boolean isReuseConnection() {
        return m_reuseConnection;
    }
}
