package com.belrito.android.xsilibrary;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.address.BridgeData;
import com.belrito.android.xsilibrary.address.MeetMeBridge;
import com.belrito.android.xsilibrary.e.JwtToken;
import com.belrito.android.xsilibrary.e.StoredCredentials;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.SearchResultListener;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UserProfile;
import com.belrito.android.xsilibrary.core.AccountState;
import com.belrito.android.xsilibrary.core.FormField;
import com.belrito.android.xsilibrary.core.ContactGroup;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.Credentials;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.Attribute;
import com.belrito.android.xsilibrary.core.DirectoryListing;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.DirectoryGroup;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.Version;
import com.belrito.android.xsilibrary.core.ClientInfo;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XmlResponseParser;
import com.belrito.android.xsilibrary.request.AuthChallenge;
import com.belrito.android.xsilibrary.request.ServerVersions;
import com.belrito.android.xsilibrary.request.XsiUrlBuilder;
import com.belrito.android.xsilibrary.f.CryptoUtil;
import com.belrito.android.xsilibrary.xml.ServiceXmlBuilder;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the Xsi services of a user.
 */
public class XsiClient {
    static {
        LOG_TAG = "d";
    }

    private static final String LOG_TAG;

    /**
     * The Android context
     */
    private Context context;

    /**
     * The http client
     */
    private com.belrito.android.xsilibrary.request.XsiClient httpClient;

    /**
     * The user id
     */
    private String userId;

    /**
     * The password
     */
    private String password;

    //Server information
    /**
     * -1 when no port is set
     */
    private int port;

    /**
     * Whether a port is set
     */
    private boolean usePort;

    private String serverUrl;

    private String domain;

    /**
     * Used for building request url
     */
    private XsiUrlBuilder urlBuilder;

    private ServiceXmlBuilder bodyBuilder;

    private ContactSearchTask searchTask;

    /**
     * Used for responses
     */
    private XmlResponseParser responseParser;

    /**
     * server versions
     */
    private ServerVersions headerProvider;

    private Timer timer = new Timer();

    /**
     * Cached GlobalAddresses contacts
     */
    private ArrayList<Contact> cachedGlobalContacts;

    /**
     * Guards the loading of the cached global contacts
     */
    private ReentrantLock cacheLock = new ReentrantLock();

    private HashMap<String, Contact> contactCache = new HashMap<>();

    /**
     * The constructor of the library.
     *
     * @param context  The used Android context
     * @param config   The initial configuration of the client
     * @param listener The listener for errors in the http client interface
     */
    public XsiClient(
            Context context
            , SessionConfig config
            , SessionListener listener
            , final String appName) {
        this.context = context;
        this.headerProvider = new ServerVersions();
        this.httpClient = new com.belrito.android.xsilibrary.request.XsiClient(appName, config.isIgnoreSslErrors(), listener);
        this.userId = config.getUserId();
        this.password = config.getPassword();
        this.port = config.getPort();
        this.usePort = this.port != -1;
        String serverUrl = config.getServerUrl();
        if (serverUrl != null) {
            if (!serverUrl.contains("://")) {
                serverUrl = "https://" + serverUrl;
            }
            if (serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
        }
        this.serverUrl = serverUrl;
        this.domain = config.getDomain();
        this.responseParser = new XmlResponseParser();
        this.bodyBuilder = new ServiceXmlBuilder();
        this.urlBuilder = new XsiUrlBuilder(this.context, this.userId, this.serverUrl, this.domain);
    }

    /**
     * Sends the logout request and releases the http client.
     */
    public final void logout() {
        new Thread("jlogoutThread") {
            @Override
            public final void run() {
                super.run();
            }
        }.start();
        if (this.httpClient != null) {
            this.httpClient.clearListener();
            try {
                this.sendLogoutRequest();
            } catch (XsiException e) {
                Logger2.error(LOG_TAG, "error while JLogout", e);
            }
            this.httpClient.releaseManagers();
        }
    }

    public final void onNetworkAvailable() {
        if (this.httpClient != null) {
            this.httpClient.onNetworkAvailable();
        }
    }

    public final void onNetworkUnavailable() {
        if (this.httpClient != null) {
            this.httpClient.onNetworkUnavailable();
        }
    }

    /**
     * A getter for the user id
     *
     * @return The userId
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * A getter for the password
     *
     * @return The password
     */
    public final String getPassword() {
        return this.password;
    }

    /**
     * A getter for the server port
     *
     * @return The server port
     */
    public final int getPort() {
        return this.port;
    }

    /**
     * A getter for the server url
     *
     * @return The server url
     */
    public final String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * A getter for the user's domain
     *
     * @return The user's domain
     */
    public final String getDomain() {
        return this.domain;
    }

    public final String loadResource(String url, String data) throws XsiException {
        this.ensureCredentials();
        url = this.urlBuilder.buildImrnUrl(url, data);
        return XmlResponseParser.parseImrn(this.httpClient.putXml(url, this.userId, this.password, this.usePort, null, "20.0"));
    }

    /**
     * Starts a call back to the given number
     *
     * @param phoneNumber The number to call
     */
    public final Credentials startCallbackService(final String phoneNumber) throws XsiException {
        return this.startNewCallbackService(phoneNumber, null, null, false);
    }

    /**
     * Starts a call back providing more parameters
     *
     * @param dnis            The phone number to call
     * @param alertAllDevices true or false to alert all devices, may be null
     * @param locationId      The device port identifier of the calling device, may be null
     */
    public final Credentials startNewCallbackService(String dnis, String alertAllDevices, String locationId, boolean isCallBack) throws XsiException {
        try {
            UserProfile userProfile = this.getCallPreferences(true);
            if (userProfile.isEnabled() && !"Both".equalsIgnoreCase(userProfile.getName())) {
                "Mobile".equalsIgnoreCase(userProfile.getName());
            }
        } catch (XsiException e) {
            Logger2.error(LOG_TAG, "error in startNewCallbackServiceRequest", e);
        }
        this.ensureCredentials();
        String url = this.urlBuilder.buildNewCallUrl(dnis, alertAllDevices, locationId, isCallBack);
        return XmlResponseParser.parseCallStartInfo(
                this.httpClient.putXml(url
                        , this.userId
                        , this.password
                        , this.usePort
                        , null
                        , "20.0"));
    }

    /**
     * Obtains the access devices of the user
     *
     * @return The list of client information
     */
    public final ArrayList<ClientInfo> getAvailableServices() throws XsiException {
        this.ensureCredentials();
        final String url = this.urlBuilder.getDeviceUrl();
        return XmlResponseParser.parseAccessDevices(
                this.httpClient.fetchXml(url
                        , this.userId
                        , this.password
                        , this.usePort
                        , this.headerProvider.getBaseVersion()));
    }

    /**
     * Requests the device token for a device
     *
     * @param deviceName The name of the device
     * @param clientType The client type
     * @return The device token
     */
    public final String fetchSettings(String deviceName, String clientType) throws XsiException {
        this.ensureCredentials();
        final String url = this.urlBuilder.buildDeviceTokenUrl(deviceName, clientType);
        return XmlResponseParser.parseDeviceToken(
                this.httpClient.putXml(url
                        , this.userId
                        , this.password
                        , this.usePort
                        , null
                        , this.headerProvider.getBaseVersion()));
    }

    /**
     * Utility method to check if a keyword is a phone number
     *
     * @param keyword The keyword to check
     * @return Whether the keyword only has phone number characters
     */
    private static boolean isPhoneNumber(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }
        Matcher matcher = PHONE_NUMBER_PATTERN.matcher(keyword);
        return matcher.matches();
    }

    private static final Pattern PHONE_NUMBER_PATTERN;

    static {
        PHONE_NUMBER_PATTERN = Pattern.compile("^[0-9-(). \\+]*$");
    }

    /**
     * Async method to search for a contact in the cached global contacts
     *
     * @param keyword  The keyword to search for
     * @param listener The listener that receives the results of the search
     * @param groups   The directories to query for
     */
    public final void searchAllDirectories(String keyword, SearchResultListener listener, List<DirectoryType> groups) {
        this.scheduleSearch(keyword, listener, 0, groups, true);
    }

    /**
     * Async method to search for a contact in the given directories
     *
     * @param keyword  The keyword to search for
     * @param listener The listener that receives the results of the search after each request
     * @param groups   The directories to query for
     * @param delay    The delay to wait before performing the task
     */
    public final void searchDirectory(String keyword, SearchResultListener listener, long delay, List<DirectoryType> groups) {
        this.scheduleSearch(keyword, listener, delay, groups, false);
    }

    private void scheduleSearch(String keyword, SearchResultListener listener, long delay, List<DirectoryType> groups, boolean isOffShore) {
        this.cancelPendingSearch();
        boolean isPhoneNumber = isPhoneNumber(keyword);
        this.searchTask = new ContactSearchTask(keyword, isPhoneNumber, listener, groups, isOffShore);
        this.timer.schedule(this.searchTask, delay);
    }

    /**
     * Method to cancel a pending search
     */
    private void cancelPendingSearch() {
        if (this.searchTask != null) {
            this.searchTask.cancel();
            this.searchTask.markCancelled();
            this.timer.purge();
        }
    }

    /**
     * Function to find the first active bridge and try to join it
     *
     * @return The BridgeData of the joined bridge
     */
    public final BridgeData findFirstActiveBridge(String userId) throws XsiException {
        this.ensureCredentials();
        ArrayList<MeetMeBridge> bridges = this.getMeetMeBridges();
        // find the first active emergency listener
        MeetMeBridge listener = null;
        for (MeetMeBridge entry : bridges) {
            if (entry.isActive()) {
                listener = entry;
                break;
            }
        }
        if (listener == null) {
            throw new NoActiveMeetMeBridgeException();
        }
        return this.joinBridge(listener, userId);
    }

    /**
     * Function to try to join to the bridge associated to a specific listener,
     * falling back to the first active one
     *
     * @param name The name of the listener
     * @return The BridgeData of the listener or null if not found
     */
    public final BridgeData findBridgeByName(String userId, String name) throws XsiException {
        this.ensureCredentials();
        ArrayList<MeetMeBridge> bridges = this.getMeetMeBridges();
        MeetMeBridge listener = null;
        for (MeetMeBridge entry : bridges) {
            if (name.equals(entry.getName()) && entry.isActive()) {
                listener = entry;
                break;
            }
        }
        if (listener == null) {
            for (MeetMeBridge entry : bridges) {
                if (entry.isActive()) {
                    listener = entry;
                    break;
                }
            }
            if (listener == null) {
                throw new NoActiveMeetMeBridgeException();
            }
        }
        return this.joinBridge(listener, userId);
    }

    /**
     * Finds the user's conference on the named bridge (or on the first active one).
     *
     * @return the conference with its PINs, or null when the user has none there
     */
    public final BridgeData findMeetMeBridge(String bridgeName) throws XsiException {
        return this.findBridgeByName(this.userId, bridgeName);
    }

    /**
     * As findMeetMeBridge, but the bridge with the given id is taken when there is one.
     */
    public final BridgeData findMeetMeBridgeWithId(String bridgeName, String bridgeId) throws XsiException {
        MeetMeBridge bridge = this.findBridgeById(bridgeId);
        return bridge != null ? this.joinBridge(bridge, this.userId) : this.findMeetMeBridge(bridgeName);
    }

    /**
     * Creates a conference for the user on the named active bridge.
     */
    public final BridgeData loadMeetMeBridge(String bridgeName) throws XsiException {
        return this.joinBridgeByName(this.userId, bridgeName);
    }

    /**
     * As loadMeetMeBridge, but on the bridge with the given id when there is one.
     */
    public final BridgeData loadMeetMeBridgeWithId(String bridgeName, String bridgeId) throws XsiException {
        MeetMeBridge bridge = this.findBridgeById(bridgeId);
        return bridge != null ? this.joinBridgeAt(this.userId, bridge) : this.loadMeetMeBridge(bridgeName);
    }

    /**
     * Starts the session of an inactive conference.
     */
    public final void activateMeetMeBridge(BridgeData bridge) throws XsiException {
        this.beginBridgeSession(bridge);
    }

    private MeetMeBridge findBridgeById(String bridgeId) throws XsiException {
        for (MeetMeBridge entry : this.getMeetMeBridges()) {
            if (bridgeId != null && bridgeId.equals(entry.getId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns a list of bridges to which the user is subscribed.
     *
     * @return List of bridges
     * @throws XsiException Network or parse error.
     */
    public final ArrayList<MeetMeBridge> getMeetMeBridges() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getMeetMeConferenceUrl();
        return XmlResponseParser.parseMeetMeBridges(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * Method to try to join to a meet me bridge
     *
     * @param listener The listener to join to
     * @return the BridgeData of the joined listener
     */
    private BridgeData joinBridge(MeetMeBridge listener, String userId) throws XsiException {
        this.ensureCredentials();
        ArrayList<BridgeData> bridgeDataList = this.listBridgeEntries(listener);
        BridgeData result = null;
        for (BridgeData bridgeData : bridgeDataList) {
            String address = bridgeData.getNumber();
            if (address != null && address.contains(userId)) {
                result = bridgeData;
                break;
            }
        }

        if (result == null) {
            return null;
        }

        String url = this.urlBuilder.buildEndpointUrl(result);
        XmlResponseParser.parseMeetMeConferencePins(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"), result);
        return result;
    }

    private ArrayList<BridgeData> listBridgeEntries(MeetMeBridge listener) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildSubscriberUrl(listener);
        return XmlResponseParser.parseMeetMeConferences(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"), listener);
    }

    /**
     * Joins the bridge of the active emergency listener with the given name.
     *
     * @param userId       Id of user joining a bridge.
     * @param listenerName Name of a listener.
     * @return Bridge which was joined.
     * @throws XsiException Network or parse error.
     */
    public final BridgeData joinBridgeByName(String userId, String listenerName) throws XsiException {
        this.ensureCredentials();
        ArrayList<MeetMeBridge> bridges = this.getMeetMeBridges();
        MeetMeBridge listener = null;
        for (MeetMeBridge entry : bridges) {
            if (listenerName.equals(entry.getName()) && entry.isActive()) {
                listener = entry;
                break;
            }
        }
        if (listener == null) {
            throw new NoActiveMeetMeBridgeException();
        }
        return this.joinBridgeAt(userId, listener);
    }

    /**
     * Joins the bridge of the first active emergency listener.
     *
     * @param callerId Id of the user trying to join a bridge.
     * @return Bridge which was joined.
     * @throws XsiException Network or parse error.
     */
    public final BridgeData findActiveBridge(String callerId) throws XsiException {
        this.ensureCredentials();
        ArrayList<MeetMeBridge> bridges = this.getMeetMeBridges();
        MeetMeBridge listener = null;
        for (MeetMeBridge entry : bridges) {
            if (entry.isActive()) {
                listener = entry;
                break;
            }
        }
        if (listener == null) {
            throw new NoActiveMeetMeBridgeException();
        }
        return this.joinBridgeAt(callerId, listener);
    }

    private BridgeData joinBridgeAt(String callerId, MeetMeBridge listener) throws XsiException {
        String url = this.urlBuilder.buildSubscriberConferenceUrl(listener);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String body = this.bodyBuilder.buildMeetMeConference(callerId, timestamp);
        return XmlResponseParser.parseConferenceInfo(callerId, listener, this.httpClient.putXml(url, this.userId, this.password, this.usePort, body, "20.0"), timestamp);
    }

    /**
     * Schedules the start of a bridge session.
     *
     * @param bridge Bridge that has to be joined.
     * @throws XsiException Network or parse error.
     */
    public final void beginBridgeSession(BridgeData bridge) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildEndpointUrl(bridge);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String body = this.bodyBuilder.buildMeetMeSchedule(timestamp);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
        bridge.setTimestamp(timestamp);
    }

    /**
     * Function to do a synchronous contact search in the enterprise directory
     *
     * @param keyword The keyword to search for
     * @return The array of contacts returned from the server
     */
    public final ArrayList<Contact> queryContacts(String keyword) throws XsiException {
        this.ensureCredentials();
        StringBuilder url = this.urlBuilder.buildImpIdUrl(keyword);
        Reader response = this.httpClient.fetchXml(url.toString(), this.userId, this.password, this.usePort, this.headerProvider.getEnterpriseVersion(DirectoryType.ENTERPRISE));
        ArrayList<Contact> contacts = new ArrayList<>();
        XmlResponseParser.parseEnterpriseDirectoryTotal(response, contacts);
        return contacts;
    }

    /**
     * Synchronous search of the enterprise directory for the given user
     */
    public final ArrayList<Contact> findUserContacts(String user) throws XsiException {
        return this.queryContacts(user);
    }

    /**
     * Function to do a synchronous contact search by userId, results are cached
     *
     * @param userId The userId to search for
     * @return The contact or null if is not found
     */
    public final Contact lookupBridge(String userId) throws XsiException {
        Contact contact = this.contactCache.get(userId);
        if (contact == null) {
            ArrayList<Contact> contacts;
            if (TextUtils.isEmpty(userId)) {
                contacts = null;
            } else {
                this.ensureCredentials();
                StringBuilder url = this.urlBuilder.buildUserIdUrl(userId);
                Reader response = this.httpClient.fetchXml(url.toString(), this.userId, this.password, this.usePort, "20.0");
                contacts = new ArrayList<>();
                XmlResponseParser.parseEnterpriseDirectoryTotal(response, contacts);
            }
            if (contacts == null || contacts.isEmpty()) {
                this.contactCache.put(userId, null);
                return null;
            }
            contact = contacts.get(0);
            this.contactCache.put(userId, contact);
            return contact;
        } else {
            return this.contactCache.get(userId);
        }
    }

    /**
     * Function to get the state of the user
     *
     * @param user the services that should be read
     * @return The AccountState object with the information
     */
    public final AccountState getUserState(CallSettings2 user, boolean enabled) {
        AccountState account = new AccountState();
        try {
            if (user.isDirty(205)) {
                this.ensureCredentials();
                String url = this.urlBuilder.getRemoteOfficeUrl();
                account.setEnabled(XmlResponseParser.parseRemoteOfficeEnabled(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0")));
            } else {
                account.setEnabled(false);
            }
        } catch (XsiException e) {
            account.setEnabled(false);
        }
        if (user.isDirty(208)) {
            try {
                UserProfile userProfile = this.getCallPreferences(enabled);
                if (userProfile != null) {
                    account.setProfile(userProfile);
                }
            } catch (XsiException e) {
                // left unset
            }
        }
        if (user.isDirty(207)) {
            try {
                CallAppearanceState state = this.getCallCriteria();
                account.setCallAppearanceState(state);
            } catch (XsiException e) {
                // left unset
            }
        }
        return account;
    }

    public final FormField getServiceProfile() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getVoiceMessagingUrl();
        return XmlResponseParser.parseVoiceMailServices(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    public final HashMap<String, String> getUserSettings() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getMessageSummaryUrl();
        HashMap<String, String> settings = XmlResponseParser.parsePendingVoiceMessages(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
        settings.put("user", this.userId);
        return settings;
    }

    public final DirectoryListing getPolicy() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getSimultaneousRingUrl();
        return XmlResponseParser.parseSimRingServices(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    public final boolean isServiceEnabled() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getCallWaitingUrl();
        return XmlResponseParser.parseCallWaitingEnabled(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    public final CallAppearanceState getCallCriteria() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBroadWorksAnywhereUrl();
        CallAppearanceState state = XmlResponseParser.parseAnywhereServices(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
        if (state == null) {
            return state;
        }
        // complete every location with its own details
        for (CallAppearance appearance : state.getCallAppearances()) {
            CallAppearance descriptor = this.getDirectoryEntry(appearance.getName());
            appearance.setPrimary(descriptor.isPrimary());
            appearance.setRegistered(descriptor.isRegistered());
            appearance.setActive(descriptor.isActive());
            appearance.setAddress(descriptor.getAddress());
            appearance.setName(descriptor.getName());
            appearance.setHidden(descriptor.isHidden());
        }
        return state;
    }

    /**
     * Function to get the services to which the user is subscribed
     */
    public final CallSettings2 getSubscriptions() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getServicesBaseUrl();
        return XmlResponseParser.parseServices(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * get Call Forwarding settings
     */
    public final CallForwarding getServiceSettings(int type) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildServiceUrl(type);
        return XmlResponseParser.parseCallForwardingServices(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"), type);
    }

    /**
     * Read a BWA location
     *
     * @param id Location id
     * @return The location or null
     */
    public final CallAppearance getDirectoryEntry(String id) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildLocationUrl(id);
        return XmlResponseParser.parseAnywhereLocation(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * Update a BWA location
     *
     * @param id    Location id which is included in the url
     * @param value Location to update
     */
    public final void setDirectoryEntry(String id, CallAppearance value) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildLocationUrl(id);
        String body = this.bodyBuilder.buildAnywhereLocation(value, false);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * get Basic Call Logs
     */
    public final CallLog getCallLogs() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBasicCallLogUrl();
        return XmlResponseParser.parseCallLogs(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * check session
     *
     * @return false session expired
     * @throws MissingCredentialsException
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public final boolean checkSession() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBasicCallLogUrl();
        return this.httpClient.sendXmlSilently(url, this.userId, this.password, this.usePort, "20.0");
    }

    /**
     * check value
     *
     * @return access result
     * @throws MissingCredentialsException
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public final boolean isServiceAllowed(CallRecord value) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildCallLogUrl(value);
        return this.httpClient.sendXmlSilently(url, this.userId, this.password, this.usePort, "20.0");
    }

    /**
     * get Enhanced Call Logs
     */
    public final CallLog getEnhancedCallLogs() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getEnhancedCallLogUrl();
        return XmlResponseParser.parseCallLogs(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * check the call log of the given type
     *
     * @return access result
     * @throws MissingCredentialsException
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public final boolean isCallLogTypeAvailable(int type) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildCallLogUrlByType(type);
        return this.httpClient.sendXmlSilently(url, this.userId, this.password, this.usePort, "20.0");
    }

    /**
     * check if server configuration is supported (check the call logs of the types 64, 32 and 128)
     *
     * @return server configuration is supported
     * @throws MissingCredentialsException
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public final boolean isSupportedConfiguration() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        this.ensureCredentials();
        boolean result = this.httpClient.sendXmlSilently(this.urlBuilder.buildCallLogUrlByType(64), this.userId, this.password, this.usePort, "20.0");
        result = result && this.httpClient.sendXmlSilently(this.urlBuilder.buildCallLogUrlByType(32), this.userId, this.password, this.usePort, "20.0");
        return result && this.httpClient.sendXmlSilently(this.urlBuilder.buildCallLogUrlByType(128), this.userId, this.password, this.usePort, "20.0");
    }

    /**
     * Add a BWA location
     *
     * @param value Location to add
     */
    public final void updateDirectoryEntry(CallAppearance value) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getLocationUrl();
        String body = this.bodyBuilder.buildAnywhereLocation(value, true);
        checkResponse(this.httpClient.putXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * Function to validate a manual location
     *
     * @param location The location to validate
     * @throws MissingCredentialsException
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public final boolean isNumberReachable(String location) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildLocationPathUrl(location);
        return this.httpClient.sendXmlSilently(url, this.userId, this.password, this.usePort, "20.0");
    }

    /**
     * get BroadWorks Mobility
     */
    public final UserProfile getCallPreferences(boolean mobility) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBroadWorksMobilityUrl();
        return XmlResponseParser.parseMobility(
                this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, ServerVersions.getLegacyVersion(mobility))
                , false);
    }

    /**
     * get BroadWorks Mobility by identity
     */
    public final UserProfile getCallPreferencesFor(String identity) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.withActionsPath(identity);
        return XmlResponseParser.parseMobility(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "21.0"), true);
    }

    /**
     * set BroadWorks Anywhere
     */
    public final void updateCallCriteria(CallAppearanceState state) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBroadWorksAnywhereUrl();
        String body = this.bodyBuilder.buildAnywhere(state);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * set BroadWorks Mobility
     */
    public final void updateCallPreferencesWithFlag(UserProfile mobility, boolean mobile) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBroadWorksMobilityUrl();
        String body = this.bodyBuilder.buildMobility(mobility, mobile);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, ServerVersions.getLegacyVersion(mobile)));
    }

    /**
     * set BroadWorks Mobility for its identity
     */
    public final void updateCallPreferences(UserProfile mobility) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.withActionsPath(mobility.getSettings().getIdentity());
        String body = this.bodyBuilder.buildMobilityIdentity(mobility);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "21.0"));
    }

    /**
     * get BroadWorks Mobility identities
     */
    public final ArrayList<MobileIdentity> getMobileIdentities() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getBroadWorksMobilityUrl();
        return XmlResponseParser.parseMobileIdentities(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "21.0"));
    }

    public final void setIdentityCallingLineIdUsed(String identity, boolean enable) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.resolveActionsPath(identity);
        String body = this.bodyBuilder.buildMobilityCallingLineId(enable);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "21.0"));
    }

    public final void setIdentityAlertingEnabled(String identity, boolean enable) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.resolveActionsPath(identity);
        String body = this.bodyBuilder.buildEnableAlerting(enable);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "21.0"));
    }

    /**
     * set Voice Messaging
     */
    public final void updateAuthInfo(FormField data) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getVoiceMessagingUrl();
        String body = this.bodyBuilder.buildVoiceMessaging(data);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * set Call Forwarding settings
     */
    public final void updateServiceSettings(int type, CallForwarding value) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.buildServiceUrl(type);
        String body = this.bodyBuilder.buildCallForwarding(type, value);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * set Simultaneous Ring Personal
     */
    public final void updateCallPolicy(DirectoryListing model) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getSimultaneousRingUrl();
        String body = this.bodyBuilder.buildSimultaneousRing(model);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * set call waiting
     */
    public final void updateFlag(boolean value) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getCallWaitingUrl();
        String body = this.bodyBuilder.buildCallWaiting(value);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * get Call Recording mode
     */
    public final String getVersion() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getCallRecordingUrl();
        return XmlResponseParser.parseCallRecordingMode(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * Query information for a user profile
     *
     * @return The userProfile information
     */
    public final UserProfileData getUserProfile() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getProfileUrl();
        return XmlResponseParser.parseProfile(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, this.headerProvider.getProfileVersion()));
    }

    /**
     * get Call Center
     */
    public final ContactGroup getUserDirectory(UserProfileData user, boolean settings) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getCallCenterUrl();
        ContactGroup contact = XmlResponseParser.parseCallCenterServices(
                this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
        if (contact != null) {
            // unavailable codes are only read when "settings" is not set
            if (!settings) {
                this.ensureCredentials();
                String codesUrl = this.urlBuilder.getUnavailableCodesUrl(user);
                contact.setOptions(XmlResponseParser.parseCallCenterUnavailableCodes(this.httpClient.fetchXml(codesUrl,
                        this.userId, this.password, this.usePort, "20.0")));
            }
            ArrayList<com.belrito.android.xsilibrary.core.Contact> agents = contact.getEntries();
            if (agents != null) {
                for (com.belrito.android.xsilibrary.core.Contact element : agents) {
                    String value = element.getName();
                    this.ensureCredentials();
                    String agentUrl = this.urlBuilder.getCallCenterProfileUrl(value);
                    element.setDisplayName(XmlResponseParser.parseServiceInstanceName(this.httpClient.fetchXml(agentUrl,
                            this.userId, this.password, this.usePort, "20.0")));
                }
            }
        }
        return contact;
    }

    /**
     * set Call Center
     */
    public final void updateUserDirectory(ContactGroup callCenter) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getCallCenterUrl();
        String body = this.bodyBuilder.buildCallCenter(callCenter);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * get Personal Assistant
     */
    public final Attribute getPhoneLines() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getPersonalAssistantUrl();
        return XmlResponseParser.parsePersonalAssistance(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
    }

    /**
     * set Personal Assistant
     */
    public final void updatePhoneLines(Attribute model) throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getPersonalAssistantUrl();
        String body = this.bodyBuilder.buildPersonalAssistant(model);
        checkResponse(this.httpClient.postXml(url, this.userId, this.password, this.usePort, body, "20.0"));
    }

    /**
     * get Collaborate Settings
     */
    public final DirectoryGroup getDirectorySettings() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getCollaborateUrl();
        return XmlResponseParser.parseCollaborateUvs(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "21.0"));
    }

    /**
     * get the server version information and apply it
     */
    public final Version getSipSettings() throws XsiException {
        this.ensureCredentials();
        String url = this.urlBuilder.getVersionsUrl();
        Version versions = XmlResponseParser.parseServerVersion(this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0"));
        this.headerProvider.applyServerInfo(versions);
        return versions;
    }

    /**
     * apply the given server version information
     */
    public final void setSipSettings(Version versions) {
        if (versions != null) {
            this.headerProvider.applyServerInfo(versions);
        }
    }

    public final String fetchResponse(String url, String userId, String password) throws XsiException {
        return this.httpClient.fetchBody(url, userId, password);
    }

    public final String fetchRawResponse(String url, String cookie) throws XsiException {
        return this.httpClient.fetchBodyForAuth(url, cookie);
    }

    /**
     * @throws MissingCredentialsException when user id, password or server url is missing
     */
    private void ensureCredentials() throws MissingCredentialsException {
        if (this.hasCredentials()) {
            return;
        }
        throw new MissingCredentialsException();
    }

    /**
     * Utility function to check if the client has valid credentials
     *
     * @return Whether or not the client has valid credentials
     */
    private boolean hasCredentials() {
        return !TextUtils.isEmpty(this.userId)
                && !TextUtils.isEmpty(this.password)
                && !TextUtils.isEmpty(this.serverUrl);
    }

    private static void checkResponse(Reader response) throws XsiException {
        if (response == null) {
            throw new NetworkProblemException();
        }
        XmlResponseParser.validateResponse(response);
    }

    /**
     * Utility function to check a given server url, https is used when no scheme is given
     *
     * @param url The url for checking
     * @return The result of the check
     */
    public static boolean isServerReachable(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        return com.belrito.android.xsilibrary.request.XsiClient.isValidUrl(url);
    }

    public static boolean isValidUrl(String url) {
        return com.belrito.android.xsilibrary.request.XsiClient.isValidUrl(url);
    }

    public final void sendLogoutRequest() throws XsiException {
        String url = this.urlBuilder.getLogoutUrl();
        this.httpClient.fetchXml(url, this.userId, this.password, this.usePort, "20.0");
    }

    /**
     * Reads the server versions
     */
    public static AuthChallenge getServerVersions(final Context context, final String clientName
            , final String value) throws XsiException {
        String url = value;
        if (url != null) {
            if (!url.contains("://")) {
                url = "https://" + url;
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        String currentUrl = url + context.getString(Resources2.StringIds.default_actions_path) + "v2.0/versions";

        com.belrito.android.xsilibrary.request.XsiClient xsiClient = new com.belrito.android.xsilibrary.request.XsiClient(clientName, true, null);
        final AuthChallenge response = xsiClient.fetchAuthChallenge(currentUrl);
        xsiClient.releaseManagers();
        return response;
    }

    /**
     * query information about the supported identity providers
     *
     * @param clientName
     * @param value      the server url
     * @param tenant
     * @return the providers, empty on error
     * @throws XsiException
     */
    public static ArrayList<StoredCredentials> getSsoIdpList(final String clientName, final String value, String tenant) throws XsiException {
        String url = value;
        if (url != null) {
            if (!url.contains("://")) {
                url = "https://" + url;
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        //<url>/authService/providers/<tenant>
        ArrayList<StoredCredentials> items = new ArrayList<StoredCredentials>();
        String currentUrl = url + "/authService/providers/" + tenant;

        com.belrito.android.xsilibrary.request.XsiClient xsiClient = new com.belrito.android.xsilibrary.request.XsiClient(clientName, true, null);
        final Reader reader = xsiClient.fetchXmlDefault(currentUrl);
        xsiClient.releaseManagers();
        if (reader != null) {
            try {
                final StringBuilder sb = new StringBuilder();
                int len;
                final char[] buffer = new char[100];
                do {
                    len = reader.read(buffer, 0, 100);
                    if (len > 0) {
                        sb.append(buffer, 0, len);
                    }
                } while (len > 0);
                final JSONObject jsonRoot = new JSONObject(sb.toString());
                final JSONArray jsonDomains = jsonRoot.getJSONArray("providers");
                JSONObject jsonObject;
                StoredCredentials credentials;
                for (int i = 0; i < jsonDomains.length(); i++) {
                    jsonObject = jsonDomains.getJSONObject(i);
                    credentials = new StoredCredentials();
                    credentials.setUsername(jsonObject.getString("name"));
                    credentials.setPassword(jsonObject.getString("url"));
                    items.add(credentials);
                }
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "error while obtaining SsoIdpList", e);
            }
        }
        return items;
    }

    //Login
    public static JwtToken getLongLiveToken(final String clientName, final String value
            , final String username, final String password) throws XsiException {
        String url = value;
        if (url != null) {
            if (!url.contains("://")) {
                url = "https://" + url;
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        JwtToken token = new JwtToken();
        String currentUrl = url + "/authService/token";

        com.belrito.android.xsilibrary.request.XsiClient xsiClient = new com.belrito.android.xsilibrary.request.XsiClient(clientName, true, null);
        final Reader reader = xsiClient.fetchXmlWithCredentials(currentUrl, username, password);
        final String baseUrl = url;
        new Thread("JLogoutThread") {
            @Override
            public final void run() {
                try {
                    String currentUrlX = baseUrl + "/j_logout";
                    xsiClient.fetchXml(currentUrlX, username, password, false, "1.0");
                } catch (XsiException e) {
                }
                xsiClient.releaseManagers();
            }
        }.start();
        if (reader != null) {
            try {
                final StringBuilder sb = new StringBuilder();
                int len;
                final char[] buffer = new char[100];
                do {
                    len = reader.read(buffer, 0, 100);
                    if (len > 0) {
                        sb.append(buffer, 0, len);
                    }
                } while (len > 0);
                final JSONObject jsonRoot = new JSONObject(sb.toString());
                final JSONObject jsonToken = jsonRoot.getJSONObject("token");
                token = new JwtToken(jsonToken.getString("bearer"));
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "error while obtaining LongLiveToken", e);
            }
        }
        return token;
    }

    /**
     * Opens the identity provider login page in a custom tab.
     *
     * @param context
     * @param storePair the identity provider
     * @param FQDN      the scheme of the callback url
     * @return whether the public key could be added
     */
    public static boolean launchSsoBrowser(final Context context, StoredCredentials storePair, final String FQDN) {
        String publicKey = "";
        boolean isKeyUsed = true;
        try {
            publicKey = CryptoUtil.encodeBase64(CryptoUtil.getPublicKey2(context, "initial").getEncoded());
        } catch (Exception e) {
            Logger2.warn(LOG_TAG, "launchSsoBrowserScreen::isKeyUsed: " + false);
            isKeyUsed = false;
        }
        StringBuilder sb = new StringBuilder(storePair.getPassword());
        sb.append("?url=");
        sb.append(FQDN);

        sb.append("%3A%2F%2FauthCallback");
        if (!TextUtils.isEmpty(publicKey)) {
            sb.append("&key=");
            sb.append(publicKey);
        }

        String launchUrl = sb.toString();

        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.launchUrl(context, Uri.parse(launchUrl));

        return isKeyUsed;
    }

    /**
     * Searches the directories one after another for a single contact with the given number
     *
     * @param number The number to search for
     * @param types  The directories to query
     * @return The single matching contact in a list or null
     */
    public final ArrayList<Contact> searchContacts(String number, List<DirectoryType> types) throws XsiException {
        this.ensureCredentials();
        for (DirectoryType type : types) {
            StringBuilder url = this.urlBuilder.buildNumberSearchUrl(number, type);
            Reader response = this.httpClient.fetchXml(url.toString(), this.userId, this.password, this.usePort, this.headerProvider.getEnterpriseVersion(type));
            ArrayList<Contact> contacts = new ArrayList<>();
            XmlResponseParser.parseDirectoryTotal(response, contacts, type);
            if (contacts.size() == 1) {
                return contacts;
            }
            if (contacts.size() > 1) {
                ArrayList<Contact> matches = new ArrayList<>();
                for (Contact contact : contacts) {
                    if (!number.equals(contact.getMobile()) && !number.equals(contact.getWork()) && !number.equals(contact.getHome())) {
                        continue;
                    }
                    matches.add(contact);
                }
                if (matches.size() == 1) {
                    return matches;
                }
            }
        }
        return null;
    }

    public final class ContactSearchTask extends TimerTask {
        private String query;

        private String user;

        private boolean secure;

        private SearchResultListener listener;

        private boolean cancelled;

        private int startIndex = -1;

        private boolean strictMatch;

        private List<DirectoryType> groups;

        private boolean globalSearch;

        public ContactSearchTask(
                String query
                , boolean secure
                , SearchResultListener listener
                , List<DirectoryType> groups
                , boolean globalSearch) {
            this.query = query;
            this.user = null;
            this.secure = secure;
            this.listener = listener;
            this.groups = groups;
            this.globalSearch = globalSearch;
            this.startIndex = -1;
            this.strictMatch = false;
        }

        public final void markCancelled() {
            this.cancelled = true;
        }

        @Override
        public final void run() {
            if (this.cancelled) {
                return;
            }
            if (this.globalSearch) {
                String query = this.query;
                SearchResultListener listener = this.listener;
                ArrayList<Contact> contacts;
                XsiClient.this.cacheLock.lock();
                if (XsiClient.this.cachedGlobalContacts == null) {
                    try {
                        ArrayList<Contact> newContacts = this.fetchContacts("", listener, -1, this.strictMatch);
                        if (newContacts != null) {
                            XsiClient.this.cachedGlobalContacts = newContacts;
                        }
                    } catch (XsiException e) {
                        listener.onSearchError(e);
                    } catch (Exception e) {
                        Logger2.error(LOG_TAG, "searchInCachedGlobalContacts Exception", e);
                        listener.onSearchError(new XsiException("Unexpected Exception"));
                    }
                }
                XsiClient.this.cacheLock.unlock();
                if (this.cancelled) {
                    return;
                }
                if (XsiClient.this.cachedGlobalContacts == null) {
                    contacts = null;
                } else if (TextUtils.isEmpty(query) || "*".equals(query)) {
                    contacts = (ArrayList<Contact>) XsiClient.this.cachedGlobalContacts.clone(); // all
                } else {
                    String lowerCaseKeyword = query.toLowerCase();
                    contacts = new ArrayList<Contact>();
                    for (int i = 0; i < XsiClient.this.cachedGlobalContacts.size(); i++) {
                        Contact contact = XsiClient.this.cachedGlobalContacts.get(i);
                        if (containsIgnoreCase(contact.getGivenName() + ' ' + contact.getFamilyName(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getFamilyName() + ' ' + contact.getGivenName(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getFamilyName() + ", " + contact.getGivenName(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getUri() + contact.getSipAddress(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getMobile(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getWork(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getHome(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getSuffix(), lowerCaseKeyword)
                                || containsIgnoreCase(contact.getTitle(), lowerCaseKeyword)) {
                            contacts.add(contact);
                        }
                    }
                }

                if (this.cancelled) {
                    return;
                }

                listener.onSearchResults(contacts, query);
            } else {
                String query = this.query;
                SearchResultListener listener = this.listener;
                int start = this.startIndex;
                try {
                    ArrayList<Contact> contacts = this.fetchContacts(query, listener, start, this.strictMatch);
                    if (this.cancelled) {
                        return;
                    }
                    listener.onSearchResults(contacts, query);
                } catch (XsiException e) {
                    listener.onSearchError(e);
                }
            }
        }

        /**
         * @param what an already lower-cased text
         */
        private static boolean containsIgnoreCase(String src, String what) {
            if (TextUtils.isEmpty(src)) {
                return false;
            }
            return src.toLowerCase().contains(what);
        }

        private ArrayList<Contact> fetchContacts(
                String keyword
                , SearchResultListener srl
                , int start
                , boolean strictMatch) throws XsiException {
            if (keyword == null) {
                return null;
            }
            keyword = keyword.trim();
            XsiClient.this.ensureCredentials();
            ArrayList<Contact> result = new ArrayList<>();

            for (DirectoryType type : this.groups) {
                StringBuilder url = XsiClient.this.urlBuilder.buildDirectorySearchUrl(keyword, this.user, this.secure, type, XsiClient.this.headerProvider.isDirectoryEnabled(), strictMatch);
                ArrayList<Contact> contacts = new ArrayList<>();
                this.fetchContactPages(url.toString(), type, srl, start, start == -1, contacts);
                result.addAll(contacts);
                if (this.cancelled) {
                    return null;
                }
            }
            return result;
        }

        private void fetchContactPages(
                String url
                , DirectoryType type
                , SearchResultListener srl
                , int start
                , boolean all
                , ArrayList<Contact> results) throws HttpXsiException, XsiRequestException, XsiException {
            while (true) {
                if (!this.cancelled) {
                    ArrayList<Contact> contacts = new ArrayList<>();
                    char ch = (url.contains("?")) ? '&' : '?';
                    String extUrl = (start > 0) ? url + ch + "start=" + Integer.toString(start) : url;
                    Reader response = XsiClient.this.httpClient.fetchXml(extUrl, XsiClient.this.userId, XsiClient.this.password, XsiClient.this.usePort, XsiClient.this.headerProvider.getEnterpriseVersion(type));
                    if (response == null) {
                        break;
                    }
                    int available = XsiClient.this.responseParser.parseDirectoryTotal(response, contacts, type);
                    if (srl != null) {
                        srl.onPartialSearchResults(contacts, this.query);
                    }
                    results.addAll(contacts);
                    // when all pages are requested, continue after the last result until the total is reached
                    if (!all || results.size() >= available) {
                        break;
                    }
                    start = results.size() + 1;
                } else {
                    break;
                }
            }
        }
    }
}
