/*
 * Holds one chat account as mutable state: credentials and identity, status flags, and the
 * connection settings read back through derived getters. Most members are plain setters and
 * getters over private fields. Several getters compute their result from more than one field, such
 * as the jid, the full address, the service name and the TLS rule, and some fields can be read
 * under two names. setReplyTimeout also writes the priority field, so getReplyTimeout returns
 * whatever setPriority or setReplyTimeout stored last. No method checks its argument.
 */
package com.belrito.xmpp.android.state;

import android.text.TextUtils;

final public class Account2 {
    private String alias;

    private String username;

    private String password;

    /**
     * Starts at 0, and isComplete treats only -1 as unset, so a new object passes that part of the
     * check.
     */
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
    
    private String token = "";

    private long lastUpdated;
    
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

    public boolean isComplete() {
        // True only when alias, domain, username and password are all non-null and non-empty and
        // accountType is not -1. For example, a username of "" makes it false even with every
        // other field set.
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

    /**
     * Returns the priority field, not replyTimeout. setPriority and setReplyTimeout both write it,
     * so the result is the value of whichever ran last.
     */
    public int getReplyTimeout() {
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

    // ---- connection settings filled by XmppManager.startXmpp, read by AccountManager2 ----

    private String host;
    private String xmppDomain;
    /**
     * Defaults to 5222, the standard XMPP client port.
     */
    private int port = 5222;
    private boolean store;
    private boolean deliver;
    private boolean notify;
    private int mode;
    private int pingInterval;
    /**
     * Read by getPacketReplyTimeout and getRoomJoinTimeout. The default of 10000 is not copied
     * into priority, so getReplyTimeout stays 0 until one of the setters runs.
     */
    private int replyTimeout = 10000;
    private boolean compressionEnabled;
    private String securityMode;
    private String saslMechanism;
    private boolean onlineByDefault;
    private boolean uvsServer;
    private boolean sslEnabled;
    private String clientVersion;
    private String capabilities;
    private boolean networkConnected;
    private String firstName;
    private String lastName;
    private int archiveMode;
    private String statusMessage;
    private String roomPassword;
    private String maxHistoryFetch = "0";
    private boolean cprSupported;
    private boolean mobileV2Supported;
    /**
     * mucEnabled and presenceExtensionEnabled start true, while the other feature flags start
     * false.
     */
    private boolean mucEnabled = true;
    private boolean myRoomEnabled;
    private boolean presenceExtensionEnabled = true;
    private boolean trafficLoggingEnabled;
    private boolean validationDisabled;
    /**
     * Starts true, and no method of this class changes it, so isReconnectionAllowed depends on the
     * network flag alone.
     */
    private boolean reconnectionAllowed = true;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. There is no setter.
     */
    private long vCardRefreshInterval = 24L * 60L * 60L * 1000L;
    private int retryDelay = 5000;

    public String getHost() {
        return host;
    }

    public void setHost( String host) {
        this.host = host;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain( String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public int getPort() {
        return port;
    }

    public void setPort( int port) {
        this.port = port;
    }

    /** The XMPP service name: the configured XMPP domain, else the account's domain. */
    public String getServiceName() {
        // For example, with xmppDomain null or empty and domain example.org the result is
        // example.org. A non-empty xmppDomain wins even when it differs from the domain.
        return !TextUtils.isEmpty( xmppDomain) ? xmppDomain : domain;
    }

    /** UVS servers are addressed by their host name as service name. */
    public boolean useHostAsServiceName() {
        return uvsServer;
    }

    /** Without a configured host the server is found by an SRV lookup of the domain. */
    public boolean isSrvLookupEnabled() {
        // True when host is null or empty, whatever the domain holds.
        return TextUtils.isEmpty( host);
    }

    /** The user part used to log in and to key the local chat database. */
    public String getLogin() {
        // getLogin, getLoginName and getUserName all return the same username field, so
        // setUsername changes all three.
        return username;
    }

    public String getLoginName() {
        return username;
    }

    public String getUserName() {
        return username;
    }

    /** The full address of this client: jid/resource. */
    public String getAddress() {
        // With resource null the address ends in /null, because string concatenation writes a null
        // reference as that text.
        return getJid() + "/" + resource;
    }

    /**
     * Same value as getJid, without the resource.
     */
    public String getChatId() {
        return getJid();
    }

    public boolean isConfigured() {
        // Needs a non-empty username and password plus either a host or a domain. For example,
        // username and password with only host filled give true. This differs from isComplete,
        // which ignores host but also needs alias and type.
        return !TextUtils.isEmpty( username) && !TextUtils.isEmpty( password)
            && ( !TextUtils.isEmpty( host) || !TextUtils.isEmpty( domain));
    }

    public void setStore( boolean store) {
        this.store = store;
    }

    /** Messages are kept on (and synced with) the server. */
    public boolean isSyncEnabled() {
        return store;
    }

    public void setDeliver( boolean deliver) {
        this.deliver = deliver;
    }

    public boolean isDeliver() {
        return deliver;
    }

    public void setNotify( boolean notify) {
        this.notify = notify;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setMode( int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setPingInterval( int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public void setReplyTimeout( int replyTimeout) {
        this.replyTimeout = replyTimeout;
        // the private-storage and pubsub threads (bridge, presence status, storage) read the reply
        // timeout as getReplyTimeout(), which nothing else sets
        this.priority = replyTimeout;
    }

    /**
     * Reads replyTimeout directly, so it keeps the 10000 default until setReplyTimeout runs.
     * setPriority never changes it.
     */
    public int getPacketReplyTimeout() {
        return replyTimeout;
    }

    public void setCompressionEnabled( boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setSecurityMode( String securityMode) {
        this.securityMode = securityMode;
    }

    /** TLS is required unless the security mode is "disabled" and SSL is off. */
    public boolean isTlsRequired() {
        // With SSL off, securityMode "DISABLED" gives false because the match ignores case, while
        // securityMode null gives true because equalsIgnoreCase(null) returns false. With SSL on
        // the result is true for any mode.
        return sslEnabled || !"disabled".equalsIgnoreCase( securityMode);
    }

    public void setSaslMechanism( String saslMechanism) {
        this.saslMechanism = saslMechanism;
    }

    public String getSaslMechanism() {
        return saslMechanism;
    }

    public void setOnlineByDefault( boolean onlineByDefault) {
        this.onlineByDefault = onlineByDefault;
    }

    /** With no stored status the client goes online (0) instead of away (-10). */
    public boolean isAutoPresenceEnabled() {
        return onlineByDefault;
    }

    public void setUvsServer( boolean uvsServer) {
        this.uvsServer = uvsServer;
    }

    public void setSslEnabled( boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setValidationDisabled( boolean validationDisabled) {
        this.validationDisabled = validationDisabled;
    }

    public boolean isValidationDisabled() {
        return validationDisabled;
    }

    public void setClientVersion( String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setCapabilities( String capabilities) {
        this.capabilities = capabilities;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setNetworkConnected( boolean networkConnected) {
        this.networkConnected = networkConnected;
    }

    /** Reconnecting makes sense only while the device has a network. */
    public boolean isReconnectionAllowed() {
        // Also false when setNetworkConnected has never run, since networkConnected starts false.
        return reconnectionAllowed && networkConnected;
    }

    public void setFirstName( String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName( String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    /** Minutes of chat history kept and shown (0 keeps everything). */
    public void setArchiveMode( int archiveMode) {
        this.archiveMode = archiveMode;
    }

    /**
     * Returns the value stored by setArchiveMode, in the same minutes unit.
     */
    public int getHistoryLimit() {
        return archiveMode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage( String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getRoomPassword() {
        return roomPassword;
    }

    public void setRoomPassword( String roomPassword) {
        this.roomPassword = roomPassword;
    }

    public long getRoomJoinTimeout() {
        // Same value as getPacketReplyTimeout, widened to long.
        return replyTimeout;
    }

    public String getMaxHistoryFetch() {
        return maxHistoryFetch;
    }

    public void setMaxHistoryFetch( String maxHistoryFetch) {
        this.maxHistoryFetch = maxHistoryFetch;
    }

    public long getVCardRefreshInterval() {
        return vCardRefreshInterval;
    }

    public int getRetryDelay() {
        // Fixed at 5000. There is no setter.
        return retryDelay;
    }

    public void setCprSupported( boolean cprSupported) {
        this.cprSupported = cprSupported;
    }

    public boolean isCprEnabled() {
        // The getter and setter names differ here: isCprEnabled reads what setCprSupported stored,
        // and isMobileExtensionEnabled reads what setMobileV2Supported stored.
        return cprSupported;
    }

    public void setMobileV2Supported( boolean mobileV2Supported) {
        this.mobileV2Supported = mobileV2Supported;
    }

    public boolean isMobileExtensionEnabled() {
        return mobileV2Supported;
    }

    public void setMucEnabled( boolean mucEnabled) {
        this.mucEnabled = mucEnabled;
    }

    public boolean isMucEnabled() {
        return mucEnabled;
    }

    public void setMyRoomEnabled( boolean myRoomEnabled) {
        this.myRoomEnabled = myRoomEnabled;
    }

    public boolean isMyRoomEnabled() {
        return myRoomEnabled;
    }

    public void setPresenceExtensionEnabled( boolean presenceExtensionEnabled) {
        this.presenceExtensionEnabled = presenceExtensionEnabled;
    }

    public boolean isPresenceExtensionEnabled() {
        return presenceExtensionEnabled;
    }

    public void setTrafficLoggingEnabled( boolean trafficLoggingEnabled) {
        this.trafficLoggingEnabled = trafficLoggingEnabled;
    }

    public boolean isTrafficLoggingEnabled() {
        return trafficLoggingEnabled;
    }
}
