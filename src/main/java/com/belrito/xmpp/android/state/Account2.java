package com.belrito.xmpp.android.state;

import android.text.TextUtils;

/**
 * Holds account settings and connection status. No setter checks its input, so call isComplete
 * before relying on the credentials.
 */
final public class Account2 {
    private String alias;

    private String username;

    private String password;

    private int accountType;

    private String domain;

    private boolean secure;

    private boolean enabled;

    private boolean autoConnect;

    private boolean legacy;

    private boolean visible;

    private boolean autoLogin;

    private boolean muted;

    private boolean notified;
    
    private boolean verified;

    private boolean active;

    private boolean connected;
    
    private boolean loggedIn;
    
    private String server;

    private String displayName;

    private String avatarUrl;

    private int priority;
    
    private int retryCount;

    private String resource;
    
    /**
     * Starts as an empty string rather than null, so getToken returns null only after null is set
     * explicitly.
     */
    private String token = "";

    private long lastUpdated;
    
    /**
     * Defaults to 7. setAccessFlags replaces the whole value and does not combine with the current
     * flags.
     */
    private int accessFlags = 7;

    private boolean encrypted;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible( boolean visible) {
        this.visible = visible;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin( boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setAlias( String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setUsername( String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword( String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setAccountType( int accountType) {
        this.accountType = accountType;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setDomain( String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Requires alias, domain, username and password to be non-empty, and accountType not -1. A
     * never-set accountType is 0, so a new account passes that part of the check.
     */
    public boolean isComplete() {
        return alias != null && !TextUtils.isEmpty( alias)
            && accountType != -1
            && domain != null && !TextUtils.isEmpty( domain)
            && username != null && !TextUtils.isEmpty( username)
            && password != null && !TextUtils.isEmpty( password);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled( boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect( boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName( String displayName) {
        this.displayName = displayName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority( int priority) {
        this.priority = priority;
    }

    public void setToken( String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Neither part is checked for null. An unset part appears as the text null; for example,
     * username user with no domain gives user@null.
     */
    public String getJid() {
        return username + "@" + domain;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure( boolean secure) {
        this.secure = secure;
    }

    public void setVerified( boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount( int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive( boolean active) {
        this.active = active;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted( boolean muted) {
        this.muted = muted;
    }

    public void setNotified( boolean notified) {
        this.notified = notified;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy( boolean legacy) {
        this.legacy = legacy;
    }

    public String getServer() {
        return server;
    }

    public void setServer( String server) {
        this.server = server;
    }

    public void setEncrypted( boolean encrypted) {
        this.encrypted = encrypted;
    }
    
    public boolean isEncrypted() {
        return this.encrypted;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated( long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected( boolean connected) {
        this.connected = connected;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn( boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getResource() {
        return resource;
    }

    public void setResource( String resource) {
        this.resource = resource;
    }
    
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl( String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public void setAccessFlags( int accessFlags) {
        this.accessFlags = accessFlags;
    }
}
