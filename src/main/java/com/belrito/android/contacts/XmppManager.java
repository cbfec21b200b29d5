/*
 * Connects the app's screens to an XMPP session held by the AccountManager2 singleton. startXmpp
 * fills that manager's account from AccountSettings, the user profile and saved preferences, then
 * connects. The screens call the public methods, which forward to the session manager. Events
 * coming back from the session manager are routed to XmppUiListener screens, to the
 * ConnectionStateCallback passed to startXmpp, and to the app's contact, notification, room and
 * conference managers. Guest requests wait in a stack, each with a Timer task that drops it when
 * it times out. A pending room join and accept or reject answers given while the session is not
 * ready are replayed in onConnectionChanged when the connection comes up.
 */
package com.belrito.android.contacts;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.conference.ChatSession;
import com.belrito.android.common.conference.ConferenceChat;
import com.belrito.android.common.conference.ConferenceController;
import com.belrito.android.common.connection.ConnectionStateCallback;
import com.belrito.android.common.listener.XmppUiListener;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.settings.SessionState;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.Logger2;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.conference.ConnectionListener;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.state.Account2;
import com.belrito.xmpp.android.conference.CprItem;
import com.belrito.xmpp.android.conference.GuestQueryExtension;
import com.belrito.xmpp.android.conference.PresenceUpdate;
import com.belrito.xmpp.android.conference.XmppPacketListener;
import com.belrito.xmpp.android.conference.XmppServerListener;
import com.belrito.xmpp.android.conference.RoomDetails;
import com.belrito.xmpp.android.conference.XmppVCard;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.model.QueryOptions;
import com.belrito.xmpp.android.model.ServiceInfo;
import com.belrito.xmpp.android.roombridge.RoomBridgeData;
import com.belrito.xmpp.android.packet.CustomPacket;
import com.welmelin.android.common.display.DisplayNames;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.b_2;
import org.jivesoftware.smack.c_2;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.i;
import org.jivesoftware.smack.f.g;

import uk.co.hihi.connect.R;

/**
 * Takes session events as connection, packet, server and chat listener. The constructor registers
 * the new instance with AccountManager2, so events reach this object from the moment it is built.
 */
public class XmppManager implements ConnectionListener, XmppPacketListener, XmppServerListener, com.belrito.xmpp.android.conference.ChatListener {

    /**
     * Guests waiting for an answer, newest on top. updateNotification shows the top guest and uses
     * the size as the pending count. getGuestStack returns this live stack and getInvitations
     * returns a copy.
     */
    private Stack<GuestQueryExtension> guestStack;
    /**
     * Guests accepted while the session was not ready. onConnectionChanged(true) replays them
     * through acceptGuest, and its removeGuest call takes each one out of this list again.
     */
    private ArrayList<GuestQueryExtension> deferredAccepts;
    /**
     * Guests rejected while the session was not ready. They are replayed through rejectGuest on
     * the next connect and leave this list the same way, through removeGuest.
     */
    private ArrayList<GuestQueryExtension> deferredRejects;

	private ClientCommonApplication app;
    private ConnectionStateCallback connection;
	/**
	 * Only one join id is held at a time. joinRoom (while not ready) and setPendingDialing
	 * overwrite it. onConnectionChanged(true) sends it once and then sets it to null.
	 */
	private String pendingJoinId;
    private ArrayList<XmppUiListener> listeners;
	/**
	 * Kept only for getController; no method in this class calls into it.
	 */
	private MessageListener controller;
	private AccountManager2 sessionManager;
    /**
     * Latest presence per JID, stored by onPresenceReceived and read by getResource.
     * onDisconnected and onReconnecting empty it, so getResource returns null for every JID until
     * fresh presence arrives.
     */
    private HashMap<String, org.jivesoftware.a.b.e> presences;
    /**
     * One java.util.Timer runs every guest timeout on its own background thread. A timed-out guest
     * is therefore removed, and listeners told, on that thread rather than on the caller's.
     */
    private Timer timer;
    /**
     * Links each scheduled guest to its task so cancelTimeout can find it. The lookup goes through
     * GuestQueryExtension's equals and hashCode, as HashMap keys do.
     */
    private HashMap<GuestQueryExtension, GuestTimeoutTask> timeoutTasks;

    /**
     * Runs once, after the guest's timeout. It drops the guest from the stack and from both
     * deferred lists, with the same listener and notification updates as an answer, but sends
     * nothing to the server.
     */
    private class GuestTimeoutTask extends TimerTask {
        private GuestQueryExtension guest;

        public GuestTimeoutTask(GuestQueryExtension guest) {
            this.guest = guest;
        }

        @Override
        public void run() {
            removeGuest(guest);
        }
    }

	/**
	 * Gets the application and AccountManager2 singletons, creates the guest collections and
	 * timer, and subscribes this object to server, connection, packet and subscription events. The
	 * screen listener list is created last.
	 */
	public XmppManager() {
        this.app = ClientCommonApplication.getInstance();
        this.presences = new HashMap<String, org.jivesoftware.a.b.e>();
        this.guestStack = new Stack<GuestQueryExtension>();
        this.deferredAccepts = new ArrayList<GuestQueryExtension>();
        this.deferredRejects = new ArrayList<GuestQueryExtension>();

        this.timer = new Timer();
        this.timeoutTasks = new HashMap<GuestQueryExtension, GuestTimeoutTask>();

        this.sessionManager = AccountManager2.getInstance(app);

		this.sessionManager.getListeners().addServerListener(this);
		this.sessionManager.getListeners().addConnectionListener(this);
		this.sessionManager.getListeners().addPacketListener(this);
		this.sessionManager.getListeners().addSubscriptionListener(this);

        this.listeners = new ArrayList<XmppUiListener>();
	}
	

	/**
	 * Prepares the account and starts the connection. With replace true, the status saved in
	 * preferences is reused. Otherwise the default presence is used and written back as the saved
	 * status. synchronized keeps two starts from interleaving their writes to the shared account
	 * object.
	 */
	public synchronized void startXmpp(ConnectionStateCallback connection, int mode, boolean replace, boolean isConnected) {
		// Stored first so that connection events caused by connect below reach this callback
		// through onConnected, onConnectionLost and the other handlers.
		this.connection = connection;
		Logger2.info(Logger2.tagFor(XmppManager.class), "starting xmpp");
		
        final AccountSettings settings = ClientCommonApplication.getInstance().getSettings();
        final UserProfileData xsiInfo = app.getUserProfileData();

        // get our preferences
        final String defaultUsername = settings.getXmppUsername();
        final String xmppDomain = settings.getXmppDomain();
        // the host is the address of <xmpp><domain>
        final String defaultServer = settings.getImServer();
        final int port = settings.getXmppPort();
        final String resource = settings.getXmppResource();
        // the config has no elements for server-side store, deliver and notify: Account2 defaults (off)
        final boolean store = false;
        final boolean deliver = false;
        final boolean notify = false;

        // parse domain and user
        String domain = g.b(defaultUsername);
        // When the value from g.a is empty, the value from g.b moves into username and domain
        // becomes empty. The host then comes from the server setting or stays empty.
        String username = g.a(defaultUsername);

        // without a user part, the server part is used as the username and the domain stays empty
        if (TextUtils.isEmpty(username)) {
            username = domain;
            domain = "";
        }

        // host is either defined in preferences, or just matches the domain
        String host = !TextUtils.isEmpty(defaultServer) ? defaultServer : domain;

        // if no domain is found, use the host name
        if (TextUtils.isEmpty(domain) ) {
            // Worked cases: server "im.example.net" with an empty domain gives host and domain
            // "im.example.net". An empty server with domain "example.net" gives host
            // "example.net", and domain keeps it. With both empty, both stay empty.
            domain = host;
        }

        // The session manager's existing account is reused, so each setter below overwrites what
        // an earlier start left. initSession swaps in a fresh Account2 when nothing should carry
        // over.
        final Account2 xmppAccount = this.sessionManager.getAccount();
        xmppAccount.setHost(host);
        xmppAccount.setXmppDomain(xmppDomain);
		xmppAccount.setPort(port);
        xmppAccount.setDomain(domain);
        xmppAccount.setResource(resource);
        xmppAccount.setUsername(username);
        xmppAccount.setStore(store);
        xmppAccount.setDeliver(deliver);
        xmppAccount.setNotify(notify);
        xmppAccount.setMode(mode);
        // <xmpp><credentials><password> is held by the IM domain field
        xmppAccount.setPassword(settings.getImDomain());
        xmppAccount.setPingInterval(settings.getXmppKeepAliveInterval());
        // no config element for the reply timeout or compression: Account2 defaults
        xmppAccount.setReplyTimeout(10000);
        xmppAccount.setCompressionEnabled(false);

        // <xmpp><ssl enabled> (held by the delivery-receipts field); "disabled" lets TLS be off
        xmppAccount.setSecurityMode(settings.isDeliveryReceipts() ? "required" : "disabled");
        // <xmpp><sasl enabled> (held by the offline-store field); null leaves the mechanism to the stack
        xmppAccount.setSaslMechanism(settings.isOfflineStore() ? "PLAIN" : null);
        // <xmpp><ssl allow-self-signed-certificates> (held by the retry-on-fail field)
        xmppAccount.setValidationDisabled(settings.isRetryOnFail());

        // Online-by-default is read here and again for the default presence below.
        xmppAccount.setOnlineByDefault(ClientCommonApplication.getInstance().isOnlineByDefault());
        xmppAccount.setUvsServer("UVS".equalsIgnoreCase(settings.getConferenceType()));
        // SSL is on exactly when the security mode above is "required", because both read
        // isDeliveryReceipts.
        xmppAccount.setSslEnabled(settings.isDeliveryReceipts());

        // This local shadows the app field for the rest of the method.
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Builds a version string like "Phone Android Mobile 3.1 Android (28)": application name,
        // device word, version name, then the SDK level in parentheses. The spaces around the
        // device word separate it from the name and the version.
        final StringBuilder platformBuilder = new StringBuilder();
        platformBuilder.append(CallController.getInstance().getApplicationName());
        if(CallController.getInstance().isTablet()) {
        	platformBuilder.append(" Android Tablet ");
        } else {
        	platformBuilder.append(" Android Mobile ");
        }
        platformBuilder.append(AppInfo.getVersionName(app))
                       .append(" Android (")
                       .append(Build.VERSION.SDK_INT).append(")");

        xmppAccount.setClientVersion(platformBuilder.toString());
        // no config element for capabilities: Account2 default
        xmppAccount.setCapabilities(null);

        xmppAccount.setNetworkConnected(isConnected);
        // the login passes here whether the UMS offers presence aggregation (ConnectionManager's
        // isPresenceAggregationEnabled): own presence then goes through UMS, else through XMPP
        xmppAccount.setPresenceExtensionEnabled(isConnected);
        // config <presence-rules enabled> (stored as ImEnabled): the login then asks the server
        // whether it supports the rules, and keeps the answer in the same flag
        xmppAccount.setCprSupported(settings.isImEnabled());
        // config <rooms><myroom enabled>: the login then finds (or makes) the own room from the vCard
        xmppAccount.setMyRoomEnabled(settings.isMyRoomEnabled());
        // Taken from SessionState at start time; setEnabledFlag can change the same flag later.
        xmppAccount.setActive(SessionState.isActive());

        // Names stay empty strings when no user profile is loaded. A loaded profile's own null
        // names are passed through unchanged.
        String firstName = "";
        String lastName = "";
        if (xsiInfo != null) {
            firstName = xsiInfo.getFirstName();
            lastName = xsiInfo.getLastName();
        }

        xmppAccount.setFirstName(firstName);
        xmppAccount.setLastName(lastName);

        // <chat><message-retention-time-days>: ChatDatabase.retentionCutoff counts the limit in days
        xmppAccount.setArchiveMode(settings.getChatHistoryRetention());
        // retrieve the login info from mode and preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
        // The saved mood defaults to an empty string when none is stored. connect receives it as
        // the status message.
        final String userMood = prefs.getString(this.sessionManager.getMessageKey(), "");

        // 0 when the app is online by default, -10 otherwise. getLoginCode uses the same pair for
        // its default.
        int defaultPresence = -10;
        if (ClientCommonApplication.getInstance().isOnlineByDefault()) {
            defaultPresence = 0;
        }
        // Worked case: replace true with a saved status of 3 logs in with 3. replace false logs in
        // with 0 or -10, whatever is saved.
        int loginState = replace ? prefs.getInt(this.sessionManager.getStatusKey(), defaultPresence) : defaultPresence;

        // Writing the default back on a fresh start means getLoginCode, login and later replace
        // starts read this state instead of an older one. commit writes synchronously before
        // connect runs.
        if (!replace) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(this.sessionManager.getStatusKey(), loginState);
            editor.commit();
        }

        // The login handler is added to the session manager's handlers before connect, so it is
        // already registered when connect starts producing events.
        XmppLoginHandler loginManager = XmppLoginHandler.getInstance();

        // ensure our android listeners are registered
        this.sessionManager.getListeners().addHandler(loginManager);

		// start our session
        this.sessionManager.connect(loginState, userMood, replace);
	}
	
	/**
	 * Reads the account's connected flag. Status, join and guest decisions use isReady instead,
	 * which asks the session.
	 */
	public boolean isConnected() {
		return this.sessionManager.getAccount().isConnected();
	}

    public boolean isReady() {
        return this.sessionManager.getSession().isReady();
    }

    /**
     * Replaces the account with an empty Account2, dropping every value startXmpp set. The next
     * startXmpp fills it again.
     */
    public void initSession() {
        this.sessionManager.setAccount(new Account2());
    }
	
	/**
	 * Only asks the session manager to disconnect. The stored callback, the pending join id and
	 * the guest lists are left as they are.
	 */
	public void stopXmpp() {
		Logger2.info(Logger2.tagFor(XmppManager.class), "closing xmpp");
        this.sessionManager.disconnect();
    }


	/**
	 * Looks up jid under the account name that g.a derives from the XMPP username setting. The
	 * result is true when the session manager returns a contact.
	 */
	public boolean isRosterMember(String jid) {
		final String defaultUsername = app.getSettings().getXmppUsername();
		final String username = g.a(defaultUsername);
        return this.sessionManager.getContact(username, jid) != null;
	}

    /**
     * Returns whatever the session manager's getMessage gives for the derived account name and to.
     */
    public QueryOptions getContact(String to) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);
        
        // get the service info
        return this.sessionManager.getMessage(username, to);
    }

	/**
	 * Persists first, then applies. A state of -1000 skips both, so the saved state and message
	 * stay as they were.
	 */
	public void saveStatus(int state, String message) {
        // a state of -1000 only pauses the connection manager
        if (state == -1000) {
        	ClientCommonApplication.getInstance().getConnectionManager().pause();
            return;
        }

		// save this state for future logins
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
        // Saved under the same keys that startXmpp, login and getLoginCode read, so the next
        // replace login or status change starts from them.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.sessionManager.getMessageKey(), message);
        editor.putInt(this.sessionManager.getStatusKey(), state);
        editor.commit();

        // apply and persist this status
        applyStatus(state, message, true);
    }

    /**
     * Sends with persist false and leaves preferences untouched, so getLoginCode still returns the
     * previously saved state.
     */
    public void updateStatus(int state, String message) {
        applyStatus(state, message, false);
    }
    
    /**
     * When the session is ready, sends the state with a flag telling whether the message differs
     * from the account's current one. When not ready, it only resumes the connection manager, and
     * this state is not sent.
     */
    private void applyStatus(final int state, final String message, final boolean persist) {
        boolean ready = this.isReady();
        if (ready) {
            String statusMessage = this.sessionManager.getAccount().getStatusMessage();
            if (statusMessage == null) {
                statusMessage = "";
            }
            
            String newMessage = "";
            if (message != null) {
                newMessage = message;
            }

            // A null on either side counts as empty. Example: current "Busy" and new null compare
            // "Busy" with "", so statusChanged is true; current null and new "" give false.
            final boolean statusChanged = !statusMessage.equals(newMessage);
            this.sessionManager.sendStatus(state, newMessage, persist, statusChanged);

        } else {
        	ClientCommonApplication.getInstance().getConnectionManager().resume();
        }
    }

    public void addListener(XmppUiListener listener) {
        // a screen that also takes the presence rules results (PresenceListener) gets them too;
        // ignoreResults drops it again
        if (listener instanceof PresenceListener) {
            setPresenceListener((PresenceListener) listener);
        }
        // The contains check keeps one entry per listener, so a screen added repeatedly is still
        // notified once per event.
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /** A room made: the screens that also show group chats (GroupChatListener) open or refresh it. */
    public void onRoomCreated(RoomDetails room) {
        // Loops over a copy so a listener can add or remove listeners inside its callback without
        // a ConcurrentModificationException on this list.
        for (XmppUiListener listener : new ArrayList<XmppUiListener>(this.listeners)) {
            if (listener instanceof com.belrito.android.common.listeners.GroupChatListener) {
                ((com.belrito.android.common.listeners.GroupChatListener) listener).onRoomDetailsChanged(room);
            }
        }
    }

    /** The room's guest link came (copy or reset): the screens that take guest links (GuestLinkListener) get it. */
    public void onGuestLinkChanged(String guestLink, String guestNumber, String roomName, int type) {
        // Also loops over a copy, for the same reason. Each GuestLinkListener gets the link,
        // number, room name and type unchanged.
        for (XmppUiListener listener : new ArrayList<XmppUiListener>(this.listeners)) {
            if (listener instanceof com.belrito.android.common.listeners.GuestLinkListener) {
                ((com.belrito.android.common.listeners.GuestLinkListener) listener).copyGuestLink(guestLink, guestNumber, roomName, type);
            }
        }
    }

    /**
     * A PresenceListener removed here stays set as presenceListener; only ignoreResults or
     * clearResultListener clears that field.
     */
    public void removeListener(XmppUiListener listener) {
        if(this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }
    
    /**
     * Static helper. It first copies what chat.b() yields into its own list and only then passes
     * each entry to chat.b(listener), so those calls never run while that result is being
     * iterated. packetListener goes to chat.a last.
     */
    public static void resetListeners(b_2 chat, i packetListener)
	{
    	ArrayList<i> remove = new ArrayList<i>();
		for (final i listener : chat.b()) 
		{ 
			remove.add(listener);
		}
		for (final i listener : remove) 
		{
			chat.b(listener);
		}
		chat.a(packetListener);
	}


    public void updateContact(XmppContact contact) {
        // Puts the contact's presence as the session page for its JID. resetPresence puts the
        // vCard under the same key instead.
        this.sessionManager.getSession().putPage(contact.getJid(), contact.getPresence());
    }
    
    public void removeContact(String contactId) {
        this.sessionManager.removeBuddy(contactId);
    }
    
    public ArrayList<ServiceInfo> getContacts() {
        // As in most lookups here, the account name is derived from the settings on each call, not
        // cached, so a changed username setting applies to the next call.
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);
        
        return this.sessionManager.getServiceInfos(username);
    }
	
    public ServiceInfo getContactDetails(String jid) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        return this.sessionManager.getContact(username, jid);
    }

    public byte[] getAvatar(String contactId) {
        return this.sessionManager.getAvatarBytes(contactId);
    }

    public c_2 getConnection() {
        return this.sessionManager.getSession().getConnection();
    }

	/**
	 * setMood, setAvailability and setStatusDetail behave the same way: each resends the saved
	 * login code with the given text as the status message, without persisting it.
	 */
	public void setMood(String message) {
		this.updateStatus(getLoginCode(), message);
	}

	public void setAvailability(String avail) {
		this.updateStatus(getLoginCode(), avail);
	}

	public void setStatusDetail(String statusDetail) {
		this.updateStatus(getLoginCode(), statusDetail);
	}

	/**
	 * Only sets the display name on the account object; no status or vCard call is made here.
	 */
	public void setNickName(String name) {
		this.sessionManager.getAccount().setDisplayName(name);
	}

    public XmppVCard getSubscription(final String jid) {
        // Reads the session's cached page for jid, where updateContact and resetPresence store
        // entries.
        return this.sessionManager.getSession().getCachedPage(jid);
    }

    public XmppVCard getPresence(String jid) {
        // Asks the session manager for the vCard rather than the session's page cache that
        // getSubscription reads.
        return this.sessionManager.getVCard(jid);
    }

	public void clearChat(final String id) {
		// Keyed by the account's login. clearHistory and deleteChat use the name derived from the
		// username setting instead.
		this.sessionManager.deleteMessages(this.sessionManager.getAccount().getLogin(), id);
	}

    public void updateConferenceAccess(CallAddress oldAccess, CallAddress newAccess) {
        // A null old address is compared as a new empty CallAddress. So null old with a non-empty
        // new address publishes, and equal addresses publish nothing.
        if (!(oldAccess == null ? new CallAddress() : oldAccess).equals(newAccess)) {
            this.sessionManager.updateMyRoomNumber(newAccess);
        }
    }

    public void updateProfileNote(String oldNote, String newNote) {
        // A null old note counts as empty. Null to "" sends nothing; null to "Away" sends "Away"
        // with the saved login code.
        if (!(oldNote == null ? "" : oldNote).equals(newNote)) {
            this.updateStatus(getLoginCode(), newNote);
        }
    }

    /**
     * Builds a message for jid: jid is passed for both address arguments, and the direction flag
     * is the inverse of incoming. The text is then set as its label.
     */
    public static QueryOptions createMessage(String jid, String text, boolean incoming, Date date, String id,
            boolean read, int status, boolean archived) {
        final QueryOptions message = AccountManager2.createQueryOptions(id, jid, jid, !incoming, date, read, status, archived);
        message.setLabel(text);
        return message;
    }

    public void saveMessage(QueryOptions message) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        this.sessionManager.saveMessage(username, message);
    }

    public List<QueryOptions> getChatHistory(String jid) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        return this.sessionManager.getMessages(username, jid);
    }

    public List<QueryOptions> getAllMessages() {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        return this.sessionManager.getRecentMessages(username);
    }

    public ArrayList<String> markAsRead(String jid, List<QueryOptions> messages) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        // Returns the list the session manager gives back for the messages marked read.
        return this.sessionManager.markMessagesRead(username, jid, messages);
    }

    /**
     * Passes a null message list for the whole thread. setArchived makes the same call.
     */
    public void markThreadRead(String jid) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        this.sessionManager.markMessagesRead(username, jid, null);
    }

    /**
     * Goes through the session manager's markRoomMessagesRead, the same call
     * markGroupChatMessagesAsRead makes, keyed here by the name derived from the settings.
     */
    public ArrayList<String> markAsDelivered(String jid, List<QueryOptions> messages) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        return this.sessionManager.markRoomMessagesRead(username, jid, messages);
    }

    public void clearHistory(String jid) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        this.sessionManager.deleteMessages(username, jid);
    }

    public void addChatListener(d_2 listener) {
        this.sessionManager.getListeners().addChatListener(listener);
    }

    /**
     * Compares chat.a() with a() of each session contact using equals. Returns false when the
     * session has no contacts.
     */
    public boolean hasChat(b_2 chat) {
        for (b_2 existing : this.sessionManager.getSession().getContacts()) {
            if (chat.a().equals(existing.a())) {
                return true;
            }
        }
        return false;
    }

    public void notifyChatCreated(b_2 chat) {
        ArrayList<d_2> chatListeners = this.sessionManager.getListeners().getChatListeners();
        // Holds the list's lock while every listener gets the chat and false, so other code that
        // locks the same list cannot change it mid-loop.
        synchronized (chatListeners) {
            for (d_2 listener : chatListeners) {
                listener.a(chat, false);
            }
        }
    }

    public void createRoom(String name, ArrayList<String> members) {
        // The progress screen, when enabled, is shown before the invite goes out. Nothing here
        // hides it again.
        this.showProgress();
        this.sessionManager.sendRoomInvite(name, members);
    }

    /**
     * Three outcomes: when signed in, a background thread waits for a join id and joins. When
     * started and able to reconnect, the conference controller reconnects. Otherwise a
     * network-settings toast is shown.
     */
    public void joinConference() {
        if (this.app.isSignedIn()) {
            this.showProgress();
            new Thread() {
                @Override
                public void run() {
                    // wait until the conference controller provides a join id
                    while (TextUtils.isEmpty(ConferenceController.getInstance().getPendingJoinId())) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                        }
                    }
                    // joinRoom runs on this background thread, not on the caller's.
                    joinRoom(ConferenceController.getInstance().getPendingJoinId());
                }
            }.start();
            return;
        }

        if (ClientCommonApplication.isStarted() && this.app.getConnectionManager().canReconnect()) {
            ConferenceController.getInstance().reconnect();
            return;
        }

        ToastHelper.show(this.app, this.app.getString(R.string.check_network_settings));
    }

    public void connectTo(String joinUrl) {
        // Unlike joinConference, there is no sign-in check; progress shows whenever it is enabled.
        this.showProgress();
        this.joinRoom(joinUrl);
    }

    public void joinRoom(String joinId) {
        // With an active conference session for the id, it only calls hasChat on that chat and
        // returns. A ready session sends a room invite with no members. Otherwise the id waits for
        // the next connect and replaces any id already waiting.
        final ChatSession session = ConferenceController.getInstance().findSession(joinId);
        ConferenceController.getInstance();
        if (ConferenceController.isActive(session)) {
            hasChat(((ConferenceChat) session).getChat());
            return;
        }

        if (isReady()) {
            this.sessionManager.sendRoomInvite(joinId, null);
            return;
        }

        // joined once the connection is up
        this.pendingJoinId = joinId;
    }

    public void sendRoomMessage(String roomId, String message) {
        // Not queued: a message sent while the session is not ready is dropped.
        if (isReady()) {
            this.sessionManager.sendRoomMessage(roomId, message);
        }
    }

    @Override
    public void onIncomingChat(String jid) {
        // The name is resolved in order: DisplayNames.forJid, then the first roster contact for
        // jid, then the contact manager. It is used only in the log line.
        String displayName = DisplayNames.forJid(jid);
        if (TextUtils.isEmpty(displayName)) {
            ArrayList<Contact> members = ClientCommonApplication.getInstance().getContactManager()
                    .getRoster().getContactsByJid(jid);
            if (members != null && !members.isEmpty()) {
                displayName = DisplayNames.forMember(members.get(0));
            } else {
                XmppContact contact = ClientCommonApplication.getInstance().getContactManager().findContact(jid);
                if (contact != null) {
                    displayName = contact.getDisplayName();
                }
            }
        }
        final ChatBean chat = ChatManager.getInstance().findChatByXmppUri(jid);
        // A notification appears only when the chat manager already knows a chat for jid.
        if (chat != null) {
            Logger2.info(Logger2.tagFor(XmppManager.class), "incoming chat from " + displayName);
            ClientCommonApplication.getInstance().getNotificationManager().showMessageNotification(chat);
        }
    }

    @Override
    public void onChatEnded(String jid) {
        final ChatBean chat = ChatManager.getInstance().findChatByXmppUri(jid);
        if (chat != null) {
            // Cancelled by the chat's session id, matching what onIncomingChat showed for the same
            // chat.
            ClientCommonApplication.getInstance().getNotificationManager().cancelMessageNotification(chat.getSessionId());
        }
    }

    private void showProgress() {
        // show the progress screen when enabled
        if (ClientCommonApplication.getInstance().isProgressEnabled()) {
            ProgressActivity.show(app);
        }
    }

	/**
	 * Walks the stack from oldest to newest and removes at most the first guest whose d_() starts
	 * with from. The break also matters because removeGuest changes the stack being iterated.
	 */
	public void removeGuestsFrom(String from) {
        for (GuestQueryExtension guest : this.guestStack) {
            if (guest.d_().startsWith(from)) {
                removeGuest(guest);
                break;
            }
        }
	}

    @Override
    public void onConnectionChanged(final boolean connected) {
        if (connected) {
            if (this.connection != null) {
                this.connection.onConnected();
            }

        } else {
            if (this.connection != null) {
                this.connection.onConnectionLost();
            }
            
            // Of the connection handlers here, only this one tells the contact manager about the
            // loss.
            app.getContactManager().onConnectionLost();
        }

		// Queued requests wait for the connection to come up. The stored join id is cleared after
		// use, so it is attempted only once.
		if (connected && !TextUtils.isEmpty(this.pendingJoinId)) {
            this.sessionManager.sendRoomInvite(this.pendingJoinId, null);
            this.pendingJoinId = null;
		}

        if (connected && !this.deferredAccepts.isEmpty()) {
            // Copied first because acceptGuest removes each guest from deferredAccepts through
            // removeGuest while this loop runs.
            final List<GuestQueryExtension> tempList = new ArrayList<GuestQueryExtension>(this.deferredAccepts);
            for (final GuestQueryExtension guest : tempList) {
                acceptGuest(guest);
            }
        }

        if (connected && !this.deferredRejects.isEmpty()) {
            // Copied for the same reason: rejectGuest removes each guest from deferredRejects.
            final List<GuestQueryExtension> tempList = new ArrayList<GuestQueryExtension>(this.deferredRejects);
            for (final GuestQueryExtension guest : tempList) {
                rejectGuest(guest);
            }
        }

    }

    @Override
    public void onConnected() {
        // Skipped when no callback is set, that is, before startXmpp or after clearConnection.
        if (this.connection != null) {
            this.connection.onConnected();
        }
    }

    @Override
    public void onConnectionError(final Exception e) {
        if (this.connection != null) {
        	// A CertificateException becomes onUnauthorised. Any other exception, or null, becomes
        	// onConnectionFailed.
        	if(e != null && e instanceof CertificateException) {
        		this.connection.onUnauthorised();
        	} else {
        		this.connection.onConnectionFailed();
        	}
        }
    }

    @Override
    public void onDisconnected() {
        // Listeners hear about the lost session only while SessionState reports an active
        // session.
        if (SessionState.isActive()) {
            for(XmppUiListener listener : this.listeners) {
                listener.onSessionLost();
            }
        }

        // The callback hears of the disconnect whatever SessionState reports.
        if (this.connection != null) {
            this.connection.onDisconnected();
        }

        // clear presences
        this.presences.clear();
    }

    @Override
    public void onReconnecting() {
        // Unlike onDisconnected, screens are not told that the session was lost.
        if (connection != null) {
            // the connection dropped and is being re-established
            connection.onConnectionLost();
        }

        // clear presences
        this.presences.clear();
    }
    
    @Override
    public void onContactsAdded(final Collection<String> jids) {
        // Added and updated JIDs take the same refresh path in the contact manager.
        app.getContactManager().refreshContacts(jids);
    }

	@Override
	public void onContactsRemoved(Collection<String> jids) 
	{
        app.getContactManager().removeContacts(jids);
	}
    
    @Override
    public void onContactsUpdated(final Collection<String> jids) {
        app.getContactManager().refreshContacts(jids);
    }

    @Override
	public void onResultsReceived(ArrayList<ServiceInfo> contacts) 
	{
        // Replaces the contact manager's list with the received service infos rather than merging
        // them.
        app.getContactManager().replaceContacts(contacts);
	}
    
    @Override
    public void onVCardRetrieved(String jid) {
        Logger2.info("com.belrito.xmpp.android.core", "onVCardsRetrieved " + jid);
        // Eviction comes first, so whatever the notification triggers finds no old avatar for jid
        // in that loader.
        app.getServerAvatarLoader().evict(jid);
        app.getContactManager().notifyVCardUpdated(jid);
    }
    
    @Override
    public void onProfileLoaded(String mood, byte[] avatarHash, String sipAccount, CallAddress confAccess) 
    {
    	if(avatarHash != null)
    	{
    		// The bytes passed as avatarHash are stored as the avatar image as they are.
    		app.getAvatarModel().setImageBytes(avatarHash);
    	}

        // Room data is filled in whether or not an avatar came.
        app.getRoomManager().populateMyRoomData(sipAccount, confAccess);

        if(ClientCommonApplication.getInstance().getSettings().getSipUsername() != null)
        {
    		if(ClientCommonApplication.getInstance().getSettings().isSipPresenceEnabled())
    		{
    			String onlineUri = "sip:" + app.getSettings().getSipUsername() + "@" + app.getSettings().getSipDomain();
    			
    			if((TextUtils.isEmpty(onlineUri) && TextUtils.isEmpty(mood)) || (!TextUtils.isEmpty(onlineUri) && !onlineUri.equals(mood)))
    			{
    				this.sessionManager.updateSipUri(onlineUri);
    			}
    		}
        }
    }

    @Override
    public void onPresenceReceived(PresenceUpdate presence) {
        // Only the latest presence per JID is kept. resetPresence then refreshes that JID's
        // session page from its vCard before the screens are told.
        presences.put(presence.getJid(), presence.getPresence());

        this.resetPresence(presence.getJid());

        for(XmppUiListener listener : this.listeners) {
            listener.onPresenceChanged(presence);
        }
    }

    @Override
	public void onChatInvite(String from, String room, String inviter) 
	{
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		// queued as a group invite (from, display name, room, subject); the request queue notifies
		app.getSettingsManager().addGroupInvite(from, inviter, room, "");
	}


	/** A buddy asks to see our presence: queued for the user's answer, as group invites are. */
	@Override
	public void onSubscriptionRequest(String buddy) {
		app.getSettingsManager().addBuddyRequest(buddy, null);
	}

	/** The subscription is settled (answered here or elsewhere): its request needs no answer any more. */
	@Override
	public void onSubscribed(String buddy) {
		app.getSettingsManager().cancelBuddyRequest(buddy);
	}

	public static void notifyChat(String userId, String service, String room, String inviter)
    {
        // Passes service, room, userId, inviter, in that order. onChatInvite passes from, inviter,
        // room and an empty subject.
        ClientCommonApplication.getInstance().getSettingsManager().addGroupInvite(service, room, userId, inviter);
    }

    @Override
	public void onExtendedData(ExtendedPresenceManager data) 
	{
	    // The extended presence data replaces the contact manager's roster.
	    app.getContactManager().setRoster(data);
	}

    @Override
    public void onRoomChanged(Collection<org.jivesoftware.a.b.b> rooms) {
        // Rooms are updated first; only then is the search reported as finished.
        ConferenceController.getInstance().updateRooms(rooms);
        com.belrito.android.common.chat.ChatManager.getInstance().notifySearchFinished();
    }

    public void sendMessageTo(QueryOptions from, String to) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        this.sessionManager.sendMessageTo(username, from, to);
    }

    public void deleteChat(final String threadId) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        this.sessionManager.deleteMessages(username, threadId);
    }

    /**
     * Marks the thread's messages read with a null list, the same call markThreadRead makes.
     */
    public void setArchived(final String threadId) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        this.sessionManager.markMessagesRead(username, threadId, null);
    }

    /**
     * Returns the same recent-message list as getAllMessages for the account name from settings.
     */
    public ArrayList<QueryOptions> getUnreadMessages(final String currentUserId) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        return this.sessionManager.getRecentMessages(username);
    }

    public ArrayList<RoomDetails> getPresences() {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String username = g.a(defaultUsername);

        // Returns the account's rooms from the session manager.
        return this.sessionManager.getRooms(username);
    }

	public void setController(MessageListener controller) 
	{
		this.controller = controller;
	}

	public MessageListener getController()
	{
		return controller;
	}

	public b_2 getChatSession(String defaultUsername) 
	{
		return this.sessionManager.getChat(defaultUsername);
	}

	public org.jivesoftware.a.b.e getResource(String resource) 
	{
		// Entries are stored under PresenceUpdate.getJid(), so the key must be in that form. The
		// result is null for any JID after a disconnect or reconnect.
		return this.presences.get(resource);
	}

	/**
	 * These four calls only queue changes in the extended manager against the given data.
	 * addContact, removeBuddy, saveGroup and saveFavorites further down queue through the same
	 * methods.
	 */
	public void inviteMember(Contact invite, ExtendedPresenceManager data) 
	{
		this.sessionManager.getExtendedManager().queueAddition(invite, data);		
	}

	public void inviteGroup(ContactGroup invite, ExtendedPresenceManager data) 
	{
		this.sessionManager.getExtendedManager().queueItemAddition(invite, data);	
	
	}

	public void removeMember(Contact removeJoke, ExtendedPresenceManager data) 
	{
		this.sessionManager.getExtendedManager().queueRemoval(removeJoke, data);
	}

	public void removeGroup(ContactGroup removeJoke, ExtendedPresenceManager data ) 
	{
		this.sessionManager.getExtendedManager().queueItemRemoval(removeJoke, data);
	}

	/**
	 * Worked case: with nothing saved and online by default off, returns -10. With a saved 5, it
	 * returns 5 either way.
	 */
	public int getLoginCode() 
	{
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
        int state = -10;
        
        if(ClientCommonApplication.getInstance().isOnlineByDefault())
        {
        	state = 0;
        }
        
        return prefs.getInt(this.sessionManager.getStatusKey(), state);
	}
    

	/**
	 * Returns the account's status message, or "" when there is no account. applyStatus treats a
	 * null from the same getter as empty, so callers should too.
	 */
	public String getUsername() {
        final Account2 xmppAccount = this.sessionManager.getAccount();
        if (xmppAccount != null) {
            return xmppAccount.getStatusMessage();
        }
        
        return "";
	}


	public void refreshRoster() 
	{
		// Asks for the room list; requestRoster below refreshes the roster instead.
		this.sessionManager.requestRoomList();
	}

    public void resetPresence(String from) {
        // Puts the current vCard as the session page for from, replacing any presence
        // updateContact stored there.
        this.sessionManager.getSession().putPage(from, this.sessionManager.getVCard(from));
    }

    @Override
    public void onPresenceUnavailable(PresenceUpdate presence) {
        // The presence goes to the conference session chosen for it, then the controller
        // refreshes.
        ConferenceController.getInstance().findSessionFor(presence).handlePresence(presence);
        ConferenceController.getInstance().refresh();
    }

    @Override
    public void onTyping(String contact, boolean isTyping) {
        // Only a ConferenceChat shows the indicator. Every screen still gets the typing flag,
        // without the contact.
        final ChatSession chat = ConferenceController.getInstance().findSession(contact);
        if(chat != null && chat instanceof ConferenceChat) {
            ((ConferenceChat) chat).showTypingIndicator();
        }

        for(XmppUiListener listener : this.listeners) {
            listener.onTypingChanged(isTyping);
        }
    }

    public void sendBridge(RoomBridgeData data)
	{
		// Makes the same call as sendRoomBridgeData.
		this.sessionManager.setRoomBridgeData(data);
	}
	
	public void sendPacket(CustomPacket data)
	{
		this.sessionManager.sendPacket(data);
	}

    @Override
    public void onJoinInvite(String profileUrl, String proposedPassword, int messageId) {
        // A null profile URL ends the method before any lookup; no listener is told.
        if(profileUrl == null) {
            return;
        }
        try {
            final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
            UserProfileData xsiInfo = ClientCommonApplication.getInstance().getUserProfileData();
            // With no profile loaded, it is fetched through XsiClient. An XsiException there ends
            // the method quietly, with no listener told.
            if(xsiInfo == null) {
                xsiInfo = xsi.getUserProfile();
            }

            // Plain concatenation, so a null first or last name shows up as the text "null".
            final String username = xsiInfo.getFirstName() + " " + xsiInfo.getLastName();

            final StringBuilder builder = new StringBuilder();
            builder.append(username);
            builder.append(",");
            builder.append(CallController.getInstance().getCurrentUsername());
            builder.append(",");
            builder.append(profileUrl);

            final String messageData = Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP);
            final StringBuilder profiler = new StringBuilder();
            profiler.append(ClientCommonApplication.getInstance().getSettings().getJoinUrl()).append("?join=").append(messageData);

            for(XmppUiListener listener : this.listeners) {
                listener.onJoinInvite(profiler.toString(), username, proposedPassword, messageId);
            }

        } catch(XsiException e) {
        }
    }

    @Override
    public void onGuestRequest(GuestQueryExtension guest) {
        // Ignored entirely when guest access is off. Otherwise the guest is pushed on top, given a
        // timeout, the screens are told, and the notification is updated with ring.
        if (!ClientCommonApplication.getInstance().getSettings().isGuestAccessEnabled()) {
            return;
        }

        guestStack.push(guest);
        this.scheduleTimeout(guest);

        for(XmppUiListener listener : this.listeners) {
            listener.onGuestsChanged();
        }

        updateNotification(true);
    }

    /**
     * Same as onGuestRequest except for the notification. After the push at least one guest is
     * pending, so the notification shows with ring, without the conference or foreground test that
     * updateNotification applies.
     */
    public void onGuestWaiting(GuestQueryExtension guest) {
        if (!ClientCommonApplication.getInstance().getSettings().isGuestAccessEnabled()) {
            return;
        }

        guestStack.push(guest);
        this.scheduleTimeout(guest);

        for (XmppUiListener listener : listeners) {
            listener.onGuestsChanged();
        }

        final int pendingCount = guestStack.size();
        final boolean display = pendingCount > 0;
        if (display) {
            this.app.getNotificationManager().showPendingGuestNotification(guestStack.peek(), pendingCount, true);
        } else {
            this.app.getNotificationManager().cancelPendingGuestNotification();
        }
    }

    private void scheduleTimeout(GuestQueryExtension guest) {
        GuestTimeoutTask timeoutTask = new GuestTimeoutTask(guest);
        this.timeoutTasks.put(guest, timeoutTask);
        // getTimeout is treated as seconds: 30 schedules the task 30000 ms later. A guest
        // scheduled twice gets a second task, and the map keeps only the newer one.
        timer.schedule(timeoutTask, guest.getTimeout() * 1000);
    }

    public void setPendingDialing(String defaultUsername) {
        // Sets the single join id that joinRoom also uses, replacing any waiting one. It is sent
        // on the next onConnectionChanged(true).
        this.pendingJoinId = defaultUsername;
    }

    public void setPendingDismiss(String user) {
        // Removes at most one guest, the first whose d_() starts with user.
        this.removeGuestsFrom(user);
    }

    /**
     * When not ready, the guest moves from the stack to deferredAccepts, screens and notification
     * update without ring, and a reconnect is requested. Its timeout stays scheduled, so the guest
     * can still expire from the deferred list before the connection returns.
     */
    public void queueAccept(GuestQueryExtension guest) {
        if (isReady()) {
            acceptGuest(guest);
        } else {
            this.deferredAccepts.add(guest);
            this.guestStack.remove(guest);

            for (XmppUiListener listener : this.listeners) {
                listener.onGuestsChanged();
            }

            updateNotification(false);

            this.app.getConnectionManager().reconnect();
        }
    }

    /**
     * Removes the guest and cancels its timeout before sending, so the timer cannot remove it
     * again after the answer. A null guest skips only the log line.
     */
    public void acceptGuest(GuestQueryExtension guest) {
        if (guest != null) {
            Logger2.info(Logger2.tagFor(XmppManager.class) + " GUEST_IQ" , "Accepting iq from " + guest.d_() + "; firstname: " + guest.getFirstName() + "; lastname: " + guest.getLastName() + "; displayname" +  guest.getDisplayName());
        }

        removeGuest(guest);
        cancelTimeout(guest);
        this.sessionManager.sendGuestQuery(guest);
    }

    /**
     * Same flow as queueAccept, with deferredRejects and rejectGuest.
     */
    public void queueReject(GuestQueryExtension guest) {
        if (isReady()) {
            rejectGuest(guest);
        } else {
            this.deferredRejects.add(guest);
            this.guestStack.remove(guest);

            for (XmppUiListener listener : this.listeners) {
                listener.onGuestsChanged();
            }

            updateNotification(false);

            this.app.getConnectionManager().reconnect();
        }
    }

    /**
     * Mirrors acceptGuest, but answers with sendGuestSet instead of sendGuestQuery.
     */
    private void rejectGuest(GuestQueryExtension guest) {
        if (guest != null) {
            Logger2.info(Logger2.tagFor(XmppManager.class) + " GUEST_IQ" , "Rejecting iq from " + guest.d_() + "; firstname: " + guest.getFirstName() + "; lastname: " + guest.getLastName() + "; displayname" +  guest.getDisplayName());

        }

        removeGuest(guest);
        cancelTimeout(guest);
        this.sessionManager.sendGuestSet(guest);
    }

    /**
     * Removes the guest from all three collections, so it works wherever the guest is held. It
     * then tells every screen and updates the notification without ring.
     */
    private void removeGuest(GuestQueryExtension guest) {
        this.guestStack.remove(guest);
        this.deferredAccepts.remove(guest);
        this.deferredRejects.remove(guest);

        for (XmppUiListener listener : this.listeners) {
            listener.onGuestsChanged();
        }

        updateNotification(false);
    }

    private void cancelTimeout(GuestQueryExtension guest) {
        final GuestTimeoutTask timeoutTask = this.timeoutTasks.get(guest);
        if (timeoutTask != null) {
            timeoutTask.cancel();
            // purge removes cancelled tasks from the timer's queue. The map entry for the guest is
            // left in place.
            timer.purge();
        }
    }

    /**
     * The live stack, not a copy; changes made through it bypass the listener and notification
     * updates.
     */
    public Stack<GuestQueryExtension> getGuestStack() {
        return this.guestStack;
    }

    private void updateNotification(boolean ring) {
        final int pendingCount = guestStack.size();
        // && binds tighter than ||. Example: 2 guests, not in a conference, app in the foreground
        // and signed in gives no notification. The same guests during a conference show it.
        final boolean display = pendingCount > 0 && (ConferenceController.getInstance().isInConference() || app.isInForeground() && !app.isSignedIn());
        if (display) {
            this.app.getNotificationManager().showPendingGuestNotification(guestStack.peek(), pendingCount, ring);
        } else {
            this.app.getNotificationManager().cancelPendingGuestNotification();
        }
    }

    public HashMap<String, ArrayList<String>> getMessages(String username) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String xmppUsername = g.a(defaultUsername);

        // Returns the room guest map for username, looked up under the derived account name.
        return this.sessionManager.getRoomGuests(xmppUsername, username);
    }

    public void sendGroupMessage(final String users, final String service, final String groupId, final String message) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String xmppUsername = g.a(defaultUsername);

        // Only groupId and message reach the session manager.
        this.sessionManager.sendRoomMessage(groupId, message);
    }

    /**
     * At most one screen takes presence rules results. A later setter replaces it; null drops
     * results.
     */
    private PresenceListener presenceListener;

    public void setPresenceListener(PresenceListener listener) {
        this.presenceListener = listener;
    }

    public void clearResultListener() {
        this.presenceListener = null;
    }

    @Override
    public void onStatusUpdate(ArrayList<CprItem> userList) {
        // no rules screen takes results (none opened, or ignoreResults dropped it): the result is dropped too
        final PresenceListener listener = this.presenceListener;
        // The field is read into a local once, so a clear between the check and the call cannot
        // leave it null here.
        if (listener != null) {
            listener.onRulesLoaded(userList);
        }
    }

    @Override
    public void onSessionEnded() {
        final PresenceListener listener = this.presenceListener;
        // Reported to the rules screen as a failed save; dropped when none is set.
        if (listener != null) {
            listener.onSaveFailed();
        }
    }

    /** Asks the server for the presence rules; they come back through onStatusUpdate to the rules screen. */
    public void flushPending() {
            this.sessionManager.requestCprRules();
    }

    public void sendBatch(ArrayList<CprItem> group) {
        // Hands the whole group of rules to the session manager in one call.
        this.sessionManager.setCustomPresenceRules(group);
    }

    public boolean isEncrypted() {
        return this.sessionManager.getAccount().isEncrypted();
    }

    public String getChatId() {
        return this.sessionManager.getAccount().getChatId();
    }

    public void requestRoster() {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String xmppUsername = g.a(defaultUsername);

        sessionManager.refreshRoster();
    }

    public void getRoomChat(String roomId) {
        final String defaultUsername = app.getSettings().getXmppUsername();
        final String xmppUsername = g.a(defaultUsername);

        sessionManager.requestRoomInfo(roomId);
    }

    public void sendPendingIfEnabled() {
        // Both this and receivePending do nothing unless the account has sync enabled.
        if (this.sessionManager.getAccount().isSyncEnabled()) {
            this.sessionManager.flushPending();
        }
    }

    public void receivePending() {
        if (this.sessionManager.getAccount().isSyncEnabled()) {
            this.sessionManager.startExtendedSync();
        }
    }
    
    public boolean isEnabled() {
    	return this.sessionManager.getAccount().isEnabled();
    }

    public void setEnabledFlag(boolean enabled) {
        // Sets the active flag that startXmpp also sets from SessionState.
        this.sessionManager.getAccount().setActive(enabled);
    }

	public void cancelInvite(String room) 
	{
		// Closes the room through the same call joinOrLeaveRoom uses to leave the own room.
		this.sessionManager.closeRoom(room);
	}

    @Override
    public void onAvatarUpdated() {
    	ToastHelper.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.avatar_updated));
    }

    @Override
    public void a(org.jivesoftware.smack.c.h packet) {
        String from = packet.d_();
        if (!TextUtils.isEmpty(from)) {
            final int index = from.indexOf("/");
            if (index > 0) {
                from = from.substring(0, index);
            }
        }

        // Compared ignoring case with the XMPP username setting. A match goes to the app's
        // presence manager as a Presence; anything else goes to the contact manager.
        if (from.equalsIgnoreCase(ClientCommonApplication.getInstance().getSettings().getXmppUsername())) {
            ClientCommonApplication.getInstance().getPresenceManager().onPresencePacket((org.jivesoftware.smack.packet.Presence) packet.unwrap());

        } else {
            this.app.getContactManager().handlePresence(from, packet);
        }
    }

    // ---- entry points of the chat, contact, room and presence screens ----

    private boolean screenOff;

    /** Logs in to chat with the given resource and the saved status. */
    public void login(String resource) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
        this.sessionManager.getAccount().setResource(resource);
        this.sessionManager.connect(getLoginCode(), prefs.getString(this.sessionManager.getMessageKey(), ""), true);
    }

    public void clearConnection() {
        // After this, connection events reach no callback until the next startXmpp.
        this.connection = null;
    }

    public void subscribe(String jid) {
        this.sessionManager.subscribeToBuddy(jid);
    }

    public void unsubscribe(String jid) {
        this.sessionManager.unsubscribeFromBuddy(jid);
    }

    public void acceptSubscription(String jid) {
        this.sessionManager.acceptBuddySubscription(jid);
    }

    public void declineSubscription(String jid) {
        this.sessionManager.rejectBuddySubscription(jid);
    }

    public void addContact(XmppContact contact) {
        // The buddy is added by URI, with the name or an empty string.
        this.sessionManager.addBuddy(contact.getUri(), contact.getNameOrEmpty());
    }

    /** Queues the stored contact for the next contact storage upload and asks for the presence of its IM addresses. */
    public void addContact(Contact contact, ExtendedPresenceManager session) {
        this.sessionManager.getExtendedManager().queueAddition(contact, session);
        for (String jid : contact.getJids()) {
            subscribe(jid);
        }
    }

    public void removeBuddy(Contact contact, ExtendedPresenceManager session) {
        this.sessionManager.getExtendedManager().queueRemoval(contact, session);
    }

    public void saveGroup(ContactGroup group, ExtendedPresenceManager session) {
        this.sessionManager.getExtendedManager().queueItemAddition(group, session);
    }

    public void saveFavorites(ContactGroup favourites, ExtendedPresenceManager session) {
        this.sessionManager.getExtendedManager().queueItemAddition(favourites, session);
    }

    public void addRoomBridgeListener(com.belrito.xmpp.android.roombridge.RoomBridgeListener listener) {
        this.sessionManager.setRoomBridgeListener(listener);
    }

    public void sendRoomBridgeData(RoomBridgeData data) {
        this.sessionManager.setRoomBridgeData(data);
    }

    /** Publishes the own room's call address when it changed. */
    public void updateMyRoomAddress(com.belrito.android.xsilibrary.address.CallAddress oldAddress,
                                    com.belrito.android.xsilibrary.address.CallAddress newAddress) {
        // A null new address is never published. A null old address with a non-null new one always
        // differs, so it is published.
        if (newAddress != null && !newAddress.equals(oldAddress)) {
            this.sessionManager.updateMyRoomNumber(newAddress);
        }
    }

    /** Sets (or with an empty id clears) the own room id in the vCard. */
    public void setMyRoomChatGroup(String chatGroupId, String roomId) {
        // Only roomId reaches the session manager.
        this.sessionManager.updateMyRoomId(roomId);
    }

    public void declineRoomInvite(String roomJid, String inviter) {
        this.sessionManager.declineRoomInvite(roomJid, inviter);
    }

    public void declineGuest(GuestQueryExtension guest) {
        // Goes through the queue, so a decline given while offline is sent after reconnecting.
        queueReject(guest);
    }

    public ArrayList<GuestQueryExtension> getInvitations() {
        // A copy in stack order, oldest first; later pushes and removals do not show in it.
        return new ArrayList<GuestQueryExtension>(this.guestStack);
    }

    public void copyGuestLink(String roomName) {
        this.sessionManager.requestGuestLink(roomName);
    }

    public void resetGuestLink(String roomName) {
        this.sessionManager.resetGuestRoom(roomName);
    }

    /** Asks for the room's info (members, subject); the answer updates the room. */
    public void requestRosterFor(String roomJid) {
        this.sessionManager.requestRoomInfo(roomJid);
    }

    public void requestGroupChat(String roomJid) {
        // requestGroupChat and connectWith both take the connectTo path, showing progress and then
        // joining.
        connectTo(roomJid);
    }

    public void connectWith(String joinId) {
        connectTo(joinId);
    }

    /** Invites the contact into the own room. */
    public void inviteToConference(String jid) {
        final ArrayList<String> users = new ArrayList<String>();
        users.add(jid);
        // Sends a one-member invite for the own room's chat group id.
        this.sessionManager.sendRoomInvite(com.belrito.android.common.chat.ChatManager.getInstance().getMyRoomChatGroupId(), users);
    }

    /** Opens (or creates) the one-to-one chat with jid and makes it the current chat. */
    public void startChat(String jid) {
        final com.belrito.android.common.chat.ChatBean chat = com.belrito.android.common.chat.ChatManager.getInstance()
                .getOrCreateChat(XmppContactManager.createContactByJid(jid));
        com.belrito.android.common.chat.ChatManager.getInstance().setCurrentChat(chat);
    }

    /** Leaves the own room when joined, joins it otherwise. */
    public void joinOrLeaveRoom() {
        final String ownRoom = com.belrito.android.common.chat.ChatManager.getInstance().getMyRoomChatGroupId();
        // Leaving closes the room. Joining takes the connectTo path with the own room's id.
        if (com.belrito.android.common.chat.ChatManager.getInstance().isMyRoomJoined()) {
            this.sessionManager.closeRoom(ownRoom);
        } else {
            connectTo(ownRoom);
        }
    }

    public void handlePresenceTap() {
        // A presence tap follows the full joinConference flow.
        joinConference();
    }

    public void handleScreenOff() {
        this.screenOff = true;
    }

    /** Back from screen-off: the presence is sent again, or the connection resumed. */
    public void handleScreenOn() {
        // A screen-on without an earlier screen-off does nothing.
        if (!this.screenOff) {
            return;
        }
        this.screenOff = false;
        if (isReady()) {
            this.sessionManager.resendStatus();
        } else {
            this.app.getConnectionManager().resume();
        }
    }

    public String getClientIdentifier() {
        // The identifier is the account's XMPP resource, set by startXmpp or login.
        return this.sessionManager.getAccount().getResource();
    }

    public void ignoreResults() {
        clearResultListener();
    }

    public boolean isAggregatedPresenceEnabled() {
        // Reads the flag that startXmpp set from its isConnected argument.
        return this.sessionManager.getAccount().isPresenceExtensionEnabled();
    }

    public boolean isPresenceRulesSupported() {
        return this.sessionManager.getAccount().isCprEnabled();
    }

    public void markChatMessagesAsRead(String jid, ArrayList<QueryOptions> messages) {
        markAsRead(jid, messages);
    }

    public void markGroupChatMessagesAsRead(String roomJid, ArrayList<QueryOptions> messages) {
        // Keyed by the account login, as clearChat is, rather than by the username setting.
        this.sessionManager.markRoomMessagesRead(this.sessionManager.getAccount().getLogin(), roomJid, messages);
    }

    public void publishAvatar(String uri) {
        this.sessionManager.updateAvatar(uri);
    }

    /** The room's screen share ended. */
    public void clearRoomShare(String roomId) {
        final com.belrito.android.common.chat.ChatBean chat = com.belrito.android.common.chat.ChatManager.getInstance().findChatByXmppUri2(roomId);
        // Nothing happens when no chat matches roomId.
        if (chat != null) {
            com.belrito.android.common.chat.ChatManager.getInstance().stopScreenSharing(chat);
        }
    }

    public boolean hasContact(b_2 chat) {
        return hasChat(chat);
    }

    /** Drops the message listeners of a pending chat request; the message processor stays on for the chat's next messages. */
    public void cancelRequest(b_2 chat) {
        final ArrayList<i> remove = new ArrayList<i>();
        for (final i listener : chat.b()) {
            // Compared by identity with the MessageProcessor singleton. The other entries are
            // collected first and removed after the loop over chat.b() ends.
            if (listener != MessageProcessor.getInstance()) remove.add(listener);
        }
        for (final i listener : remove) {
            chat.b(listener);
        }
    }

    public void markRead(String jid) {
        // Same as markThreadRead: the whole thread is marked read.
        markThreadRead(jid);
    }
}
