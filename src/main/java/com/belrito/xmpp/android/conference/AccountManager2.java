/*
 * Runs one shared XMPP account session for the whole process. It connects and logs in, keeps the
 * roster, vCards, messages and rooms in a ChatDatabase, and passes events on to the listeners in a
 * ListenerRegistry. The public request methods only pack a command code and its arguments into a
 * Bundle and post it through sendCommand to CommandHandler, which runs on the ServiceThread Looper
 * and starts most network work on new threads. The instance registers itself on the connection and
 * on the objects returned by connection.l() and connection.k(), so their callbacks arrive in the
 * overridden single-letter methods. Numbers stored with session.setTimeout act as the connection
 * state that connectToHost, notifyConnectFailed, the close callbacks and the stop command read and
 * write.
 */
package com.belrito.xmpp.android.conference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.f.TextNormalizer;
import com.belrito.xmpp.android.state.Account2;
import com.belrito.xmpp.android.state.ImageUtils;
import com.belrito.xmpp.android.state.ListenerRegistry;
import com.belrito.xmpp.android.state.PubSubHelper;
import com.belrito.xmpp.android.state.SessionState;
import com.belrito.xmpp.android.extended.ContactStorageSyncThread;
import com.belrito.xmpp.android.extended.ContactSyncManager;
import com.belrito.xmpp.android.extended.ExtendedPresenceManager;
import com.belrito.xmpp.android.extended.PrivateStorageThread;
import com.belrito.xmpp.android.extended.StorageFiles;
import com.belrito.xmpp.android.model.ChatDatabase;
import com.belrito.xmpp.android.model.QueryOptions;
import com.belrito.xmpp.android.model.ServiceInfo;
import com.belrito.xmpp.android.pubsub.PresenceStatusPublisher;
import com.belrito.xmpp.android.pubsub.StatusPublishThread;
import com.belrito.xmpp.android.roombridge.BridgeRegistrar;
import com.belrito.xmpp.android.roombridge.BridgeSyncThread;
import com.belrito.xmpp.android.roombridge.RoomBridgeData;
import com.belrito.xmpp.android.roombridge.RoomBridgeListener;
import com.belrito.xmpp.android.traffic.TrafficLogger;

import org.jivesoftware.smack.SeeOtherHostException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.f_2;
import org.jivesoftware.smack.s;
import org.jivesoftware.smack.u;
import org.jivesoftware.smack.v;
import org.jivesoftware.smack.w;

public class AccountManager2 implements org.jivesoftware.a.b.c, d_2, org.jivesoftware.smack.h, org.jivesoftware.smack.m, s, u {

	/**
	 * Set only by getInstance. It is volatile so that the unlocked first test in the
	 * double-checked lookup sees a fully built instance.
	 */
	private static volatile AccountManager2 instance;
	/**
	 * The account settings that decide host, port, login, feature switches and history limits.
	 * Connection setup and the database queries read the value that is current when they run, so a
	 * setAccount call takes effect on the next connect.
	 */
	Account2 mAccount;
	/**
	 * Holds the numeric connection state read through getTimeout and written through setTimeout,
	 * the chats searched by getChat, and the vCards stored by putPage.
	 */
	private SessionState session;
	Context context;
	ListenerRegistry listeners;
	/**
	 * Each call on it is made inside synchronized (database) and is preceded by open(), so callers
	 * on different threads never use it at the same time.
	 */
	private final ChatDatabase database; 
	/**
	 * Null until ServiceThread.run creates it on its own Looper. sendCommand waits on handlerLock
	 * until it is set, and it is never cleared afterwards.
	 */
	private CommandHandler  commandHandler;
	/**
	 * The monitor that guards the hand-over of commandHandler between ServiceThread and the
	 * threads that post commands.
	 */
	private final Object handlerLock = new Object();
	/**
	 * Created on the first connect and kept. Each later connect unregisters it with e_2.b and
	 * registers it again, so it is never registered twice.
	 */
	private org.jivesoftware.smack.g connectionListener;
	/**
	 * Set to true by the start command's thread and to false by the stop command's thread. While
	 * it is false, the packet callbacks neither acquire nor release wakeLock.
	 */
	private boolean wakeLockActive;
	/**
	 * Reference counted, so each acquire in b(packet) or g() adds one count. The stop thread
	 * releases it repeatedly until isHeld is false.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Lower-cased bare addresses whose next incoming subscribe request is accepted without asking
	 * the listeners. The list is also the monitor that lets only one roster-event thread update
	 * the roster at a time.
	 */
	private ArrayList<String> mPendingSubscriptions = new ArrayList<String>();
	/**
	 * Maps the value request.q() returns on a unique-room request to the users that should be
	 * invited. UniqueRoomListener removes the entry using the reply's q() value.
	 */
	HashMap<String, ArrayList<String>> roomUsers = new HashMap<String, ArrayList<String>>();
	/**
	 * The first service found by loadMucService. It forms the domain part of the unique room names
	 * that UniqueRoomListener builds.
	 */
	String mucService;
	w connection;
	private RoomBridgeListener roomBridgeListener;

	/**
	 * Caches the first node found by getPubSubService. It stays empty while the lookup finds
	 * nothing, so the lookup is tried again on the next call.
	 */
	private String pubSubService;

	/**
	 * Created on the first call to getExtendedManager.
	 */
	private ContactSyncManager extendedManager;
	/**
	 * Held around every load, change and publish of the own vCard, and around each contact vCard
	 * fetch, so these network round trips run one at a time.
	 */
	private Object vCardLock = new Object(); 

	/**
	 * The constructor is private; getInstance is the only caller. ServiceThread creates
	 * commandHandler on its own thread after this returns.
	 */
	private AccountManager2(Context context) {
		this.context = context;
		database = new ChatDatabase(context);
		session = new SessionState();
		mAccount = new Account2();
		listeners = new ListenerRegistry();
		
		// The thread runs for the life of the process because Looper.loop does not return.
		// Commands posted before its handler exists wait in sendCommand.
		new ServiceThread("XMPPHandler Thread").start();

		// A partial wake lock keeps the CPU running while the screen is off. ON_AFTER_RELEASE asks
		// Android to keep the screen on briefly after each release.
		wakeLock = ((PowerManager) context.getSystemService(
				Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, AccountManager2.class.getName());
		// With reference counting, every acquire has to be matched by a release before the lock is
		// actually let go.
		wakeLock.setReferenceCounted(true);
	}

	/**
	 * The context is used only by the first caller that builds the instance. Later calls ignore
	 * their argument and return the same object.
	 */
	public static AccountManager2 getInstance(Context context) {
		if (instance == null) {
			synchronized (AccountManager2.class) {
				if (instance == null)  {
					instance = new AccountManager2(context);
				}
			}
		}
		return instance;
	}
	
	public final SessionState getSession() {
		return session;
	}
	
	public final ListenerRegistry getListeners() {
		return listeners;
	}
	
	/**
	 * Does not reconnect. Connection setup, the database keys and the status keys use the new
	 * account from their next call on.
	 */
	public final void setAccount(Account2 account) {
		mAccount = account;
	}
	
	public final Account2 getAccount() {
		return mAccount;
	}
	
	/**
	 * Takes the database monitor like every other database call, so no query runs while the login
	 * changes.
	 */
	public final void setLoginAndEncrypt(String login) {
		synchronized (database) {
			database.setLoginAndEncrypt(login);
		}
	}
	
	/**
	 * Reconciles the stored contacts with the roster. It starts from all stored contacts of the
	 * login and saves each roster entry through rosterToServiceInfo, which also removes the
	 * matching stored contact from the list by equals. The contacts left in the list are deleted
	 * and returned. Example: stored a, b, c and roster a, c, d leaves d saved, and b deleted and
	 * returned.
	 */
	private ArrayList<ServiceInfo> buildRosterInfos(org.jivesoftware.smack.p roster) {
		@SuppressWarnings("unused")
		ArrayList<ServiceInfo> serviceInfoArrayList = new ArrayList<ServiceInfo>();
		// The collection roster.b() returns is read once and used for the whole reconciliation.
		Collection<org.jivesoftware.smack.q> entries = roster.b();

		synchronized (database) {
			database.open();
			String account = mAccount.getLogin();
			ArrayList<ServiceInfo> deletedBuddyList = database.getContacts(account);
			for (org.jivesoftware.smack.q entry : entries) {
				// Entries whose a() is null are skipped, so they are neither saved nor protected
				// from deletion.
				if (entry.a() != null) {
					// An exception while saving one entry is dropped so that the loop goes on with
					// the rest. That contact then stays in the deletion list.
					try {
						// contacts still in the roster are not deleted
						deletedBuddyList.remove(rosterToServiceInfo(account, entry));
					} catch (Exception e) {
					}
				}
			}

			for (ServiceInfo deletedBuddy : deletedBuddyList) {
				database.deleteContact(account, deletedBuddy.getId());
			}
			return deletedBuddyList;
		}
	}
	
	/**
	 * Builds and saves the stored form of one roster entry. The id is the address with any
	 * resource removed, the title comes from entry.b(), the url holds the subscription text and
	 * the description holds the status text. Type none or from combined with status a becomes
	 * "requested"; every other type is stored under its enum name.
	 */
	private ServiceInfo rosterToServiceInfo(final String account, final org.jivesoftware.smack.q entry) {
		ServiceInfo info = new ServiceInfo();
		String jid = entry.a();
		if (!TextUtils.isEmpty(jid)) {
			int i = jid.indexOf("/");
			// The test is i > 0 rather than i >= 0, so a "/" in the first position leaves the
			// address whole. "alice@host/phone" becomes "alice@host".
			if (i > 0) {
				jid = jid.substring(0, i);
			}
		}
		org.jivesoftware.smack.c.l.c type = entry.d();
		org.jivesoftware.smack.c.l.b status = entry.e();
		String subType;
		if ((org.jivesoftware.smack.c.l.c.none.equals(type) || org.jivesoftware.smack.c.l.c.from.equals(type))
				&& org.jivesoftware.smack.c.l.b.a.equals(status)) {
			subType = "requested";
		} else {
			subType = type.name();
		}
		info.setId(jid);
		info.setTitle(entry.b());
		info.setUrl(subType);
		// A null status gives a null description instead of the text "null".
		info.setDescription(status != null ? status.toString() : null);
		database.saveContact(account, info);
		return info;
	}
	
	/**
	 * Saves each entry but deletes nothing. Unlike buildRosterInfos it does not remove stored
	 * contacts that are missing from the list. Null entries and entries whose a() is null are
	 * skipped.
	 */
	public final void updateRoster(final ArrayList<org.jivesoftware.smack.q> entries) {
		synchronized (database) {
			database.open();
			final String account = mAccount.getLogin();
			for (org.jivesoftware.smack.q entry : entries) {
				if (entry != null && entry.a() != null) {
					rosterToServiceInfo(account, entry);
				}
			}
		}
	}
	
	public final ArrayList<ServiceInfo> getServiceInfos(final String account) {
		synchronized (database) {
			database.open();
			return database.getContacts(account);
		}
	}
	
	public final byte[] getAvatarBytes(final String user) {
		synchronized (database) {
			database.open();
			return database.getAvatar(user);
		}
	}
	
	/**
	 * Updates the stored subscription type and then tells the roster listeners through c(users).
	 * The user is reported only when a stored contact exists for the current login. The listeners
	 * are called after the database monitor is released, so their code never runs while the lock
	 * is held.
	 */
	private void updateContactTypeAndNotify(final String user, final String type) {
		ArrayList<String> users = new ArrayList<String>();
		synchronized (database) {
			database.open();
			String account = mAccount.getLogin();
			database.updateContactType(user, type);
			if (database.getContact(account, user) != null) {
				users.add(user);
			}
		}
		if (!users.isEmpty()) {
			for (s listener : listeners.getRosterListeners()) {
				listener.c(users);
			}
		}
	}
	
	/**
	 * Sets the jid on the loaded card to the address used for the lookup. Returns null when
	 * nothing is stored.
	 */
	public final XmppVCard getVCard(String buddy) {
		synchronized (database) {
			database.open();
			XmppVCard vCard = database.getVCard(buddy);
			if (vCard != null) {
				vCard.setJid(buddy);
			}
			return vCard;
		}
	}
	
	/**
	 * The buddy passes through org.jivesoftware.smack.f.g.d, the same call isOwnAddress uses,
	 * before the lookup. The result is limited to the account's history limit.
	 */
	public final ArrayList<QueryOptions> getMessages(String who, String buddy) {
		synchronized (database) {
			database.open();
			return database.getArchivedUserMessages(who, org.jivesoftware.smack.f.g.d(buddy), mAccount.getHistoryLimit());
		}
	}
	
	/** The newest stored message date of this account, 0 when none is stored. */
	public final long getLatestMessageTimestamp() {
		// Keyed by mAccount.getLoginName(), while most other queries here use getLogin().
		synchronized (database) {
			database.open();
			return database.getLatestMessageTimestamp(mAccount.getLoginName());
		}
	}
	
	public final ArrayList<QueryOptions> getRecentMessages(String who) {
		synchronized (database) {
			database.open();
			return database.getArchivedMessages(who, mAccount.getHistoryLimit());
		}
	}
	
	/**
	 * With a null list, the database marks every message with the buddy and returns the affected
	 * IDs. With a list, only the messages given are marked, and their payload IDs are returned in
	 * list order.
	 */
	public final ArrayList<String> markMessagesRead(String who, String buddy, List<QueryOptions> messages) {
		synchronized (database) {
			database.open();
			ArrayList<String> msgIdsToUpdate;
			if (messages == null) {
				msgIdsToUpdate = database.markUserMessagesRead(who, buddy);
			} else {
				msgIdsToUpdate = new ArrayList<String>();
				for (QueryOptions qo : messages) {
					// createQueryOptions sets limit 2 for system messages and for messages with
					// isGoingToSend false, so those are skipped here.
					if (qo.getLimit() != 2) {
						// not system message.
						msgIdsToUpdate.add(qo.getPayload());
						database.markMessageRead(who, qo.getPayload());
					}
				}
			}
			return msgIdsToUpdate;
		}
	}
	
	public final void markMessageRead(String who, String msgId) {
		synchronized (database) {
			database.open();
			database.markMessageRead(who, msgId);
		}
	}
	
	/**
	 * Works like markMessagesRead for room messages. It also skips messages whose count is already
	 * 2, which createQueryOptions sets for messages created as read.
	 */
	public final ArrayList<String> markRoomMessagesRead(String who, String buddy, List<QueryOptions> messages) {
		synchronized (database) {
			database.open();
			ArrayList<String> resArray;
			if (messages == null) {
				resArray = database.markRoomMessagesRead(who, buddy);
			} else {
				resArray = new ArrayList<String>();
				for (QueryOptions qo : messages) {
					if (qo.getCount() != 2 && qo.getLimit() != 2) {
						// not system message.
						resArray.add(qo.getPayload());
						database.markRoomMessageRead(who, qo.getPayload());
					}
				}
			}
			return resArray;
		}
	}
	
	public final ServiceInfo getContact(final String account, final String jid) {
		synchronized (database) {
			database.open();
			return database.getContact(account, jid);
		}
	}
	
	public final void deleteMessages(String who, String buddy) {
		synchronized (database) {
			database.open();
			database.deleteMessages(who, buddy);
		}
	}
	
	/**
	 * Returns the same object it was given, for callers that chain the call.
	 */
	public final QueryOptions saveMessage(String who, QueryOptions qo) {
		synchronized (database) {
			database.open();
			database.saveMessage(who, qo);
			return qo;
		}

	}
	
	/**
	 * Maps the message fields onto QueryOptions columns. The payload holds the message ID, the
	 * name holds the buddy, active is the inverse of isGoingToSend, the count is 2 when read and 0
	 * otherwise, and the offset holds the type. Example: ("m1", "bob", u, true, null, false, 0,
	 * false) gives active false, count 0, a timestamp of now and no limit set.
	 */
	public static QueryOptions createQueryOptions(final String msgId, final String buddy,final String userId, final boolean isGoingToSend,
			final Date sendDate, final boolean isRead, final int type, final boolean isSystem) {
		QueryOptions qo = new QueryOptions();
		qo.setPayload(msgId);
		qo.setName(buddy);
		qo.setActive(!isGoingToSend);
		qo.setCount(isRead ? 2 : 0);
		qo.setOffset(type);
		// A null send date is replaced by the current time, so every message gets a timestamp.
		if (sendDate == null) {
			qo.setTimestamp(System.currentTimeMillis());
		} else {
			qo.setTimestamp(sendDate.getTime());
		}
		// Messages that are system messages or received (not going to be sent) get limit 2. The
		// mark-read methods skip these.
		if (isSystem || !isGoingToSend) {
			qo.setLimit(2);
		}
		// the user id column holds the buddy; userId is only logged
		Logger2.debug("com.belrito.xmpp.android.core", "userId" + userId + ";");
		return qo;
	}
	
	/**
	 * The roomId goes to the database call with the message, so room messages stay separate from
	 * one-to-one messages.
	 */
	public final void saveRoomMessage(String who, QueryOptions qo, String roomId) {
		synchronized (database) {
			database.open();
			database.saveRoomMessage(who, qo, roomId);
		}
	}
	
	public final void deleteContact(String account, String buddy) {
		synchronized (database) {
			database.open();
			database.deleteContact(account, buddy);
		}
	}
	
	/**
	 * Clears system messages from both the chat table and the room table for the account in one
	 * locked step.
	 */
	public final void deleteAllSystemMessages(String who) {
		synchronized (database) {
			database.open();
			database.deleteAllSystemMessages(who);
			database.deleteAllSystemRoomMessages(who);
		}
	}
	
	public final void deleteSystemRoomMessages(String who, String roomId) {
		synchronized (database) {
			database.open();
			database.deleteSystemRoomMessages(who, roomId);
		}
	}
	
	public final boolean hasMessage(String who, String msgId) {
		synchronized (database) {
			database.open();
			return database.hasMessage(who, msgId);
		}
	}
	
	public final QueryOptions getMessage(String who, String msgId) {
		synchronized (database) {
			database.open();
			return database.getMessage(who, msgId);
		}
	}
	
	/**
	 * The result is limited by the account's history limit, like the one-to-one queries.
	 */
	public final ArrayList<QueryOptions> getArchivedRoomMessages(String roomId, String bubbleUserId) {
		
		synchronized (database) {
			database.open();
			return database.getArchivedRoomMessages(roomId, bubbleUserId, mAccount.getHistoryLimit());
		}
	}
	
	//Room methods
	public final ArrayList<RoomDetails> getRooms(String account) {
		synchronized (database) {
			database.open();
			return database.getRooms(account);
		}
	}
	
	/**
	 * Looks the room up under the current login. Callers such as the 128 command use the returned
	 * object to decide whether the room is known here.
	 */
	public final RoomDetails getRoom(String roomJid) {
		synchronized (database) {
			database.open();
			String account = mAccount.getLogin();
			return database.getRoom(account, roomJid);
		}
	}
	
	/**
	 * Saved under the current login. A room that is saved again with the same id goes through the
	 * same database call.
	 */
	public final void saveRoom(String id, String name, String ownerJid) {
		synchronized (database) {
			database.open();
			String account = mAccount.getLogin();
			database.saveRoom(account, id, name, ownerJid);
		}
	}
	
	public final void deleteRoom(String account, String id) {
		synchronized (database) {
			database.open();
			database.deleteRoom(account, id);
		}
	}
	
	public final HashMap<String, ArrayList<String>> getRoomGuests(String account,
			String roomJid) {
		synchronized (database) {
			database.open();
			return database.getRoomGuests(account, roomJid);
		}
	}
	
	public final void saveRoomGuest(String account, String roomJid, String login,
			String guestEmail, String messageId) {
		synchronized (database) {
			database.open();
			database.saveRoomGuest(account, roomJid, login, guestEmail, messageId);
		}
	}
	
	/**
	 * A port of 0 falls back to the account's port. The redirect handling passes 0 when the
	 * redirect text has no port or a port that does not parse. Example: redirect
	 * "chat2.example.org" gives that host with the account port.
	 */
	private f_2 createConfig(String host, int port) {
		if (port == 0) {
			port = mAccount.getPort();
		}
		f_2 config = new f_2(host, port, mAccount.getServiceName(), createProxyConfig());
		return config;
	}
	
	/**
	 * Applies the account options to the given config and registers the packet parsers, then
	 * builds a connection object without connecting it; connectToHost calls w() on it afterwards.
	 * The calls with arguments take reconnection, TLS mode, certificate checking and the
	 * AndroidCAStore key store from the account.
	 */
	private w createConnection(final f_2 overrides) {
		f_2 config = overrides;
		Logger2.debug("com.belrito.xmpp.android.service", "Used host: " + config.b() + "; used port: " + config.c());
		config.q();
		config.b(mAccount.isReconnectionAllowed());
		// isTlsRequired selects f_2.a_2.a; otherwise f_2.a_2.c is used.
		config.a(mAccount.isTlsRequired() ? f_2.a_2.a : f_2.a_2.c);
		config.j();
		config.h();
		config.l();
		config.a(!mAccount.isValidationDisabled());
		config.b("AndroidCAStore");
		config.f();
		config.e();
		Logger2.debug("com.belrito.xmpp.android.service", "xmppconnect packet replay timeout: " + mAccount.getPacketReplyTimeout());
		// This static v.a call receives the account's packet reply timeout before connecting.
		// connectToHost calls v.a(30000) after a successful login, so the account value applies
		// only during connect and login.
		v.a(mAccount.getPacketReplyTimeout()); 
		v.d();
		v.f();
		// The parser registry is obtained through a static call, and every connect registers the
		// same element and namespace pairs again.
		org.jivesoftware.smack.d.d pm = org.jivesoftware.smack.d.d.a();

		pm.b("x", "jabber:x:roster", new org.jivesoftware.a.e.n());
		pm.a("query", "jabber:iq:private", new org.jivesoftware.a.f_2.a_2());
		// Two parsers are registered by class name. When a class is missing, that registration is
		// skipped, with a log line for the time parser and silently for the version parser, and
		// the connection is still built.
		try {
			pm.a("query", "jabber:iq:time", 
					Class.forName("org.jivesoftware.a.c.w"));
		} catch (ClassNotFoundException ste) {
			Logger2.debug("com.belrito.xmpp.android.core",
					"Cannot find class org.jivesoftware.smackx.packet.Time");
		}
		pm.b("x", "jabber:x:event", new org.jivesoftware.a.e.k());
		pm.b("html", "http://jabber.org/protocol/xhtml-im", new org.jivesoftware.a.e.q());
		pm.b("x", "jabber:x:data", new org.jivesoftware.a.e.c());
		pm.b("active", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("composing", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("paused", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("inactive", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.b("gone", "http://jabber.org/protocol/chatstates", new org.jivesoftware.a.c.c.a_2());
		pm.a("query", "http://jabber.org/protocol/disco#items", new org.jivesoftware.a.e.g());
		pm.a("query", "http://jabber.org/protocol/disco#info", new org.jivesoftware.a.e.f());
		pm.a("query", "urn:xmpp:belrito:guestclient:query", new GuestQueryParser());
		pm.a("unique", "http://jabber.org/protocol/muc#unique", new UniqueParser());
		pm.a("cpr", "urn:xmpp:belrito:cpr", new CprParser());
		pm.b("x", "jabber:x:conference", new org.jivesoftware.a.d_2.a_2() );
		pm.b("x", "http://jabber.org/protocol/muc#user", new org.jivesoftware.a.e.j());
		pm.a("query", "http://jabber.org/protocol/muc#owner", new org.jivesoftware.a.e.i());
		pm.a("query", "http://jabber.org/protocol/muc#admin", new org.jivesoftware.a.e.h());
		pm.b("x", "jabber:x:delay", new org.jivesoftware.a.e.e());
		try {
			pm.a("query", "jabber:iq:version", 
					Class.forName("org.jivesoftware.a.c.y"));
		} catch (ClassNotFoundException ste) {}  
		// vCards, guest queries, unique-room replies and the cpr element use parser classes of
		// this package, so these packets reach the filters as their own types.
		pm.a("vCard", "vcard-temp", new VCardParser());
		pm.a("offline", "http://jabber.org/protocol/offline", new org.jivesoftware.a.c.r.b());
		pm.b("offline", "http://jabber.org/protocol/offline", new org.jivesoftware.a.c.q.a_2());
		pm.a("query", "jabber:iq:last", new org.jivesoftware.a.c.j.a_2());
		pm.a("query", "jabber:iq:search", new org.jivesoftware.a.f.b.a_2());
		pm.a("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", 
				new org.jivesoftware.a.c.u.a_2()); 
		pm.b("addresses", "http://jabber.org/protocol/address", new org.jivesoftware.a.e.l());
		pm.a("si", "http://jabber.org/protocol/si", new org.jivesoftware.a.e.o());
		pm.a("query", "http://jabber.org/protocol/bytestreams", new org.jivesoftware.a.e.b());
		pm.a("query", "jabber:iq:privacy", new org.jivesoftware.smack.d.c());
		pm.a("command", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2());
		pm.b("malformed-action", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.d());
		pm.b("bad-locale", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.a_3());
		pm.b("bad-payload", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.b());
		pm.b("bad-sessionid", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.c());
		pm.b("session-expired", "http://jabber.org/protocol/commands", new org.jivesoftware.a.e.a_2.e());
		pm.b("delay", "urn:xmpp:delay", new org.jivesoftware.a.e.d());
		// The returned connection is not connected yet.
		w con = new w(config);
		return con;
	}
	
	/**
	 * proxy is the constant "NONE", so TextUtils.isEmpty is always false and valueOf("NONE")
	 * always runs. Both branches pick the same enum value.
	 */
	private static org.jivesoftware.smack.proxy.c createProxyConfig() {
		final String proxy = "NONE";
		org.jivesoftware.smack.proxy.c.a_2 proxyType; 
		if (TextUtils.isEmpty(proxy)) {
			proxyType = org.jivesoftware.smack.proxy.c.a_2.NONE;
		} else {
			proxyType = org.jivesoftware.smack.proxy.c.a_2.valueOf(proxy);
		}
		return new org.jivesoftware.smack.proxy.c(proxyType);
	}
	
	/**
	 * Calls discovery.c(feature) only when discovery.d returns false for the same string, so
	 * repeated connects do not add a feature twice.
	 */
	private static void ensureFeature(org.jivesoftware.a.i discovery, String feature) {
		if (!discovery.d(feature)) {
			discovery.c(feature);
		}
	}
	
	/**
	 * Runs on the thread the start command creates, holding this object's monitor, so connects
	 * never overlap. Without a usable connection it registers the connection listener, builds the
	 * candidate host configs and tries them in order. With a usable connection it only registers
	 * its listeners again and refreshes presence and state.
	 */
	public final void connect(int priority, String status, boolean isOnline) {
		synchronized (this) {
			// The reconnect path runs when connection is null or when either g() or h() returns
			// false.
			if (connection == null || !connection.g()
					|| !connection.h()) {
				org.jivesoftware.a.i.a("Business Communicator");
				org.jivesoftware.a.i.b("pc");
				if (connectionListener == null) {
					// The callback runs once per created connection. Its work is moved to a new
					// thread so that it does not block whoever creates the connection.
					connectionListener = new org.jivesoftware.smack.g() {
						@Override
						public final void a(final e_2 createdConnection) {
							new Thread() {
								@Override
								public final void run() {
									try {
										// wait until discovery is available for the new connection
										while (org.jivesoftware.a.i
												.a(createdConnection) == null) {
										}
										org.jivesoftware.smack.p
												.a(org.jivesoftware.smack.p.c.c);
										org.jivesoftware.a.i disco = org.jivesoftware.a.i
												.a((w) createdConnection);
										ensureFeature(disco,"http://jabber.org/protocol/cap");
										ensureFeature(disco,"urn:xmpp:ping");
										ensureFeature(disco,"vcard-temp");
										ensureFeature(disco,"jabber:iq:version");
										ensureFeature(disco,"urn:xmpp:time");
										ensureFeature(disco,"http://jabber.org/protocol/disco#info");
										// The room features, the "#" node provider and the e.a
										// registration are added only for accounts with MUC
										// enabled.
										if (mAccount.isMucEnabled()){
											ensureFeature(disco,"http://jabber.org/protocol/muc");
											
											ensureFeature(disco,"muc_passwordprotected");
											ensureFeature(disco,"muc_hidden");
											ensureFeature(disco,"muc_temporary");
											ensureFeature(disco,"muc_open");
											ensureFeature(disco,"muc_unmoderated");
											ensureFeature(disco,"muc_nonanonymous");
											
											disco.a("#", new NodeInfoProvider(AccountManager2.this));
											org.jivesoftware.a.b.e.a(AccountManager2.this.connection, AccountManager2.this);
										}
									} catch (Exception e) {
									}

								}
							}.start();
						}
					};
				} else {
					// The existing listener is removed before it is added again, so reconnects do
					// not make it fire twice per connection.
					e_2.b(connectionListener);
				}
				e_2.a(connectionListener);
				// An account that is not configured gets no connect attempt. notifyConnectFailed
				// reports the failure and sets the state to 1000.
				if (mAccount.isConfigured()) {
					ArrayList<f_2> configs = 
							new ArrayList<f_2>();
					String host = mAccount.getHost();
					int port = mAccount.getPort();
					String domain = mAccount.getServiceName();
					// The SRV name is built from the account host rather than the service name.
					// Example: host "example.org" queries "_xmpp-client._tcp.example.org".
					String srvQuery = "_xmpp-client._tcp.";
					// The SRV lookup runs synchronously on this thread while the monitor is held.
					if (mAccount.isSrvLookupEnabled()) {
						// synchronous SRV lookup for the hosts to connect to
						ArrayList<org.jivesoftware.smack.f.b.a_2> selectedRecords = 
								org.jivesoftware.smack.f.b.a(
										srvQuery + host);
						Logger2.debug("com.belrito.xmpp.android.service", "Default host: "+host+"; default port: "+ port);
						// Each SRV record becomes one candidate, in the order returned. A null or
						// empty result falls back to the single configured host and port.
						if (selectedRecords != null && !selectedRecords.isEmpty()) {
							Logger2.debug("com.belrito.xmpp.android.service", "Updating values from srv querry");
							for (org.jivesoftware.smack.f.b.a_2 record : selectedRecords) {
								f_2 overrides = 
										new f_2(record.a(), record.b(), domain, createProxyConfig());
								configs.add(overrides);
							}
						} else {
							f_2 overrides = 
									new f_2(host, port, domain, createProxyConfig());
							configs.add(overrides);
						}
					} else {
							f_2 overrides = 
									new f_2(host, port, domain, createProxyConfig());
							configs.add(overrides);
					}
					
					// The host is passed through c(host) on every candidate, whether it came from
					// SRV or from the settings.
					if (mAccount.useHostAsServiceName()) {
						for (f_2 overrides : configs) {
							overrides.c(host);
						}
					}
					// The candidates list is used up by connectToAnyHost.
					connectToAnyHost(configs, priority, status, isOnline);
				} else {
					Logger2.warn("com.belrito.xmpp.android.service", "wrong config");
					notifyConnectFailed();
				}
			} else {
				Logger2.debug("com.belrito.xmpp.android.service", "already connected!");
				// A stop removes these listeners. Each is removed first so none is registered twice.
				connection.b((org.jivesoftware.smack.h) this);
				connection.a((org.jivesoftware.smack.h) this);
				connection.l().b(this);
				connection.l().a(this);
				connection.k().b(this);
				connection.k().a(this);
				connection.a((org.jivesoftware.smack.m) this);
				connection.a(this, new SubscriptionFilter(this));
				// The message listeners are read here and told after resendStatus has posted its
				// command.
				ArrayList<MessageListener> arrayList = listeners.getMessageListeners();
				// resendStatus posts command 103 or 114 to commandHandler. It is handled on the
				// ServiceThread after this method returns.
				resendStatus();
				// 3000 is also the value set after a successful login. a(Exception) reacts to it
				// by reporting onDisconnected.
				session.setTimeout(3000);
				for (MessageListener listener : arrayList) {
					listener.onConnectionChanged(false);
				}
			}
		}
	}
	
	/**
	 * Tries the candidates in order and removes each before its attempt. It stops at the first
	 * connectToHost that returns without throwing. Failure is reported only after the last
	 * candidate has thrown, and an empty list does nothing. Example: three SRV candidates where
	 * the first throws and the second works leaves the third untried and reports no failure.
	 */
	private void connectToAnyHost(ArrayList<f_2> configs, int status, String statusText, boolean isOnline) {
		synchronized (this) {
			while (!configs.isEmpty()) {
				try {
					connectToHost(configs.remove(0), status, statusText, isOnline);
					return ;
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service",
							"failed to connect " + e.getMessage(), e);
					if (configs.isEmpty()) {
						notifyConnectFailed();
					}
				}
			}
		}
	}
	
	/**
	 * Runs in two phases while holding the monitor. The first phase builds and opens a new
	 * connection when one is needed. The second phase logs in when the connection is open but not
	 * logged in, then registers every listener, probes server features, starts background roster
	 * and vCard loading and sends the initial presence. Exceptions thrown from here make
	 * connectToAnyHost try the next candidate.
	 */
	private void connectToHost(f_2 overrides, final int status, final String statusText, final boolean isOnline) throws Exception {
		synchronized (this) {
			int timeout = session.getTimeout();
			// State 1000 forces a new connection even when the old one still answers g() with
			// true.
			if (timeout == 1000 ||  connection == null || !connection.g()) {
				connection = createConnection(overrides);
				connection.a((org.jivesoftware.smack.h) this);
				// State 4000 while w() runs and 2000 after it. a(Exception) treats both the same
				// way.
				session.setTimeout(4000);
				try {
					connection.w();
					session.setTimeout(2000);
				} catch (Exception ex) {
					Logger2.error("com.belrito.xmpp.android.service", "failed to connect " + ex.getMessage(), ex);
					if (ex instanceof SeeOtherHostException) {
						// The redirect text is split at ":". "chat2.example.org:5223" gives that
						// host with port 5223. "chat2.example.org", or a port that does not parse,
						// leaves port 0, which createConfig replaces with the account port.
						String[] parts = 
								((SeeOtherHostException) ex).a().split(":");
						String hostName = parts[0];
						int port = 0;
						if (parts.length > 1) {
							try {
								port = Integer.parseInt(parts[1]);
							} catch (Exception e) {}
						}
						
						String host = hostName;
						f_2 newOverrides = 
								createConfig(host, port);
						if (mAccount.useHostAsServiceName()) {
							newOverrides.c(host);
						}
		
						// The redirect target goes through both phases. Its normal return ends
						// this call, and its exception propagates to connectToAnyHost.
						connectToHost(newOverrides, status, statusText, isOnline);
						return ;
					}
					// Every other failure is wrapped and rethrown, so connectToAnyHost moves on to
					// the next candidate.
					throw new Exception(ex);
				}
			}
			// When the connection already answers h() with true, nothing below runs, including
			// listener registration and the initial presence.
			if (connection.g() && !connection.h()) {
				try {
					connection.a(mAccount.getLogin(), mAccount.getPassword(),
							mAccount.getResource());
					// A login call that returns without making h() true counts as a failure.
					if (!connection.h()) {
						Logger2.warn("com.belrito.xmpp.android.service", "failed to login");
						throw new Exception("failed to login");
					}
					v.a(30000);
					Logger2.debug("com.belrito.xmpp.android.service", "[trace] registerListeners");
					// The account registers itself on the objects returned by connection.l() and
					// connection.k(). The subscription handler only gets the presence types that
					// SubscriptionFilter accepts.
					connection.l().a(this);
					connection.k().a(this);
					connection.a(this, new SubscriptionFilter(this));
					
					// A failure reported through ExtensionManagerListener becomes a call to
					// a(Exception) with a "PING FAILED" exception.
					org.jivesoftware.a.d.b_2.a(connection).a(new ExtensionManagerListener(this));
					connection.a(new ContactsChangeListener(this), new ContactsChangeFilter(this));
					connection.a(new UniqueRoomListener(this), new UniqueRoomFilter(this));
					// The incoming traffic listener is added only when logging is on. It also
					// checks isConnected for each packet.
					if (mAccount.isTrafficLoggingEnabled()) {
						connection.a(new IncomingTrafficListener(this), new AllPacketsFilter(this));
					}
					connection.a((u)this);
		
					// Invitation, guest and server-decline listeners are added only for accounts
					// with MUC enabled. Outside this branch no guest packets are delivered to the
					// ConferenceListeners.
					if (mAccount.isMucEnabled()) {
						ConferenceInvitationListener roomListener = new ConferenceInvitationListener(this);
						org.jivesoftware.smack.b.e roomFilter = 
								new org.jivesoftware.smack.b.e("x", "jabber:x:conference");
						connection.a(roomListener, roomFilter);
						org.jivesoftware.a.b.e.a(connection, this);
		
						GuestRequestFilter requestFilter = new GuestRequestFilter(this);
						GuestRequestListener inviteListener = new GuestRequestListener(this);
						connection.a(inviteListener, requestFilter);
		
						GuestDeclinedFilter declinedFilter = new GuestDeclinedFilter(this);
						GuestDeclinedListener declineListener = new GuestDeclinedListener(this);
						connection.a(declineListener, declinedFilter);
		
						ServerDeclinedFilter serverDeclinedFilter = new ServerDeclinedFilter(this);
						ServerDeclinedListener serverDeclinedListener = new ServerDeclinedListener(this);
						connection.a(serverDeclinedListener, serverDeclinedFilter);
					}
		
					PubSubEventListener pubsubEventListener = new PubSubEventListener(this);
					org.jivesoftware.smack.b.e pubsubEventFilter = 
							new org.jivesoftware.smack.b.e("event",
									"http://jabber.org/protocol/pubsub#event");
		
					connection
							.a(pubsubEventListener, pubsubEventFilter);
		
					org.jivesoftware.a.i discovery =  
							org.jivesoftware.a.i.a(connection);
					// Reads the server's feature info once and stores whether it lists the mobile
					// v2 feature and, when cpr is enabled, the cpr feature. On an exception only
					// the cpr flag is set to false; the mobile flag keeps its earlier value.
					try {
						org.jivesoftware.a.c.h infoRequest =  
								discovery.e(connection.b());
						boolean supported = infoRequest
								.d("http://tigase.org/protocol/mobile#v2");
						mAccount.setMobileV2Supported(supported);
						if(mAccount.isCprEnabled()){
							supported = infoRequest
									.d("urn:xmpp:belrito:cpr");
							mAccount.setCprSupported(supported);
						}
					} catch (Exception e) {
						mAccount.setCprSupported(false);
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
					
					// Screen on posts command 138 and screen off posts command 137. Both run later
					// on the ServiceThread and are dropped if the connection is not logged in by
					// then.
					if (mAccount.isMobileExtensionEnabled()) {
						PowerManager powerManager = 
								(PowerManager) context
										.getSystemService(Context.POWER_SERVICE);
						if (powerManager.isScreenOn()) {
							disableMobileExtension();
						} else {
							enableMobileExtension();
						}
					}
					Logger2.debug("com.belrito.xmpp.android.service", "[trace] registerListeners end");
					
					// This listener list is read once and shared by the background loader and the
					// notification at the end of this method.
					final ArrayList<MessageListener> arrayList = listeners.getMessageListeners();
					
					// roster and vCard loading runs in the background
					new Thread() {
						@Override
						public void run() {
							// Every failure in the loading steps is swallowed, and loadMucService
							// still runs after them.
							try {
								final org.jivesoftware.smack.p roster = connection.l();
								// The list returned by buildRosterInfos is what the message
								// listeners receive as the loaded contacts.
								ArrayList<ServiceInfo> infos = buildRosterInfos(roster);
								for (MessageListener listener : arrayList) {
									listener.onContactsLoaded(infos);
								}
								
								// Both sync threads start with the flag true, while command 122
								// and the pubsub listener pass false.
								new ContactStorageSyncThread(context, connection, mAccount, true, getPubSubService()).start();
								new PresenceStatusPublisher(context, connection, mAccount, true, getPubSubService()).start();
								
								// The own vCard is loaded and reported before any contact vCard.
								notifyOwnVCard(arrayList);
								// Contacts are reloaded from the network unless isOnline is true
								// and the last full load is more recent than the account's refresh
								// interval. The default of -1 makes the first run always reload.
								// Example: interval 3600000 and last load 60000 ms ago means the
								// cached cards are used.
								boolean loadAllContactVCards = true;
								if (isOnline) {
									SharedPreferences pref = 
											PreferenceManager.getDefaultSharedPreferences(context);
									long lastVCardSync = 
											pref.getLong(getVCardKey(), -1);
									loadAllContactVCards = (System.currentTimeMillis() - lastVCardSync) 
											>= mAccount.getVCardRefreshInterval();
									// The cached path reads each card from the database, so no
									// network fetch happens and the stored sync time is left
									// unchanged.
									if (!loadAllContactVCards) {
										// use the cached vCards
										for (org.jivesoftware.smack.q entry : roster.b()) {
											try {
												XmppVCard vCard = getVCard(entry.a());
												session.putPage(entry.a(), vCard);
												for (MessageListener listener : arrayList) {
													listener.onVCardLoaded(entry.a());
												}
											} catch (Exception ex) {
												Logger2.error("com.belrito.xmpp.android.service", "", ex);
											}
										}
									}
								}
								if (loadAllContactVCards) {
									// Replaces the session cache with an empty map before
									// reloading, so cards of contacts no longer in the roster are
									// dropped.
									session.setCache(new HashMap<String, XmppVCard>());
									
									for (org.jivesoftware.smack.q entry : roster.b()) {
										try {
											// One failing contact is skipped and the others are
											// still loaded.
											loadRosterVCards(session, entry, arrayList);
										} catch (Exception e) {
										}
									}
									SharedPreferences pref = 
											PreferenceManager.getDefaultSharedPreferences(context);
									SharedPreferences.Editor prefEditor = pref.edit();
									// The time is stored even when some contacts failed, so those
									// are not fetched again until the interval passes.
									prefEditor.putLong(getVCardKey(), System.currentTimeMillis());
									prefEditor.commit();
								}
							} catch (Exception e) {
							}
							// Runs after the vCard work, so mucService may still be empty for room
							// commands that arrive earlier; those commands call loadMucService
							// themselves.
							loadMucService();
						}
					}.start();
					
					session.setConnection(connection.k());
					session.setTimeout(3000);
					// force is false, so the presence carries no manual flag. A value at or below
					// -500 sends the invisible presence instead.
					sendStatus(status, statusText, false, false);
					
					for (MessageListener listener : arrayList) {
						listener.onConnectionChanged(false);
					}
		
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service",
							"failed to login", e);
					// In state 6000, which a(Exception) sets before following a redirect, a failed
					// login is only logged and this method returns normally.
					if (session.getTimeout() != 6000) {
						throw new Exception(e);
					}
				}
			}
		}
	}

	/**
	 * Fetches one contact's vCard while holding vCardLock, stores it with its normalised photo in
	 * the database, puts it in the session and then tells the listeners. Exceptions propagate to
	 * the caller, and every caller here swallows them.
	 */
	private void loadRosterVCards(SessionState session, 
			org.jivesoftware.smack.q entry, ArrayList<MessageListener> 
				arrayList) throws Exception {
		XmppVCard vCard;
		ContactDirectory loadedVCard = new ContactDirectory();
		byte[] photoBytes = null;
		synchronized (vCardLock) {
			loadedVCard.fetchVCard(connection, entry.a());
			photoBytes = ImageUtils.normalizeImage(loadedVCard.getPhoto());
		}
		vCard = new XmppVCard(loadedVCard); 
		
		// The database key is the contact's address from the roster entry, even though the
		// variable is named account.
		final String account = entry.a();
		synchronized (database) {
			database.open();
			database.saveVCard(account, vCard, photoBytes);
		}

		session.putPage(entry.a(), vCard);
		for (MessageListener listener : arrayList) {
			listener.onVCardLoaded(entry.a());
		}
	}

	/**
	 * Loads the own vCard, reads the own room ID from it and tells every message listener. When
	 * the own room feature is on and no room ID is found, it asks for a new unique room marked
	 * "-myroom-". Everything that fails to load is passed on as null, and the call address stays
	 * empty without a room ID.
	 */
	private void notifyOwnVCard(ArrayList<MessageListener> arrayList) {
		byte[] ownPhotoBytes = null;
		String ownName = null, ownRoomId = null, 
				ownCallId = null;
		CallAddress callAddress = new CallAddress();
		ContactDirectory ownVcard = new ContactDirectory();

		synchronized (vCardLock) {
			try {
				ownVcard.loadOwnVCard(connection);
				ownPhotoBytes = ImageUtils.normalizeImage(ownVcard.getPhoto());
				ownName = ownVcard.getName();
				ownCallId = ownVcard.getOwnCallId();
				ownRoomId = ownVcard.getOwnRoomId();
			} catch (Exception e) {
				// don't log here.
			}
		}
		
		try {
			// When decoding throws, ownRoomId keeps its raw value and the error is logged.
			ownRoomId = new String(Base64.decode(ownRoomId, Base64.NO_WRAP));
		} catch(Exception ex) {
			Logger2.error("com.belrito.xmpp.android.service", "Cannot decode ownRoomId", ex);
		}
		
		if (mAccount.isMyRoomEnabled() && TextUtils.isEmpty(ownRoomId)) {
			ArrayList<String> users = new ArrayList<String>();
			// UniqueRoomListener looks for this marker. It then creates the own room through
			// startRoomUpdate instead of inviting anyone.
			users.add("-myroom-");
			requestUniqueRoom(users);
		}
		
		if (!TextUtils.isEmpty(ownRoomId)) {
			callAddress = loadCallAddress(ownRoomId);
			if (!TextUtils.isEmpty(ownCallId)) {
				callAddress.setCallId(decodeOwnCallId(ownCallId));
			}
		}
		for (MessageListener listener : arrayList) {
			listener.onOwnVCardLoaded(ownName, ownPhotoBytes,
					ownRoomId, callAddress);
		}
	}
	
	/**
	 * Returns an empty CallAddress when the room info cannot be read, so callers never get null.
	 */
	private CallAddress loadCallAddress(String roomId) {
		CallAddress callAddress = new CallAddress();
		try {
			org.jivesoftware.a.b.i roomInfo = 
					org.jivesoftware.a.b.e.a(
							connection, roomId);
			fillCallAddress(callAddress, roomInfo);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
		return callAddress;
	}
	
	/**
	 * Copies the five conference values of the room info. The 128 command and loadCallAddress
	 * share this mapping.
	 */
	private static void fillCallAddress(CallAddress callAddress, org.jivesoftware.a.b.i roomInfo) {
		callAddress.setConferenceType(roomInfo.f());
		callAddress.setDialInNumber(roomInfo.h());
		callAddress.setConferenceId(roomInfo.i());
		callAddress.setBridgeId(roomInfo.g());
		callAddress.setSecurityPin(roomInfo.j());
	}
	
	/**
	 * A null or empty ID is returned unchanged. A value that fails to decode is returned raw and
	 * the error is logged.
	 */
	private static String decodeOwnCallId(String ownCallId) {
		if (!TextUtils.isEmpty(ownCallId)) {
			try {
				ownCallId = new String(Base64.decode(ownCallId, Base64.NO_WRAP));
			} catch (Exception ex) {
				Logger2.error("com.belrito.xmpp.android.service", "Cannot decode ownCallId", ex);
			}
		}
		return ownCallId;
	}
		

    /**
     * Every caller holds vCardLock. The card gets a new storage timestamp and is handed to
     * fetchOwnVCard. The method then reloads the own card up to 10 times, one second apart, until
     * the reloaded card equals it, so a slow server can block the caller for about ten seconds.
     * Finally it sends a presence marked event=vcard_update.
     */
    private void publishVCard(ContactDirectory vCard) throws XMPPException {
        vCard.setTimestamp(StorageFiles.currentTimestamp(
        		context));
        vCard.fetchOwnVCard(connection);
        int counter = 0;
        ContactDirectory loaded = new ContactDirectory();
        boolean vcardCorrectlyPublished = false;
        // wait until the server returns the published vCard
        while (counter < 10) {
            loaded.loadOwnVCard(connection);
            if (vCard.equals(loaded)) {
                vcardCorrectlyPublished = true;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            counter++;
        }
        // Runs only when no reload matched and the reloaded card still has a different own room
        // ID. It builds a room for the card's decoded room ID and calls a("", "") on it.
        if (!vcardCorrectlyPublished && !vCard.getOwnRoomId().equals(loaded.getOwnRoomId())) {
        	String roomId = new String(Base64.decode(vCard.getOwnRoomId(), Base64.NO_WRAP));
        	org.jivesoftware.a.b.e room = 
        			new org.jivesoftware.a.b.e(connection, roomId);
			room.a("", "");
        }

        // The presence carries the property event=vcard_update. a(Presence) on each receiving
        // client reacts to it by reloading that card.
        org.jivesoftware.smack.c.h p;
        // While invisible, the update goes out as an unavailable presence with the text
        // "Invisible", the same form command 114 sends.
        if (isInvisible()) {
            p = new org.jivesoftware.smack.c.h(
            		org.jivesoftware.smack.c.h.b.unavailable);
            p.b("Invisible");
        } else {
            // The stored status value, default 0, becomes the priority and selects the mode. -100
            // and -30 give away; -75 and the listed positive values give dnd; anything else gives
            // available. Example: a stored 80 sends priority 80 with mode dnd.
            int statusValue =
            		PreferenceManager.getDefaultSharedPreferences(context).getInt(getStatusKey(), 0);
            p = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.available);
            p.a(statusValue);
            switch (statusValue) {
                case -100:
                case -30:
                    p.a(org.jivesoftware.smack.c.h.a_2.away);
                    break;
                case -75:
                case 58:
                case 60:
                case 78:
                case 80:
                case 98:
                case 100:
                case 108:
                case 110:
                    p.a(org.jivesoftware.smack.c.h.a_2.dnd);
                    break;
                default:                    	
                    p.a(org.jivesoftware.smack.c.h.a_2.available);
                    break;
            }
            p.b(mAccount.getStatusMessage());
        }

        p.a("event", "vcard_update");
        try {
            connection.a((org.jivesoftware.smack.c.f) p);
        } catch (Exception e) {
            Logger2.error("com.belrito.xmpp.android.service", "", e);
        }
    }

	/**
	 * Message listeners get onConnectFailed unless the state is 5000. a(Exception) sets 5000 after
	 * sending onConnectionError, so listeners are not told twice about the same failure. The state
	 * always ends at 1000.
	 */
	private void notifyConnectFailed() {
		int state = session.getTimeout();
		if (state != 5000) {
			for (MessageListener listener : listeners.getMessageListeners()) {
				listener.onConnectFailed();
			}
		}
		session.setTimeout(1000);
	}

	@Override
	public final void d() {
		session.setTimeout(1000);
		for (MessageListener listener : listeners.getMessageListeners()) {
			listener.onDisconnected();
		}
	}

	@Override
	public final void a(final Exception e) {
		Logger2.error("com.belrito.xmpp.android.service", "connectionClosedOnError()", e);
		int state = session.getTimeout();
		final ArrayList<MessageListener> arrayList = listeners.getMessageListeners();
		
		switch (state) {
			case 1000:
				break;
			case 2000:
			case 4000:
				if (e instanceof SeeOtherHostException) {
					// 6000 makes connectToHost swallow a failed login during the redirect.
					// notifyConnectFailed below then runs only when opening the new connection
					// fails.
					session.setTimeout(6000);
					
					// The redirect text is parsed the same way as in connectToHost: a missing or
					// unparsable port becomes 0, and createConfig replaces it with the account
					// port.
					String[] parts = 
							((SeeOtherHostException) e).a().split(":");
					String hostName = parts[0];
					int port = 0;
					if (parts.length > 1) {
						try {
							port = Integer.parseInt(parts[1]);
						} catch (Exception ex) {}
					}
					
					String host = hostName;
					f_2 overrides = 
							createConfig(host, port);
					if (mAccount.useHostAsServiceName()) {
						overrides.c(host);
					}
	
					try {
						String statusMessage = mAccount.getStatusMessage();
						// The redirect uses the stored priority and the account's status message,
						// because this callback has no values from the original connect call.
						connectToHost(overrides, getStoredPriority(), statusMessage, true);
					} catch (Exception ex) {
						notifyConnectFailed();
					}

				} else {
					// 5000 stops a later notifyConnectFailed from telling the listeners again.
					session.setTimeout(5000);
					for (MessageListener listener : arrayList) {
						listener.onConnectionError(e);
					}
				}
				break;
			case 3000:
				session.setTimeout(1000);
				for (MessageListener listener : arrayList) {
					listener.onDisconnected();
				}
				break;
		}
	}

	@Override
	public final void e() {
		new Thread() {
			@Override
			public void run() {
				getSession().setTimeout(3000);
				ArrayList<MessageListener> arrayList = 
						getListeners().getMessageListeners();
				for (MessageListener listener : arrayList) {
					listener.onConnectionChanged(true);
				}
			}
		}.start();
	}

	@Override
	public final void a(final Collection<String> addresses) {
		new Thread() {
			@Override
			public void run() {
				Logger2.debug("com.belrito.xmpp.android.service", "entriesAdded()" + addresses);
				ArrayList<org.jivesoftware.smack.q> entries = 
						new ArrayList<org.jivesoftware.smack.q>();
				ArrayList<MessageListener> arrayList = getListeners().getMessageListeners();
				// one roster event at a time: each reads the entries as they are now, so a later
				// state is never overwritten by an earlier event's thread that ran late
				synchronized (mPendingSubscriptions) {
				try {
					org.jivesoftware.smack.p roster = connection.l();
					for (String addrule : addresses) {
						org.jivesoftware.smack.q entry = roster.b(addrule);
						if (entry != null) {
							entries.add(entry);
							handleRosterSubscriptionState(entry);
						}
					}
					updateRoster(entries);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "failed to fetch roster", e);
				}
				}
				// The network fetches happen after the monitor is released, so other roster-event
				// threads are not held up by them.
				for (org.jivesoftware.smack.q entry : entries) {
					try {
						loadRosterVCards(getSession(), entry, arrayList);
					} catch (Exception e) {
					}
				}
				for (s listener : getListeners().getRosterListeners()) {
					listener.a(addresses);
				}
			}
		}.start();
	}

	@Override
	public final void b(Collection<String> addresses) {
		synchronized (database) {
			database.open();
			String account = mAccount.getLogin();
			for (String address : addresses) {
				database.deleteContact(account, address);
			}
		}
		for (s listener : listeners.getRosterListeners()) {
			listener.b(addresses);
		}
	}

	@Override
	public final void c(final Collection<String> addresses) {
		Logger2.debug("com.belrito.xmpp.android.service", "entriesUpdated()" + addresses);
		new Thread() {
			
			@Override
			public void run() {
				ArrayList<org.jivesoftware.smack.q> entries = 
						new ArrayList<org.jivesoftware.smack.q>();
				// one roster event at a time, as for added entries
				synchronized (mPendingSubscriptions) {
				try {
					org.jivesoftware.smack.p roster = 
							connection.l();
					for (String addrule : addresses) {
						org.jivesoftware.smack.q entry = 
								roster.b(addrule);
						if (entry != null) {
							entries.add(entry);
							handleRosterSubscriptionState(entry);
						}
					}
					updateRoster(entries);
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "failed to fetch roster", e);
				}
				}
				for (s listener : getListeners().getRosterListeners()) {
					listener.c(addresses);
				}
			}
		}.start();

	}

	@Override
	public final void a(org.jivesoftware.smack.c.h packet) {
		if (packet != null && packet.d_() != null
				&& (packet.c() == org.jivesoftware.smack.c.h.b.available
				|| packet.c() == org.jivesoftware.smack.c.h.b.unavailable)) {

			Object pair = packet.s("event");

			// This is the marker publishVCard adds. The client's own address reloads the own card;
			// a contact reloads only when the roster has an entry for the sender's bare address.
			if (pair != null && pair instanceof String && ((String) pair).equals("vcard_update")) {
				ArrayList<MessageListener> arrayList = listeners.getMessageListeners();
				if (isOwnAddress(packet.d_())) {
					notifyOwnVCard(arrayList);
				} else {
					// update buddy info.
					try {
						org.jivesoftware.smack.q entry = 
								connection.l()
										.b(org.jivesoftware.smack.f.g.d(packet.d_()));
						if (entry != null) {
							loadRosterVCards(session, entry, arrayList);
						}
					} catch (Exception e) {
					}
				}
			}
			// own presence while invisible is not forwarded
			if (isOwnAddress(packet.d_()) && isInvisible()) {
				return;
			}
			boolean isInitial;
			if (isOwnAddress(packet.d_())) {
				// The manual flag is first read as the packet property "manual", and otherwise
				// taken from the value of the first extension named "properties". Command 103 adds
				// it when sendStatus is called with force true.
				pair = packet.s("manual");
				if (pair == null) {
					for (org.jivesoftware.smack.c.g ext: packet.t()) {
						if (ext.a().equals("properties")) {
							pair = 
									((org.jivesoftware.smack.c.c) ext).a("value");
							break;
						}
					}
				}
				if (pair != null && pair instanceof String && ((String) pair).equals("true")) {
					org.jivesoftware.smack.c.h ownPresence = new org.jivesoftware.smack.c.h(
							packet.c(), packet.d(), packet.e(), packet.f());
					org.jivesoftware.smack.p
							.a(ownPresence);
					SharedPreferences pref = 
							PreferenceManager.getDefaultSharedPreferences(context);
					// oldPriority defaults to -10 when nothing is stored yet.
					int oldPriority = pref.getInt(getStatusKey(), -10);
					// With auto presence, an incoming e() of -10 is changed to 0 on the copy and
					// marks the presence as initial.
					if (mAccount.isAutoPresenceEnabled() 
							&& ownPresence.e() == -10) {
						ownPresence.a(0);	
						isInitial = true;
					}
					else 
						isInitial = false;
					// Stores and resends when the stored value is higher than the copy's e(), or
					// when the copy was changed to 0 above. Example: stored 58 and incoming 0
					// stores 0. Stored -10, incoming -10 with auto presence stores 0. Stored -10
					// and incoming 60 stores nothing.
					if ( oldPriority > ownPresence.e() 
							|| ownPresence.e() != packet.e()) {
						SharedPreferences.Editor prefEditor = pref.edit();
						prefEditor.putInt(getStatusKey(), ownPresence.e());
						prefEditor.commit();
						resendStatus();
					}
				} else {
					isInitial = false;
				}
			} else {
				isInitial = false;
			}
			
			// Breaking out of this label skips the roster lookup, so a rewritten packet is
			// forwarded as it is.
			presenceResolved: {
				try {
					// A presence extension is used only when it has both show and priority, or has
					// type "unavailable". The first such extension wins.
					if (mAccount.isPresenceExtensionEnabled()) {
						for (org.jivesoftware.smack.c.g ext : packet.t()) {
							if (ext.a().equals("presence")) {
								org.jivesoftware.smack.c.c extElement = 
										(org.jivesoftware.smack.c.c) ext;
								String show = extElement.a("show");
								String priority = extElement.a("priority");
								String freeText = extElement.a("freeText");
								String type = extElement.a("type");
								String region = extElement.a("region");
								String locality = extElement.a("locality");
								String timezone = extElement.a("timezone");
								String country = extElement.a("country");
								String locationText = extElement.a("locationtext");
								if ((!TextUtils.isEmpty(show) && !TextUtils.isEmpty(priority))
										|| "unavailable".equals(type)) {
									if ("unavailable".equals(type)) {
										packet.a(org.jivesoftware.smack.c.h.b.unavailable);
									} else {
										packet.a(org.jivesoftware.smack.c.h.b.available);
									}
									if (!TextUtils.isEmpty(priority)) {
										// A priority that is not numeric throws here. The catch
										// logs it, and the packet is forwarded with the changes
										// made so far.
										packet.a(Integer.parseInt(priority));
									} 
									if (!TextUtils.isEmpty(show)) {
										// "away" maps to away and "dnd" to dnd; any other show
										// value maps to available.
										packet.a("away".equals(show) ? org.jivesoftware.smack.c.h.a_2.away
												: "dnd".equals(show) ? org.jivesoftware.smack.c.h.a_2.dnd : org.jivesoftware.smack.c.h.a_2.available);
									}
									// freeText replaces the status text even when it is null.
									packet.b(freeText);
									// convert extension to the geo loc extension.
									if (!TextUtils.isEmpty(region) || !TextUtils.isEmpty(locality) 
											|| !TextUtils.isEmpty(timezone)
											|| !TextUtils.isEmpty(country)
											|| !TextUtils.isEmpty(locationText)) {
										org.jivesoftware.smack.c.c geoloc = 
												new org.jivesoftware.smack.c.c(
														"geoloc", "jabber:client");
										geoloc.a("locality", locality);
										geoloc.a("region", region);
										geoloc.a("timezone", timezone);
										geoloc.a("country", country);
										geoloc.a("locationtext", locationText);
										packet.a(geoloc);
									}
									org.jivesoftware.smack.p
											.b(packet);
									break presenceResolved;
								}
							}
						}
					}
					// Without a usable presence extension, the packet is replaced by
					// connection.l().d for the same sender. Only when that is the client's own
					// presence is the account's status message restored, and an initial -10 turned
					// into 0.
					org.jivesoftware.smack.c.h actual = 
							this.connection.l().d(packet.d_());
					// recover original status for representation
					if (isOwnAddress(actual.d_())) {
						actual.b(mAccount.getStatusMessage());
						if (isInitial && actual.e() == -10) {
							actual.a(0);
						}
					}
					packet = actual;
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "", e);
				}
			}
			// Runs even after an exception, and then forwards the packet as it stood at that
			// point.
			for (s listener : listeners.getRosterListeners()) {
				listener.a(packet);
			}
		}
	}

	@Override
	public final void b(String roomJid, String inviter, String reason) {
		Logger2.debug("com.belrito.xmpp.android.service", "multichat invitation received");
		final ArrayList<MessageListener> arrayList = 
				listeners.getMessageListeners();
		String in = inviter;
		if (!TextUtils.isEmpty(in)) {
			int i = in.indexOf("/");
			if (i > 0) {
				in = in.substring(0, i);
			}
		}
		for (MessageListener listener : arrayList) {
			listener.onMultichatInvitation(roomJid, in, reason);
		}
	}

	@Override
	public final void a(org.jivesoftware.smack.c.f packet) {
		Logger2.debug("com.belrito.xmpp.android.service", "processPacket()#started   packet=" + packet);
		org.jivesoftware.smack.c.h p = 
				(org.jivesoftware.smack.c.h) packet;
		String buddy = 
				org.jivesoftware.smack.f.g.d(p.d_());

		if (TextUtils.isEmpty(buddy)) {
			return;
		}
		try {
			buddy = buddy.toLowerCase();
			org.jivesoftware.smack.p roster = 
					connection.l();
			org.jivesoftware.smack.q entry = 
					roster.b(buddy);
			if (entry != null) {
				org.jivesoftware.smack.c.l.c type = entry.d();
				org.jivesoftware.smack.c.l.b status = entry.e();
				String userState;
				if ((org.jivesoftware.smack.c.l.c.none.equals(type)
						|| org.jivesoftware.smack.c.l.c.from.equals(type))
						&& org.jivesoftware.smack.c.l.b.a
								.equals(status)) {
					userState = "requested";
				} else {
					userState = type.name();
				}
				updateContactTypeAndNotify(buddy, userState);
				
				// A subscribe is accepted at once when the sender was pending or the subscription
				// is already both. Otherwise every subscription listener is asked through
				// onSubscriptionRequest.
				if (p.c() == org.jivesoftware.smack.c.h.b.subscribe) {
					boolean isHandled;
					boolean wasPending;
					synchronized (mPendingSubscriptions) {
						// Removing returns whether the address was pending, so the test and the
						// removal are one step under the monitor.
						wasPending = mPendingSubscriptions.remove(buddy);
					}
					if (wasPending) {
						acceptSubscription(buddy);
						isHandled = true;
					} else {
						isHandled = false;
					}
					
					if (!isHandled) {
						// mutual subscription: accept without asking
						if (type == org.jivesoftware.smack.c.l.c.both) {
							acceptSubscription(buddy);
							isHandled = true;
						} else {
							isHandled = false;
						}
					}
					if (!isHandled) {
						//ask if we should approve subscription.

						for (ChatListener chatListener : listeners.getSubscriptionListeners()) {
							chatListener.onSubscriptionRequest(buddy);
						}
					}
				} else if (p.c() == org.jivesoftware.smack.c.h.b.unsubscribe) {
					// Answers an unsubscribe with unsubscribed and then an unsubscribe of its own.
					rejectSubscription(buddy);
					removeSubscription(buddy);
				} else if (p.c() == org.jivesoftware.smack.c.h.b.subscribed) {
					// The pending entry is cleared only when the roster shows both; a subscribed
					// presence with any other type leaves it.
					if (type == org.jivesoftware.smack.c.l.c.both) {
						//clear pending
						synchronized (mPendingSubscriptions) {
							mPendingSubscriptions.remove(buddy);
						}
					}
				} else if (p.c() == org.jivesoftware.smack.c.h.b.unsubscribed) {
					// An unsubscribed presence makes the client unsubscribe as well, unless the
					// type is already none.
					if (type != org.jivesoftware.smack.c.l.c.none) {
						//remove subscription
						removeSubscription(buddy);
					}
				}
			} else {
				if (p.c() == org.jivesoftware.smack.c.h.b.subscribe) {
					for (ChatListener chatListener : listeners.getSubscriptionListeners()) {
						chatListener.onSubscriptionRequest(buddy);
					}
				}
			}
		} catch (Exception e) {
		}
		Logger2.debug("com.belrito.xmpp.android.service", "processPacket()#finished");
	}

	/**
	 * Sends a presence of type unsubscribed to the buddy. A send failure is only logged.
	 */
	private void rejectSubscription(String buddy) {
		org.jivesoftware.smack.c.h p = 
				new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unsubscribed);
		p.q(buddy);
		try {
			connection.a((org.jivesoftware.smack.c.f) p);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	/**
	 * When the roster has no entry for the buddy, connection.l().a(buddy, buddy) is called first,
	 * the same call command 105 makes with its user and name. The subscribed presence is sent even
	 * when that call failed.
	 */
	private void acceptSubscription(String buddy) {
		if (connection.l().b(buddy) == null) {
			try {
				connection.l().a(buddy, buddy);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		}
		org.jivesoftware.smack.c.h p = 
				new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.subscribed);
		p.q(buddy);
		try {
			connection.a((org.jivesoftware.smack.c.f) p);
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
	}

	/**
	 * Sends a presence of type unsubscribe to the buddy; failures are logged.
	 */
	private void removeSubscription(String buddy) {
		try {
			org.jivesoftware.smack.c.h p = 
					new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.unsubscribe);
			p.q(buddy);

			try {
				connection.a((org.jivesoftware.smack.c.f) p);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
			for (ChatListener listener : listeners.getSubscriptionListeners()) {
			}
		}
	}

	/**
	 * Makes roomId the own room and returns false only when the own card already names another
	 * non-empty room. Example: a current room "r1" with an expected value of null returns false
	 * without publishing. Otherwise it publishes the card with the new encoded ID, keeping the
	 * call ID and room info, tells the listeners and returns true. This also happens when loading
	 * the card failed, with null name and photo.
	 */
	final boolean updateOwnRoom(String roomId, String expectedRoomId) {
		String ownName = null;
		String ownCallId = null;
		byte[] ownPhotoBytes = null;
		try {
			ContactDirectory vCard = new ContactDirectory();
			synchronized (vCardLock) {
				vCard.loadOwnVCard(connection);
				String currentRoomId = vCard.getOwnRoomId();
				try {
					currentRoomId = new String(Base64.decode(currentRoomId, Base64.NO_WRAP));
				} catch (Exception e) {
					Logger2.error("com.belrito.xmpp.android.service", "Cannot decode ownRoomId", e);
				}
				// another room is already set as own room
				if (!TextUtils.isEmpty(currentRoomId) && !currentRoomId.equals(expectedRoomId)) {
					return false;
				}
				ownPhotoBytes = ImageUtils.normalizeImage(vCard.getPhoto());
				ownName = vCard.getName();
				ownCallId = vCard.getOwnCallId();
				String ownRoomInfo = vCard.getOwnRoomInfo();
				// The room ID is stored Base64-encoded without line wraps, the same form
				// notifyOwnVCard and command 126 decode.
				vCard.setOwnRoom(Base64.encodeToString(roomId.getBytes(), Base64.NO_WRAP), ownCallId, ownRoomInfo);
				publishVCard(vCard);
			}
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
		}
		// These steps run outside vCardLock, so the room info request does not block other vCard
		// work.
		String decodedCallId = decodeOwnCallId(ownCallId);
		CallAddress callAddress = loadCallAddress(roomId);
		if (!TextUtils.isEmpty(decodedCallId)) {
			callAddress.setCallId(decodedCallId);
		}
		for (MessageListener listener : listeners.getMessageListeners()) {
			listener.onOwnVCardLoaded(ownName, ownPhotoBytes, roomId, callAddress);
		}
		return true;
	}

	/**
	 * Sends a unique-room request from the full JID, account JID plus "/" plus resource, to
	 * mucService, and remembers the users until the reply arrives. A failed send is ignored and
	 * its entry stays in roomUsers. mucService is loaded first when it is still empty.
	 */
	protected final void requestUniqueRoom(ArrayList<String> users) {
		Account2 account = mAccount;
		if (TextUtils.isEmpty(mucService)) {
			loadMucService();
		}
		org.jivesoftware.smack.c.d request = new UniqueExtension();
		request.a_(account.getJid() + "/" + account.getResource());
		request.q(mucService);
		request.a(org.jivesoftware.smack.c.d.a_2.a);
		// The key is whatever request.q() returns after the address is set. UniqueRoomListener
		// looks the users up with the reply's q().
		roomUsers.put(
				request.q(), users);
		try {
			connection.a(request);
		} catch (Exception e) {
		}

	}

	/**
	 * Takes the first hosted service found. An empty result or an exception leaves mucService as
	 * it was.
	 */
	private void loadMucService() {
		try {
			Collection<String> hostedRooms = 
					org.jivesoftware.a.b.e
							.a(connection);
			if (hostedRooms.size() !=  0) {
				mucService = hostedRooms.iterator().next();
			}
		} catch (Exception ex) {}	

	}
	
	/**
	 * Caches the first subscribed node found. When none is found it returns the fixed host name
	 * without caching it, so the lookup runs again on the next call.
	 */
	final String getPubSubService() {
		if (TextUtils.isEmpty(pubSubService)) {
			try {
				Collection<String> services = PubSubHelper.getSubscribedNodes(connection);
				if (services.size() != 0) {
					pubSubService = services.iterator().next();
				}
			} catch (Exception ex) {}
		}
		final String result;
		if (TextUtils.isEmpty(pubSubService)) {
			result = "pubsub.belrito.com";
		} else {
			result = pubSubService;
		}
		return result;
	}
	
	@Override
	public final void b(org.jivesoftware.smack.c.f packet) {
		if (mAccount.isTrafficLoggingEnabled()) {
			TrafficLogger.logTraffic(packet, true);
		}
		synchronized (wakeLock) {
			if (wakeLockActive) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void f() {
		synchronized (wakeLock) {
			if (wakeLockActive && wakeLock.isHeld()) {
				wakeLock.release();
			}		
		}
	}

	@Override
	public final void g() {
		// Acquires one count while active. h() releases one count when the lock is held.
		synchronized (wakeLock) {
			if (wakeLockActive) {
				wakeLock.acquire();
			}
		}

	}

	@Override
	public final void h() {
		synchronized (wakeLock) {
			if (wakeLockActive && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Posts command 112. The handler reloads the own card, sets the image from this URI as
	 * image/png, publishes it and reports onAvatarChanged.
	 */
	public final void updateAvatar(String uri) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 112);
		bundle.putString("xmpp_command_avatar_uri_extra", uri);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 113. The handler reloads the own card, sets the SIP URI and publishes it.
	 */
	public final void updateSipUri(String sipUri) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 113);
		bundle.putString("xmpp_command_sip_uri_extra", sipUri);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 126. The handler writes the room's conference settings and stores the call ID
	 * in the own card when it changed.
	 */
	public final void updateMyRoomNumber(CallAddress callAddress) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 126);
		bundle.putSerializable(
				"xmpp_command_my_room_data_extra", callAddress);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 127. The handler stores the room ID Base64-encoded in the own card and
	 * publishes it.
	 */
	public final void updateMyRoomId(String ownRoomId) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 127);
		bundle.putString("xmpp_command_my_room_id_extra", ownRoomId);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 125. The listeners get the hosted rooms of mucService, or an empty list on
	 * failure.
	 */
	public final void requestRoomList() {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 125);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 105, which adds the contact to the roster on a new thread.
	 */
	public final void addBuddy(String contactId, String name) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 105);
		bundle.putString("xmpp_command_user_extra", contactId);
		bundle.putString("xmpp_command_name_extra", name);
		sendCommand(bundle);
	}

	/**
	 * Posts command 104. A contact missing from the roster is still deleted from the database and
	 * reported as removed.
	 */
	public final void removeBuddy(String contactId) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 104);
		bundle.putString("xmpp_command_user_extra", contactId);
		sendCommand(bundle);
	}

	/**
	 * Values at or below -500 under the status key mean invisible; the default of 0 counts as
	 * visible.
	 */
	public final boolean isInvisible() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(getStatusKey(), 0)
				<= -500;
	}

	/**
	 * True when the bare form of the address is the account's own address.
	 */
	private boolean isOwnAddress(String address) {
		// Compares ignoring case, after the address passes through the same f.g.d call that
		// getMessages uses.
		return mAccount.getJid().equalsIgnoreCase(org.jivesoftware.smack.f.g.d(address));
	}

	/**
	 * contactId is compared and sent as the priority. At or below -500 it posts the invisible
	 * command 114; otherwise command 103 with force as its manual flag.
	 */
	public final void sendStatus(int contactId, String name, boolean force, boolean fromService) {
		if (contactId <= -500) {
			sendInvisibleCommand();
			return;
		}
		sendPresence(contactId, name, force, fromService);
	}

	/**
	 * Sends the stored priority with the account's status message, choosing between invisible and
	 * normal presence like sendStatus. It never sets the manual flag or publishes a new status.
	 */
	public final void resendStatus() {
		int priority = getStoredPriority();
		String statusMessage = mAccount.getStatusMessage();

		if (priority <= -500) {
			sendInvisibleCommand();
			return;
		}
		sendPresence(priority, statusMessage, false, false);
	}

	/**
	 * Defaults to 0 with auto presence and -10 without. isInvisible uses 0 as its default either
	 * way.
	 */
	private int getStoredPriority() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int defPriority = mAccount.isAutoPresenceEnabled() ? 0 : -10;
		return pref.getInt(getStatusKey(), defPriority);
	}

	/**
	 * Posts command 103. isFromRoster becomes the manual flag, and isNewStatus makes the handler
	 * also publish the status text and store it in the account.
	 */
	private void sendPresence(int status, String statusText, boolean isFromRoster, boolean isNewStatus) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 103);
		bundle.putInt("xmpp_command_priority_extra", status);
		bundle.putBoolean("xmpp_command_manual_extra", isFromRoster);
		bundle.putSerializable("xmpp_command_mode_extra", modeForPriority(status));
		bundle.putString("xmpp_command_status_extra", statusText);
		bundle.putBoolean("xmpp_command_new_status_extra", isNewStatus);
		sendCommand(bundle);
	}

	private void sendInvisibleCommand() {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 114);
		sendCommand(bundle);
	}

	/**
	 * The key is made from the account JID, so each account has its own value. Example:
	 * "alice@host" gives "alice@host_key_status".
	 */
	public final String getStatusKey() {
		return mAccount.getJid() + "_key_status";
	}
	
	public final String getMessageKey() {
		return mAccount.getJid() + "_key_message";
	}
	
	private String getVCardKey() {
		return mAccount.getJid() + "_key_vcard";
	}

	/**
	 * -100 and -30 map to away; -75, 58, 60, 78, 80, 98, 100 and 110 map to dnd; every other value
	 * maps to available.
	 */
	private static org.jivesoftware.smack.c.h.a_2 modeForPriority(int status) {
		switch (status) {
		case -100:
		case -30:
			return org.jivesoftware.smack.c.h.a_2.away;
		case -75:
		case 58:
		case 60:
		case 78:
		case 80:
		case 98:
		case 100:
		case 110:
			return org.jivesoftware.smack.c.h.a_2.dnd;
		}
		return org.jivesoftware.smack.c.h.a_2.available;
	}

	/**
	 * Posts command 101, which connects on a new thread. It is also the only command that ends the
	 * stopping state set by command 110.
	 */
	public final void sendPriorityCommand(int status, String statusMessage, boolean deliverOfflines) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 101);
		bundle.putInt("xmpp_command_priority_extra", status);
		bundle.putString("xmpp_command_status_extra", statusMessage);
		bundle.putBoolean("xmpp_command_reconnect_extra", deliverOfflines);
		sendCommand(bundle);
	}

	/**
	 * Posts command 110. Commands posted after it are dropped until a 101 arrives.
	 */
	public final void disconnect() {
		Bundle extras = new Bundle();
		extras.putInt("xmpp_command_extra", 110);
		sendCommand(extras);
	}

	/**
	 * Posts command 106. The handler marks the buddy pending unless the roster type is from, then
	 * sends subscribe.
	 */
	public final void subscribeToBuddy(String buddy) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 106);
		bundle.putString("xmpp_command_user_extra", buddy);
		sendCommand(bundle);
	}

	/**
	 * Posts command 107. The handler sends unsubscribe, then unsubscribed.
	 */
	public final void unsubscribeFromBuddy(String buddy) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 107);
		bundle.putString("xmpp_command_user_extra", buddy);
		sendCommand(bundle);
	}

	/**
	 * Posts command 108. The handler answers subscribed and then asks to subscribe back.
	 */
	public final void acceptBuddySubscription(String buddy) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 108);
		bundle.putString("xmpp_command_user_extra", buddy);
		sendCommand(bundle);
	}

	/**
	 * Posts command 109, which sends unsubscribed only.
	 */
	public final void rejectBuddySubscription(String buddy) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 109);
		bundle.putString("xmpp_command_user_extra", buddy);
		sendCommand(bundle);
	}

	/**
	 * Posts command 117. An empty roomJid asks for a new unique room for the users; otherwise the
	 * room is joined and each user invited.
	 */
	public final void sendRoomInvite(String roomJid, ArrayList<String> users) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 117);
		bundle.putString("xmpp_command_room_name_extra", roomJid);
		bundle.putStringArrayList("xmpp_command_user_list_extra", users);
		sendCommand(bundle);
	}

	/**
	 * Posts command 119. With an empty roomJid the listeners get onRoomClosed at once; otherwise
	 * the room is joined through RoomInviteThread with no invitees.
	 */
	public final void closeRoom(String roomJid) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 119);
		bundle.putString("xmpp_command_room_name_extra", roomJid);
		sendCommand(bundle);
	}

	/**
	 * Posts command 118. The handler calls e.a with the room, the inviter and the text "Decline".
	 */
	public final void declineRoomInvite(String roomJid, String inviter) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 118);
		bundle.putString("xmpp_command_room_name_extra", roomJid);
		bundle.putString("xmpp_command_user_extra", inviter);
		sendCommand(bundle);
	}

	/**
	 * Posts command 128. Only a room already stored under the current login is updated and
	 * reported.
	 */
	public final void requestRoomInfo(String roomJid) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 128);
		bundle.putString("xmpp_command_room_name_extra", roomJid);
		sendCommand(bundle);
	}

	/**
	 * Linear search of the session chats. threadId must not be null because equals is called on
	 * it. Returns null when no chat matches.
	 */
	public final org.jivesoftware.smack.b_2 getChat(String threadId) {
		for (org.jivesoftware.smack.b_2 chat : session.getContacts()) {
			if (threadId.equals(chat.a())) {
				return chat;
			}
		}
		return null;
	}

	/**
	 * The chat is stored and its listeners are called at once, before Smack hands the chat the
	 * message that started it.
	 */
	@Override
	public final void a(final org.jivesoftware.smack.b_2 chat, final boolean createdLocally) {
		// The chat is stored before the listeners run, so getChat already finds it from inside a
		// listener.
		session.addContact(chat);

		ArrayList<d_2> arrayList = 
				getListeners().getChatListeners();
		Logger2.debug("com.belrito.xmpp.android.service", 
				"chatCreated listeners:" + arrayList.size());
		for (d_2 listener : arrayList) {
			listener.a(chat, createdLocally);
		}
	}

	/**
	 * Every caller shares the one manager created on the first call.
	 */
	public final ContactSyncManager getExtendedManager() {
		if (extendedManager == null) {
			extendedManager = new ContactSyncManager(context);
		}
		return extendedManager;
	}

	/**
	 * The listener is stored before command 129 is posted, so it is in place when the bridge sync
	 * reports back through notifyRoomBridgeChanged.
	 */
	public final void setRoomBridgeListener(RoomBridgeListener roomBridgeListener) {
		this.roomBridgeListener = roomBridgeListener;
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 129);
		sendCommand(bundle);
	}
	
	/**
	 * Only the text bridgeData.f() returns is sent, and command 130 publishes it.
	 */
	public final void setRoomBridgeData(RoomBridgeData bridgeData) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 130);
		bundle.putString("xmpp_command_my_room_call_bridge_extra", 
				bridgeData.f());
		sendCommand(bundle);
	}
	
	/**
	 * Each call starts its own thread, so two quick changes may reach the listener in either
	 * order. Nothing happens without a listener.
	 */
	public final void notifyRoomBridgeChanged(final RoomBridgeData data) {
		if (roomBridgeListener != null) {
			new Thread("ProvideCallBridgedataThread") {
				@Override
				public void run() {
					roomBridgeListener.onMyRoomCallBridgeChanged(data);
				}
			}.start();
		}
	}
	
	/**
	 * The action value 0 comes back unchanged to the listeners as the event type of
	 * onGuestLinkChanged.
	 */
	public final void requestGuestLink(String roomName) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 131);
		bundle.putString("xmpp_command_room_name_extra", roomName);
		bundle.putInt("xmpp_command_guest_link_action_extra", 0);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 132, which sends a guest reset query of type b to the room.
	 */
	public final void resetGuestRoom(String roomName) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 132);
		bundle.putString("xmpp_command_room_name_extra", roomName);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 133. The handler answers the guest query's sender with response type 1 and the
	 * same room.
	 */
	public final void sendGuestQuery(GuestQueryExtension iq) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 133);
		bundle.putSerializable("xmpp_command_guest_iq_extra", iq);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 134. The handler answers with response type 2, the room and the guest's first
	 * and last names.
	 */
	public final void sendGuestSet(GuestQueryExtension iq) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 134);
		bundle.putSerializable("xmpp_command_guest_iq_extra", iq);
		sendCommand(bundle);
	}

	/**
	 * Posts command 135, which sends a cpr request of type a on the ServiceThread itself.
	 */
	public final void requestCprRules() {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 135);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 136, which sends the rules in a cpr packet of type b.
	 */
	public final void setCustomPresenceRules(ArrayList<CprItem> customRules) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 136);
		bundle.putSerializable("xmpp_command_custom_presence_rules_extra", 
				customRules);
		sendCommand(bundle);
		
	}

	/**
	 * Posts command 137, which is sent on the ServiceThread, so later commands wait for it.
	 */
	public final void enableMobileExtension() {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 137);
		sendCommand(bundle);
	}

	public final void disableMobileExtension() {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 138);
		sendCommand(bundle);
		
	}
	
	/**
	 * Posts command 122, which starts a contact storage sync with the flag false.
	 */
	public final void startExtendedSync() {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 122);
		sendCommand(bundle);
	}
	
	/**
	 * Posts command 121. The handler uploads the session's storage XML only while the sync manager
	 * still has a session for this timestamp.
	 */
	public final void requestStorageSync(ExtendedPresenceManager event ) {
		Bundle bundle = new Bundle();
		bundle.putInt("xmpp_command_extra", 121);
		bundle.putString("xmpp_command_timestamp_extra", 
				event.getTimestamp());
		sendCommand(bundle);
	}
	
	/**
	 * commandHandler is assigned in ServiceThread.run, not in the constructor. Messages are
	 * handled one at a time on that thread's Looper.
	 */
	private void sendCommand(Bundle bundle) {
		Logger2.debug("com.belrito.xmpp.android.service", "sending command");
		Message message = new Message();
		message.setData(bundle);
		// An interrupt during the wait is remembered and set again afterwards, so the method still
		// waits for the handler and the caller keeps its interrupt status.
		boolean interrupted = false;
		synchronized (handlerLock) {
			while (commandHandler == null) {
				try {
					handlerLock.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		// Sent outside the lock, since commandHandler is never changed once set. Messages are
		// handled in posting order.
		commandHandler.sendMessage(message);
	}

	/**
	 * Stores the entry's subscription state and updates the pending list. Type from reports
	 * onSubscribed. Type none with status a, or type to without status, marks the buddy pending.
	 * Type both, or none without status, clears it and reports onSubscribed. The roster threads
	 * call this inside the mPendingSubscriptions monitor, which covers the unsynchronized list
	 * access here.
	 */
	private void handleRosterSubscriptionState(org.jivesoftware.smack.q entry) {
		org.jivesoftware.smack.c.l.c type = entry.d();
		org.jivesoftware.smack.c.l.b status = entry.e();
		String userState;
		final String buddy = entry.a().toLowerCase();
		Logger2.debug("com.belrito.xmpp.android.service", "handleRosterSubscriptionState() " + buddy +
				" status: " + status + " type: " + type);

		if ((org.jivesoftware.smack.c.l.c.none.equals(type)
				|| org.jivesoftware.smack.c.l.c.from.equals(type))
				&& org.jivesoftware.smack.c.l.b.a.equals(status)) {
			userState = "requested";
		} else {
			userState = type.name();
		}
		
		updateContactTypeAndNotify(buddy, userState);
		
		if (org.jivesoftware.smack.c.l.c.from.equals(type)) {
			for (ChatListener chatListener : listeners.getSubscriptionListeners()) {
				chatListener.onSubscribed(buddy);
			}
		} else if (org.jivesoftware.smack.c.l.c.none.equals(type)
				&& org.jivesoftware.smack.c.l.b.a.equals(status)
				|| (org.jivesoftware.smack.c.l.c.to.equals(type)
						&& status == null)) {
			// The contains test keeps the buddy in the list only once.
			if (!mPendingSubscriptions.contains(buddy)) {
				mPendingSubscriptions.add(buddy);
			}
		} else  if (org.jivesoftware.smack.c.l.c.both.equals(type)
				|| (org.jivesoftware.smack.c.l.c.none.equals(type) && status == null)) {
			mPendingSubscriptions.remove(buddy);
			for (ChatListener chatListener : listeners.getSubscriptionListeners()) {
				chatListener.onSubscribed(buddy);
			}
		}
	}

	/**
	 * Joins with the account JID, room password and join timeout, then submits the configuration
	 * form with the room set to not public and the account's history fetch limit. Any failure
	 * propagates to the room thread.
	 */
	static void configureRoom(Account2 account, org.jivesoftware.a.b.e room) throws Exception {
		room.a(account.getJid(), account.getRoomPassword(), account.getRoomJoinTimeout());
		org.jivesoftware.a.b_2 form = room.d().c();
		form.a("muc#roomconfig_publicroom", false);
		form.a("muc#maxhistoryfetch", account.getMaxHistoryFetch());
		room.a(form);
	}

	/**
	 * Tells the message listeners, saves the room under the current login, then sends an available
	 * presence from room/login to each user listed by the room. Each presence carries the n()
	 * extension and OwnerInfoExtension. A failed send is logged and the other users still get
	 * theirs.
	 */
	void publishRoom(RoomDetails room, Account2 account) {
		for (MessageListener listener : listeners.getMessageListeners()) {
			listener.onRoomCreated(room);
		}
		saveRoom(room.getId(), room.getName(), room.getOwner());
		Iterator<String> iterator = room.getRoom().e();
		while (iterator.hasNext()) {
			String user = iterator.next();
			org.jivesoftware.smack.c.h p = 
					new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.available);
			p.a_(room.getId() + "/" + account.getLogin());
			p.q(user);
			p.a(new org.jivesoftware.a.c.n());
			p.a(new OwnerInfoExtension(this, account));
			try {
				connection.a((org.jivesoftware.smack.c.f) p);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		}
	}

	/**
	 * Each call starts a new thread, so two requests for the same room run independently.
	 */
	void startRoomUpdate(String room) {
		new RoomUpdateThread(this, room).start();
	}

	void startRoomMembersUpdate(String room, List<String> users) {
		new RoomMembersThread(this, room, users).start();
	}

	private void startRoomInvite(String room, List<String> users) {
		new RoomInviteThread(this, room, users).start();
	}

	/**
	 * Marks the user as pending, so that the expected subscribe back is accepted, unless the
	 * roster type is already from. A user missing from the roster is not marked. The subscribe is
	 * sent in both cases.
	 */
	private void subscribeNotify(String user) {
		try {
			org.jivesoftware.smack.q entry = connection.l().b(user);
			if (entry != null && entry.d() != org.jivesoftware.smack.c.l.c.from) {
				synchronized (mPendingSubscriptions) {
					mPendingSubscriptions.add(user.toLowerCase());
				}
			}
			org.jivesoftware.smack.c.h p = 
					new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b.subscribe);
			p.q(user);
			try {
				connection.a((org.jivesoftware.smack.c.f) p);
			} catch (Exception e) {
				Logger2.error("com.belrito.xmpp.android.service", "", e);
			}
		} catch (Exception e) {
			Logger2.error("com.belrito.xmpp.android.service", "", e);
			for (ChatListener listener : listeners.getSubscriptionListeners()) {
			}
		}
	}

	/**
	 * Owns the Looper on which CommandHandler runs. The handler is built after Looper.prepare, so
	 * it is bound to this thread, and waiting posters are woken before the loop starts.
	 */
	class ServiceThread extends Thread {

        public ServiceThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            Looper.prepare();
            synchronized (handlerLock) {
                commandHandler = new CommandHandler();
                handlerLock.notifyAll();
            }
            Looper.loop();
        }
    }

	/**
	 * Runs every command in posting order on the ServiceThread Looper. Commands 135 to 138
	 * send directly on this thread, so later commands wait until their send returns. All other
	 * network work is moved to new threads.
	 */
	private final class CommandHandler extends Handler {
		/**
		 * Set by command 110. While it is set, command 101 clears it and goes on, another 110 only
		 * reports onStopped again, and every other command is dropped.
		 */
		private boolean stopping = false;

		@Override
		public final void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			int command = data.getInt("xmpp_command_extra");
			Logger2.debug("com.belrito.xmpp.android.service", "received command");
			if (stopping) {
				if (command == 101) {
					stopping = false;
				} else if (command == 110) {
					getSession().setTimeout(1000);
					for (MessageListener listener : getListeners().getMessageListeners()) {
						listener.onStopped();
					}
				}
				if (stopping) {
					return;
				}
			}
			// The start command needs no connection. It runs on a new thread so that the blocking
			// connect does not hold up the queue.
			if (command == 101) {
				Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_START");
				//Start the xmpp.
				new Thread() {
					@Override
					public void run() {
						// Set before connect, so the packet callbacks start acquiring the wake
						// lock during connection setup.
						wakeLockActive = true;
						int status = 
								data.getInt("xmpp_command_priority_extra");
						String statusText = data.getString("xmpp_command_status_extra");
						boolean isOnline = data.getBoolean("xmpp_command_reconnect_extra");
						connect(status, statusText, isOnline);
					}
				}.start();
				return;
			}
			// the remaining commands need a logged-in connection
			if (connection == null || !connection.g()
					|| !connection.h()) {
				// A stop with no logged-in connection still sets state 1000 and reports onStopped.
				if (command == 110) {
					getSession().setTimeout(1000);
					for (MessageListener listener : getListeners().getMessageListeners()) {
						listener.onStopped();
					}
				}
				return;
			}
			// All extras are read for every command; keys a command did not set give null.
			final String user = data.getString("xmpp_command_user_extra");
			final String name = data.getString("xmpp_command_name_extra");
			
			final org.jivesoftware.smack.p roster = connection.l();
			final String room = data.getString("xmpp_command_room_name_extra");
			final ArrayList<String> userList = 
					data.getStringArrayList("xmpp_command_user_list_extra");
			final GuestQueryExtension guestIq = (GuestQueryExtension) data
					.getSerializable("xmpp_command_guest_iq_extra");
			final Account2 account = getAccount();
			
			switch(command) {
				// Builds an available presence from the mode, priority and status text in the
				// Bundle. The manual flag adds the property "manual" with the value "true", which
				// a(Presence) checks on the client's own presence.
				case 103:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_PRESENCE");
					new Thread() {
						@Override
						public void run() {
							org.jivesoftware.smack.c.h p = 
									new org.jivesoftware.smack.c.h(
											org.jivesoftware.smack.c.h.b.available);

							p.a((org.jivesoftware.smack.c.h.a_2) data
									.getSerializable("xmpp_command_mode_extra"));
							int priority = 
									data.getInt("xmpp_command_priority_extra");

							p.a(priority);

							if (data.getBoolean("xmpp_command_manual_extra")) {
								p.a("manual", "true");
							}

							String statusText = 
									data.getString("xmpp_command_status_extra");
							p.b(statusText);
							boolean isNewStatus =
									data.getBoolean("xmpp_command_new_status_extra");
							// A new status is published on its own thread and stored in the
							// account before the presence is sent.
							if (isNewStatus) {
								new StatusPublishThread(connection, 
										account, statusText, getPubSubService()).start();
								account.setStatusMessage(statusText);
							}
							try {
								AccountManager2.this.connection.a((org.jivesoftware.smack.c.f) p);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}

						}
					}.start();
					break;

				case 104:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_REMOVE_BUDDY");
					// The roster lookup runs on the ServiceThread. Only the removal itself is
					// moved to a new thread.
					final org.jivesoftware.smack.q entry = roster.b(user);
					if (entry != null) {
						new Thread() {
							@Override
							public void run() {
								try {
									roster.a(entry);
								} catch (Exception e) {
									Logger2.error("com.belrito.xmpp.android.service", "", e);
								}
							}
						}.start();
					} else {
						// For a contact the roster does not have, b(Collection) runs on this
						// thread, deleting it from the database and reporting it as removed.
						ArrayList<String> contacts = new ArrayList<String>();
						contacts.add(user);
						AccountManager2.this.b((Collection<String>) contacts);
					}
					break;

				case 105:
					Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_ADD_BUDDY");
					new Thread() {
						@Override
						public void run() {
							try {
								roster.a(user,  name);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
					break;

				case 106:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SUBSCRIBE_TO_BUDDY");
					new Thread() {
						@Override
						public void run() {
							subscribeNotify(user);
						}
					}.start();

					break;

				case 107:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_UNSUBSCRIBE_TO_BUDDY");
					new Thread() {
						@Override
						public void run() {
							// The order is unsubscribe first, then unsubscribed, on one thread.
							removeSubscription(user);
							rejectSubscription(user);
						}
					}.start();

					break;

				case 108:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_REPLY_SUBSCRIBED_TO_BUDDY");
					new Thread() {
						@Override
						public void run() {
							// Accepts the request and then subscribes back, which marks the buddy
							// pending so that the answering subscribe is accepted without asking.
							acceptSubscription(user);
							subscribeNotify(user);
						}
					}.start();

					break;

				case 109:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_REPLY_UNSUBSCRIBED_TO_BUDDY");
					new Thread() {
						@Override
						public void run() {
							rejectSubscription(user);
						}
					}.start();
					break;

				case 110:
					// Set before the listeners are removed, so commands already queued behind the
					// stop are dropped.
					stopping = true;
					//Stop the xmpp.
					Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_STOP");
					// The listeners are removed on the ServiceThread before it handles another
					// message. The unavailable presence and x() run on a new thread.
					connection.b(AccountManager2.this);
					connection.a((org.jivesoftware.smack.m) AccountManager2.this);
					connection.k().b(AccountManager2.this);
					roster.b(AccountManager2.this);
					new Thread() {
						@Override
						public void run() {
							org.jivesoftware.smack.c.h p =
									new org.jivesoftware.smack.c.h(
											org.jivesoftware.smack.c.h.b.unavailable);
							AccountManager2.this.connection.a(p); 
							AccountManager2.this.connection.x();
							// State 1000 makes the next connect build a new connection instead of
							// reusing this one.
							session.setTimeout(1000);
							session.reset();

							for (MessageListener listener : listeners
									.getMessageListeners()) {
								listener.onStopped();
							}

							// The loop releases every count that is still held, then
							// wakeLockActive stops further acquires.
							synchronized (wakeLock) {
								wakeLockActive = false;
								while (wakeLock.isHeld()) {
									wakeLock.release();
								}
							}
						}
					}.start();
					break;

				case 112:
					Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_VCARD");
					
					final String avatarUri = data
							.getString("xmpp_command_avatar_uri_extra");
					new Thread() {

						@Override
						public void run() {
							try {
								ContactDirectory vCard = new ContactDirectory();
								synchronized (vCardLock) {
									vCard.loadOwnVCard(connection);
									// The avatar is loaded, published and reported while vCardLock
									// is held, so no other own-card change comes between them.
									vCard.setAvatar(avatarUri, 
											"image/png");
									publishVCard(vCard);
									for (MessageListener listener : listeners.getMessageListeners()) {
										listener.onAvatarChanged();
									}
								}
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}

						}
					}.start();

					break;

				case 113:
					Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_UPDATE_VCARD");
	
					final String sipUri = data
							.getString("xmpp_command_sip_uri_extra");
					new Thread() {
	
						@Override
						public void run() {
							try {
	
								ContactDirectory vCard = new ContactDirectory();
								synchronized (vCardLock) {
									vCard.loadOwnVCard(connection);
									// Only the SIP URI changes; the other fields of the reloaded
									// card are published unchanged.
									vCard.setSipUri(sipUri);
									publishVCard(vCard);
								}
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
	
						}
					}.start();
	
					break;

				case 114:
					Logger2.debug("com.belrito.xmpp.android.service",
							"XMPP_COMMAND_SEND_INVISIBLE_PRESENCE");

					new Thread() {
						@Override
						public void run() {
							final org.jivesoftware.smack.c.h p = 
									new org.jivesoftware.smack.c.h(
											org.jivesoftware.smack.c.h.b.unavailable);
							// This form matches the one publishVCard sends while invisible.
							p.b("Invisible");
							try {
								AccountManager2.this.connection.a((org.jivesoftware.smack.c.f) p);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
					break;

				case 117:
					new Thread() {
						@Override
						public void run() {
							// An empty room name requests a new unique room for the users; a named
							// room is joined and the users invited.
							if (TextUtils.isEmpty(room)) {
								requestUniqueRoom(userList);
							} else {
								startRoomInvite(room, userList);
							}
						}
					}.start();
					break;

				case 118:
					new Thread() {
						@Override
						public void run() {
							org.jivesoftware.a.b.e.a(connection, room, user, "Decline");
						}
					}.start();
					break;

				case 119: 
					new Thread() {
						@Override
						public void run() {
							// With an empty room the listeners get onRoomClosed(room, false) and
							// no network call is made.
							if (TextUtils.isEmpty(room)) {
								ArrayList<MessageListener> arrayList = 
										getListeners().getMessageListeners();
								for (MessageListener listener : arrayList) {
									listener.onRoomClosed(room, false);
								}
							} else {
								startRoomInvite(room, null);
							}
						}
					}.start();
					break;

				case 121:
					final String timestamp = data.getString(
							"xmpp_command_timestamp_extra");
					// The session is taken out of the sync manager here, so a second command with
					// the same timestamp finds nothing and uploads nothing.
					ExtendedPresenceManager presenceManager = getExtendedManager().removeSession(timestamp);
					if (presenceManager != null) {
						final String storageXml = presenceManager.f();
						new Thread() {
							@Override
							public void run() {
								PrivateStorageThread storageThread;
								storageThread = new PrivateStorageThread(context,
										connection, account, timestamp, storageXml, getPubSubService());
								storageThread.start();
							}
						}.start();
					}
					break;

				case 122:
					new Thread() {
						@Override
						public void run() {
							try {
								ContactStorageSyncThread extendedInfoThread;
								extendedInfoThread = new ContactStorageSyncThread(context, 
										connection, account, false, getPubSubService());
								extendedInfoThread.start();
							} catch (Exception e) {
							} 
						}
					}.start();
					break;

				case 124:
					new Thread() {
						@Override
						public void run() {
							// The packet text is fixed. It is sent from the account JID to the
							// account host as type a.
							org.jivesoftware.smack.c.d ping = new org.jivesoftware.smack.c.d() {
								@Override
								public final String a() {
									return "<ping xmlns=\"urn:xmpp:ping\"/>";
								}
							};
							ping.a_(account.getJid());
							ping.q(account.getHost());
							ping.a(org.jivesoftware.smack.c.d.a_2.a);
							try {
								connection.a(ping);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
					break;

				case 125:
					new Thread() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(mucService)) {
								loadMucService();
							}
							// Starts as an empty list, so a failed lookup still reports
							// onRoomsLoaded with an empty collection.
							Collection<org.jivesoftware.a.b.b> hostedRooms = 
									new ArrayList<org.jivesoftware.a.b.b>();
							try {
								hostedRooms = 
										org.jivesoftware.a.b.e.b(connection, mucService);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
				            Logger2.debug("com.belrito.xmpp.android.service", "already connected!");
							
							for (MessageListener listener : getListeners().getMessageListeners()) {
								listener.onRoomsLoaded(hostedRooms);
							}
							
						}
					}.start();
					break;
					
				case 126:
					Logger2.debug("com.belrito.xmpp.android.service",
						"XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
					final CallAddress callAddress = (CallAddress) data
							.getSerializable("xmpp_command_my_room_data_extra");
					
					new Thread() {
						@Override
						public void run() {
							try {
	
								ContactDirectory vCard = new ContactDirectory();
								synchronized (vCardLock) {
									vCard.loadOwnVCard(connection);
									// The room comes from the own card's stored room ID, decoded
									// from Base64. The settings go into that room's configuration
									// form, each passed through TextNormalizer.normalize.
									String roomId = new String(Base64.decode(vCard.getOwnRoomId(), Base64.NO_WRAP));
									try {
										org.jivesoftware.a.b.e muc = 
												new org.jivesoftware.a.b.e(connection, roomId);
										org.jivesoftware.a.b_2 form = muc
												.d().c();
										form.a(
												"muc#roomconfig_conferencetype", 
												TextNormalizer.normalize(callAddress.getConferenceType()));
										form.a(
												"muc#roomconfig_conferencedialinnumber",
												TextNormalizer.normalize(callAddress.getDialInNumber()));
										form.a("muc#roomconfig_conferenceid", 
												TextNormalizer.normalize(callAddress.getConferenceId()));
										form.a("muc#roomconfig_conferencebridgeid", 
												TextNormalizer.normalize(callAddress.getBridgeId()));
										form.a(
												"muc#roomconfig_conferencesecuritypin", 
												TextNormalizer.normalize(callAddress.getSecurityPin()));
										
										muc.a(form);
									} catch (Exception ex) {
										Logger2.error("com.belrito.xmpp.android.service", "", ex);
									}
									// save callId to the vcard space if it changed
									String newOwnCallId = callAddress.getCallId();
									String ownCallId = decodeOwnCallId(vCard.getOwnCallId());
									
									// An empty or null new call ID is always written, as an
									// encoded empty string, and published. A non-empty one is
									// written only when it differs from the decoded stored ID.
									if (TextUtils.isEmpty(newOwnCallId) || !newOwnCallId.equals(ownCallId)) {
										vCard.setOwnCallId(Base64.encodeToString(
												(newOwnCallId == null ? "" : newOwnCallId).getBytes(), Base64.NO_WRAP));
										publishVCard(vCard);
									}
									
								}
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
	
						}
					}.start();
					break;

				case 127:
					Logger2.debug("com.belrito.xmpp.android.service",
						"XMPP_COMMAND_UPDATE_MY_ROOM_NUMBER");
					final String ownRoomId = data
							.getString("xmpp_command_my_room_id_extra");
					
					new Thread() {
						@Override
						public void run() {
							try {
	
								ContactDirectory vCard = new ContactDirectory();
								synchronized (vCardLock) {
									vCard.loadOwnVCard(connection);
									// Replaces only the room ID, so the call ID and room info
									// already in the card are kept.
									vCard.setOwnRoomId(Base64.encodeToString(
											ownRoomId.getBytes(), Base64.NO_WRAP));
									publishVCard(vCard);
								}
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
	
						}
					}.start();
					break;

				case 128:
					new Thread() {
						@Override
						public void run() {
							// An empty room name does nothing. A room not stored locally is read
							// but neither saved nor reported.
							if (!TextUtils.isEmpty(room)) {
								try {
									org.jivesoftware.a.b.i roomInfo = 
											org.jivesoftware.a.b.e.a(connection, room);
									RoomDetails roomDetails = getRoom(room);
									if (roomDetails != null) {
										// c() true gives "persistent_room_type", otherwise
										// "add_hoc_room_type". The subject changes only when the
										// room info has a non-empty a().
										if (roomInfo.c()) {
											roomDetails.setRoomType("persistent_room_type");
										} else {
											roomDetails.setRoomType("add_hoc_room_type");
										}
										
										if (!TextUtils.isEmpty(roomInfo.a())) {
											roomDetails.setSubject(roomInfo
													.a());
										}
										CallAddress roomAddress = 
												new CallAddress();
										fillCallAddress(roomAddress, roomInfo);
										roomDetails.setCallAddress(roomAddress);
										// Saves id, name and owner again. The type, subject and
										// call address set above reach only the listeners.
										saveRoom(roomDetails.getId(), roomDetails.getName(), 
												roomDetails.getOwner());
										ArrayList<MessageListener> arrayList = 
												getListeners().getMessageListeners();
										for (MessageListener listener : arrayList) {
											listener.onRoomUpdated(roomDetails);
										}
									}
								} catch (Exception e) {
									Logger2.error("com.belrito.xmpp.android.service", "Failed to retrieve room info! ", e);
								}
							}
						}
					}.start();
					break;
					
				case 129:
					Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_GET_MY_ROOM_CALL_BRIDGE_DATA");
					new Thread() {
						@Override
						public void run() {
							try {
								BridgeSyncThread extendedInfoThread;
								// The flag true matches the one used right after login; the pubsub
								// listener passes false.
								extendedInfoThread = new BridgeSyncThread(context, 
										AccountManager2.this.connection, account, true, getPubSubService());
								extendedInfoThread.start();
							} catch (Exception e) {
							}
						}
					}.start();
					break;
					
				case 130:
					Logger2.debug("com.belrito.xmpp.android.service", "XMPP_COMMAND_SET_MY_ROOM_CALL_BRIDGE_DATA");
					// The text comes from setRoomBridgeData and is passed unchanged to
					// BridgeRegistrar on a new thread.
					final String data2publish = data.getString(
							"xmpp_command_my_room_call_bridge_extra");
					new Thread() {
						@Override
						public void run() {
							BridgeRegistrar registrar;
							registrar = new BridgeRegistrar(connection, 
									account, data2publish, getPubSubService());
							registrar.start();
						}
					}.start();
					break;
					
				case 131:
					new Thread() {
						@Override
						public void run() {
							String inviterName = null;
							try {
								org.jivesoftware.a.b.i roomInfo = 
										org.jivesoftware.a.b.e.a(
												connection, room);
								// The inviter name is "d(),e()" only when both values are
								// non-empty; otherwise, and when the lookup fails, listeners get
								// null.
								if (!TextUtils.isEmpty(roomInfo.d()) 
										&& !TextUtils.isEmpty(roomInfo.e())) {
									inviterName = roomInfo.d()
											+ "," + roomInfo
													.e();
								}
							} catch (Exception e) {
							}

							ArrayList<MessageListener> arrayList =
									getListeners().getMessageListeners();
							// setRoomBridgeListener's sibling requestGuestLink always puts 0 here,
							// so that is the event type listeners see from it.
							int eventType = data.getInt(
									"xmpp_command_guest_link_action_extra");
							for (MessageListener listener : arrayList) {
								listener.onGuestLinkChanged(inviterName, room, eventType);
							}
						}
					}.start();
					break;
					
				case 132:
					new Thread() {
						@Override
						public void run() {
							// The query text is fixed. Only the target room and type b change per
							// call.
							final org.jivesoftware.smack.c.d resetIq  =
									new org.jivesoftware.smack.c.d() {
								@Override
								public final String a() {
									return "<query xmlns=\"http://jabber.org/protocol/muc#owner\">"
											+ "<x xmlns=\"urn:xmpp:belrito:guestclient:reset\"/></query>";
								}
							};
							resetIq.q(room);
							resetIq.a(
									org.jivesoftware.smack.c.d.a_2.b);
							try {
								connection.a(resetIq);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
					
					break;
					
				case 133:
					new Thread() {
						@Override
						public void run() {
							// The answer goes to the sender of the original query with response
							// type 1 and the same room. Fields not copied stay at their defaults.
							GuestQueryExtension iq = new GuestQueryExtension();
							iq.a(org.jivesoftware.smack.c.d.a_2.c);
							iq.q(guestIq.d_());
							iq.setResponseType(1);
							iq.setMucRoom(guestIq.getMucRoom());
							try {
								connection.a(iq);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
					
					break;
					
				case 134:
					new Thread() {
						@Override
						public void run() {
							// Same as command 133 but with response type 2 and the guest's first
							// and last names.
							GuestQueryExtension iq = new GuestQueryExtension();
							iq.a(org.jivesoftware.smack.c.d.a_2.c);
							iq.q(guestIq.d_());
							iq.setResponseType(2);
							iq.setMucRoom(guestIq.getMucRoom());
							iq.setFirstName(guestIq.getFirstName());
							iq.setLastName(guestIq.getLastName());
							try {
								connection.a(iq);
							} catch (Exception e) {
								Logger2.error("com.belrito.xmpp.android.service", "", e);
							}
						}
					}.start();
					
					break;
					
				case 135:
					// Sent on the ServiceThread without a new thread, so later commands wait until
					// this send returns.
					try {
						CprExtension request = new CprExtension();
						request.a(org.jivesoftware.smack.c.d.a_2.a);
						connection.a(request);
					} catch (Exception e) {
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
					break;
					
				case 136:
					try {
						CprExtension request = new CprExtension();
						// The cast works because setCustomPresenceRules is the only sender of this
						// extra and puts an ArrayList<CprItem> in it.
						request.setItems((ArrayList<CprItem>) data.getSerializable("xmpp_command_custom_presence_rules_extra"));
						request.a(org.jivesoftware.smack.c.d.a_2.b);
						connection.a(request);
					} catch (Exception e) {
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
					break;
					
				case 137:
					try {
						MobileExtension request = new MobileExtension();
						// Commands 137 and 138 send the same packet type b, and setEnabled alone
						// decides the value.
						request.a(org.jivesoftware.smack.c.d.a_2.b);
						request.setEnabled(true);
						connection.a(request);
					} catch (Exception e) {
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
					break;
					
				case 138:
					try {
						MobileExtension request = new MobileExtension();
						request.a(
								org.jivesoftware.smack.c.d.a_2.b);
						request.setEnabled(false);
						connection.a(request);
					} catch (Exception e) {
						Logger2.error("com.belrito.xmpp.android.service", "", e);
					}
					break;

				default:
					break;
			}
		}
	}

	// ---- entry points used by the contact storage, pubsub, room bridge and XmppManager ----

	private final HashMap<String, String> contactKeys = new HashMap<String, String>();

	/** The mode whose marker tags presences sent by this client's own resource. */
	public static final class PresenceMode {
		/**
		 * The text that presences from this client's own resource carry.
		 */
		private final String statusMarker;

		PresenceMode(String statusMarker) {
			this.statusMarker = statusMarker;
		}

		public String getStatusMarker() {
			return statusMarker;
		}
	}

	public final ListenerRegistry getListenerRegistry() {
		return listeners;
	}

	public final Account2 getActiveAccount() {
		return mAccount;
	}

	public final ContactSyncManager getContactSyncManager() {
		return getExtendedManager();
	}

	public final PresenceMode getPresenceMode() {
		// A new object each call, made from "/" and the current resource. Example: resource
		// "mobile" gives "/mobile".
		return new PresenceMode("/" + mAccount.getResource());
	}

	/** Offline when invisible or without a live connection. */
	public final boolean isOffline() {
		// True when invisible, when there is no connection, or when connection.g() returns false.
		return isInvisible() || connection == null || !connection.g();
	}

	/** Sends the stored presence again after the published status changed. */
	public final void update() {
		// Posts the same presence command as resendStatus.
		resendStatus();
	}

	public final void update(RoomBridgeData bridgeData) {
		notifyRoomBridgeChanged(bridgeData);
	}

	/** Uploads a changed contact storage session (command 121). */
	public final void saveSession(ExtendedPresenceManager session) {
		requestStorageSync(session);
	}

	/** Fetches the stored contacts again; the sync manager then applies its queued changes. */
	public final void flushPending() {
		startExtendedSync();
	}

	/** Remembers the storage key of the contact whose first address is jid. */
	public final void updateContactKey(String jid, String key) {
		// Keys are lower-cased on both store and lookup, so the case of the JID does not matter.
		synchronized (contactKeys) {
			contactKeys.put(jid.toLowerCase(), key);
		}
	}

	public final String getContactKey(String jid) {
		synchronized (contactKeys) {
			return contactKeys.get(jid.toLowerCase());
		}
	}

	/** Hands the roster kept in the database to the message listeners again. */
	public final void refreshRoster() {
		// Reads the stored contacts of the current login and does not ask the server.
		ArrayList<ServiceInfo> infos = getServiceInfos(mAccount.getLogin());
		for (MessageListener listener : listeners.getMessageListeners()) {
			listener.onContactsLoaded(infos);
		}
	}

	/** Sends a packet on the live connection; dropped when there is none. */
	public final void sendPacket(org.jivesoftware.smack.c.f packet) {
		// Without a connection, or when g() is false, the packet is dropped without any error.
		if (connection != null && connection.g()) {
			connection.a(packet);
		}
	}

	/** Sends a group chat message to a joined room. */
	public final void sendRoomMessage(String roomJid, String body) {
		// The message type is groupchat and the body is the given text.
		org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e(roomJid, org.jivesoftware.smack.c.e.b.groupchat);
		message.d(body);
		sendPacket(message);
	}

	/** Sends a stored chat message to a contact and keeps it in the database. */
	public final void sendMessageTo(String who, QueryOptions qo, String to) {
		// The body comes from qo.getLabel(), and a non-null payload is passed to message.b. The
		// message is saved even when sendPacket dropped it.
		org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e(to, org.jivesoftware.smack.c.e.b.chat);
		message.d(qo.getLabel());
		if (qo.getPayload() != null) {
			message.b(qo.getPayload());
		}
		sendPacket(message);
		saveMessage(who, qo);
	}

	/** Accepts an IQ error answering a guest query: the guest withdrew. */
	static final class GuestDeclinedFilter implements org.jivesoftware.smack.b.f {
		final AccountManager2 accountManager;

		GuestDeclinedFilter(AccountManager2 manager) {
			this.accountManager = manager;
		}

		/**
		 * Accepts a GuestQueryExtension whose type is a_2.d. GuestRequestFilter accepts these
		 * packets too, so both listeners are called for them.
		 */
		public final boolean a(org.jivesoftware.smack.c.f packet) {
			return packet instanceof GuestQueryExtension
					&& ((GuestQueryExtension) packet).o() == org.jivesoftware.smack.c.d.a_2.d;
		}
	}

	static final class GuestDeclinedListener implements org.jivesoftware.smack.m {
		final AccountManager2 accountManager;

		GuestDeclinedListener(AccountManager2 manager) {
			this.accountManager = manager;
		}

		/**
		 * The cast relies on GuestDeclinedFilter being registered with this listener. Every
		 * ConferenceListener returned by getAll is told.
		 */
		public final void a(org.jivesoftware.smack.c.f packet) {
			GuestQueryExtension query = (GuestQueryExtension) packet;
			for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
				listener.onGuestDeclined(query);
			}
		}
	}

	/** Accepts an error message carrying a room invitation: the server refused to pass it on. */
	static final class ServerDeclinedFilter implements org.jivesoftware.smack.b.f {
		final AccountManager2 accountManager;

		ServerDeclinedFilter(AccountManager2 manager) {
			this.accountManager = manager;
		}

		/**
		 * Needs all three: a message, of type error, with an x element in namespace
		 * jabber:x:conference.
		 */
		public final boolean a(org.jivesoftware.smack.c.f packet) {
			return packet instanceof org.jivesoftware.smack.c.e
					&& ((org.jivesoftware.smack.c.e) packet).c() == org.jivesoftware.smack.c.e.b.error
					&& packet.g("x", "jabber:x:conference") != null;
		}
	}

	static final class ServerDeclinedListener implements org.jivesoftware.smack.m {
		final AccountManager2 accountManager;

		ServerDeclinedListener(AccountManager2 manager) {
			this.accountManager = manager;
		}

		public final void a(org.jivesoftware.smack.c.f packet) {
			// The filter has already checked the element, so the lookup finds it. Listeners get
			// invitation.d().
			org.jivesoftware.a.d_2 invitation = (org.jivesoftware.a.d_2) packet.g("x", "jabber:x:conference");
			for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
				listener.onServerDeclined(invitation.d());
			}
		}
	}


	// ---- filters, listeners and room workers registered by this service ----

	static final class SubscriptionFilter implements org.jivesoftware.smack.b.f {
	   final AccountManager2 accountManager;

	   SubscriptionFilter(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Accepts only presences of type subscribe, unsubscribe, subscribed or unsubscribed;
	    * a(packet) casts to a presence on that basis.
	    */
	   public final boolean a(org.jivesoftware.smack.c.f packet) {
	      boolean matches;
	      if (!(packet instanceof org.jivesoftware.smack.c.h)) {
	         matches = false;
	         return matches;
	      } else {
	         org.jivesoftware.smack.c.h presence = (org.jivesoftware.smack.c.h)packet;
	         if (!org.jivesoftware.smack.c.h.b.subscribe.equals(presence.c()) && !org.jivesoftware.smack.c.h.b.unsubscribe.equals(presence.c()) && !org.jivesoftware.smack.c.h.b.subscribed.equals(presence.c()) && !org.jivesoftware.smack.c.h.b.unsubscribed.equals(presence.c())) {
	            matches = false;
	            return matches;
	         } else {
	            matches = true;
	            return matches;
	         }
	      }
	   }
	}

	static final class ExtensionManagerListener implements org.jivesoftware.a.d.a_2 {
	   final AccountManager2 accountManager;

	   ExtensionManagerListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Turns a failure report into a(Exception). In state 3000 that gives onDisconnected, and in
	    * 2000 or 4000 onConnectionError.
	    */
	   public final void a() {
	      Logger2.logError("com.belrito.xmpp.android.service", "PING FAILED");
	      this.accountManager.a(new Exception("PING FAILED"));
	   }
	}

	/**
	 * Packet filter that accepts a CprExtension. It also accepts an IQ of type a_2.d that carries
	 * cprErrorCode in namespace urn:xmpp:belrito:cpr.
	 */
	static final class ContactsChangeFilter implements org.jivesoftware.smack.b.f {
	   final AccountManager2 accountManager;

	   ContactsChangeFilter(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   public final boolean a(org.jivesoftware.smack.c.f packet) {
	      if (packet instanceof CprExtension) {
	         return true;
	      } else if (packet instanceof org.jivesoftware.smack.c.d) {
	         org.jivesoftware.smack.c.d iq = (org.jivesoftware.smack.c.d)packet;
	         return iq.o() == org.jivesoftware.smack.c.d.a_2.d && iq.s().a("cprErrorCode", "urn:xmpp:belrito:cpr") != null;
	      } else {
	         return false;
	      }
	   }
	}

	static final class ContactsChangeListener implements org.jivesoftware.smack.m {
	   final AccountManager2 accountManager;

	   ContactsChangeListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Type a_2.d means the error form, and the listeners get onCprError. Any other packet is
	    * cast to CprExtension, which only the filter's first test allows.
	    */
	   public final void a(org.jivesoftware.smack.c.f packet) {
	      boolean isError = ((org.jivesoftware.smack.c.d)packet).o() == org.jivesoftware.smack.c.d.a_2.d;

	      for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
	         if (isError) {
	            listener.onCprError();
	         } else {
	            listener.onCprReceived(((CprExtension)packet).getItems());
	         }
	      }

	   }
	}

	static final class ConferenceInvitationListener implements org.jivesoftware.smack.m {
	   final AccountManager2 accountManager;

	   ConferenceInvitationListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Acts only when the invitation element is present and packet.s() returns null. It then
	    * calls b with invitation.d(), the sender and a null reason.
	    */
	   public final void a(org.jivesoftware.smack.c.f packet) {
	      org.jivesoftware.a.d_2 invitation = (org.jivesoftware.a.d_2) packet.g("x", "jabber:x:conference");
	      if (invitation != null && packet.s() == null) {
	         AccountManager2 manager = this.accountManager;
	         w connection = manager.connection;
	         manager.b(invitation.d(), packet.d_(), (String)null);
	      }

	   }
	}

	static final class GuestRequestFilter implements org.jivesoftware.smack.b.f {
	   final AccountManager2 accountManager;

	   GuestRequestFilter(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Accepts every GuestQueryExtension, including the ones GuestDeclinedFilter accepts.
	    */
	   public final boolean a(org.jivesoftware.smack.c.f packet) {
	      boolean matches;
	      if (packet instanceof GuestQueryExtension) {
	         matches = true;
	         return matches;
	      } else {
	         matches = false;
	         return matches;
	      }
	   }
	}

	static final class GuestRequestListener implements org.jivesoftware.smack.m {
	   final AccountManager2 accountManager;

	   GuestRequestListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Every ConferenceListener returned by getAll gets onGuestQuery.
	    */
	   public final void a(org.jivesoftware.smack.c.f packet) {
	      GuestQueryExtension query = (GuestQueryExtension)packet;

	      for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
	         listener.onGuestQuery(query);
	      }

	   }
	}

	static final class PubSubEventListener implements org.jivesoftware.smack.m {
	   final AccountManager2 accountManager;

	   PubSubEventListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Finds the stored data a pubsub event refers to by looking at the packet XML. A
	    * last-update element gives its text as the key, a status element gives "presence_storage",
	    * and "my-room-call-bridge" gives that name. Example: "<last-update>k1</last-update>" gives
	    * "k1". Packets that match none of these pass a null key to
	    * StorageFiles.isLastUploadChanged.
	    */
	   public final void a(org.jivesoftware.smack.c.f packet) {
	      String xml = packet.p();
	      // work out which stored data the packet refers to
	      String updateKey = null;
	      if (xml.contains("<last-update>")) {
	         updateKey = xml.substring(xml.indexOf("<last-update>") + "<last-update>".length(), xml.indexOf("</last-update>"));
	      } else if (xml.contains("<status>")) {
	         updateKey = "presence_storage";
	      } else if (xml.contains("my-room-call-bridge")) {
	         updateKey = "my-room-call-bridge";
	      }

	      // The presence republish starts only while mAccount.isLoggedIn() is false.
	      if ("presence_storage".equals(updateKey) && !this.accountManager.mAccount.isLoggedIn()) {
	         try {
	            (new PresenceStatusPublisher(this.accountManager.context, this.accountManager.connection, this.accountManager.mAccount, false, this.accountManager.getPubSubService())).start();
	         } catch (Exception error) {
	         }
	      } else if ("my-room-call-bridge".equals(updateKey)) {
	         try {
	            (new BridgeSyncThread(this.accountManager.context, this.accountManager.connection, this.accountManager.mAccount, false, this.accountManager.getPubSubService())).start();
	         } catch (Exception error) {
	         }
	      } else if (StorageFiles.isLastUploadChanged(this.accountManager.context, updateKey, this.accountManager.mAccount.getJid())) {
	         try {
	            (new ContactStorageSyncThread(this.accountManager.context, this.accountManager.connection, this.accountManager.mAccount, false, this.accountManager.getPubSubService())).start();
	         } catch (Exception error) {
	         }
	      }

	   }
	}

	static final class NodeInfoProvider implements org.jivesoftware.a.e_2 {
	   final AccountManager2 accountManager;

	   NodeInfoProvider(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Copies the features that i.a(connection).c() iterates into a new list for each call. It
	    * is registered under node "#" only for MUC accounts.
	    */
	   public final List<String> b() {
	      List<String> features = new ArrayList<>();
	      Iterator<String> iterator = org.jivesoftware.a.i.a(this.accountManager.connection).c();

	      while(iterator.hasNext()) {
	         features.add(iterator.next());
	      }

	      return features;
	   }

	   public final List<org.jivesoftware.a.c.i.a_2> a() {
	      return null;
	   }
	}

	/**
	 * Extension element "x" in namespace urn:xmpp:belrito:userinfo. a() and b() must match what c()
	 * writes.
	 */
	static final class OwnerInfoExtension implements org.jivesoftware.smack.c.g {
	   final AccountManager2 accountManager;
	   final Account2 account;

	   OwnerInfoExtension(AccountManager2 manager, Account2 account) {
	      this.accountManager = manager;
	      this.account = account;
	   }

	   /**
	    * The resource goes into firstname and the avatar URL into lastname, inserted as they are.
	    * Example: resource "phone" and avatar "a.png" give
	    * <firstname>phone</firstname><lastname>a.png</lastname>.
	    */
	   public final String c() {
	      String xml = "<x xmlns=\"urn:xmpp:belrito:userinfo\"><firstname>" + this.account.getResource() + "</firstname><lastname>" + this.account.getAvatarUrl() + "</lastname></x>";
	      return xml;
	   }

	   public final String a() {
	      return "x";
	   }

	   public final String b() {
	      return "urn:xmpp:belrito:userinfo";
	   }
	}

	/**
	 * Joins the room, invites each non-empty address in the list passed as extensionXmls, reads
	 * the room info and publishes the room. A null list joins without inviting, which closeRoom
	 * relies on.
	 */
	static final class RoomInviteThread extends Thread {
	   final AccountManager2 accountManager;
	   final String roomName;
	   final List extensionXmls;

	   RoomInviteThread(AccountManager2 manager, String roomName, List extensionXmls) {
	      super();
	      this.accountManager = manager;
	      this.roomName = roomName;
	      this.extensionXmls = extensionXmls;
	   }

	   public final void run() {
	      // Prepares a Looper for this thread without calling loop, so the thread ends when run
	      // returns.
	      Looper.prepare();
	      Account2 account = this.accountManager.getAccount();
	      org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(this.accountManager.connection, this.roomName);

	      try {
	         // The join passes the JID, resource, avatar URL and the value of v.b().
	         room.a(account.getJid(), account.getResource(), account.getAvatarUrl(), v.b());
	      } catch (Exception joinError) {
	         boolean registrationRequired = false;
	         if (joinError instanceof XMPPException) {
	            XMPPException xmppError = (XMPPException)joinError;
	            // error code 350 is reported to the listeners without a second attempt
	            if (xmppError.getXMPPError() != null && xmppError.getXMPPError().getCode() == 350) {
	               for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
	                  listener.onRoomJoinFailed(this.roomName, false);
	               }

	               return;
	            }
	         }

	         try {
	            Logger2.logError("com.belrito.xmpp.android.service", joinError.getMessage());
	            // Any other join failure retries through configureRoom, which joins with the room
	            // password and configures the room. If that fails too, the message text decides
	            // whether registration-required is reported.
	            AccountManager2.configureRoom(account, room);
	         } catch (Exception retryError) {
	            Logger2.logError("com.belrito.xmpp.android.service", retryError.getMessage());
	            if (retryError.getMessage() != null && retryError.getMessage().contains("registration-required(407)")) {
	               registrationRequired = true;
	            }

	            for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
	               listener.onRoomJoinFailed(this.roomName, registrationRequired);
	            }

	            return;
	         }
	      }

	      if (this.extensionXmls != null) {
	         for (String address : (List<String>)this.extensionXmls) {
	            if (!TextUtils.isEmpty(address)) {
	               // Each invitee gets its own message with an invitation for room.a(). A failed
	               // send is ignored and the loop goes on.
	               org.jivesoftware.a.d_2 invitation = new org.jivesoftware.a.d_2(room.a());
	               org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e(address);
	               message.a(invitation);

	               try {
	                  room.a(message);
	               } catch (Exception sendError) {
	               }
	            }
	         }
	      }

	      org.jivesoftware.a.b.i roomInfo = null;

	      try {
	         roomInfo = org.jivesoftware.a.b.e.a(this.accountManager.connection, this.roomName);
	      } catch (Exception infoError) {
	         Logger2.logException("com.belrito.xmpp.android.service", "Failed to retrieve room info! ", infoError);
	      }

	      RoomDetails details = new RoomDetails();
	      details.setRoom(room);
	      details.setRoomName(this.roomName);
	      // Members-only is checked before persistent; missing room info gives the ad hoc type.
	      if (roomInfo != null && roomInfo.b()) {
	         details.setRoomType("members_only_room_type");
	      } else if (roomInfo != null && roomInfo.c()) {
	         details.setRoomType("persistent_room_type");
	      } else {
	         details.setRoomType("add_hoc_room_type");
	      }

	      if (roomInfo != null && !TextUtils.isEmpty(roomInfo.a())) {
	         details.setDescription(roomInfo.a());
	      }

	      this.accountManager.publishRoom(details, account);
	   }
	}

	/**
	 * Joins and configures the room through configureRoom, then invites each non-empty address.
	 * Any failure before or during the invites reports onRoomJoinFailed and skips publishRoom; on
	 * success the room is published as ad hoc.
	 */
	static final class RoomMembersThread extends Thread {
	   final AccountManager2 accountManager;
	   final String roomName;
	   final List extensionXmls;

	   RoomMembersThread(AccountManager2 manager, String roomName, List extensionXmls) {
	      super();
	      this.accountManager = manager;
	      this.roomName = roomName;
	      this.extensionXmls = extensionXmls;
	   }

	   public final void run() {
	      Looper.prepare();
	      Account2 account = this.accountManager.getAccount();
	      org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(this.accountManager.connection, this.roomName);

	      try {
	         AccountManager2.configureRoom(account, room);
	         if (this.extensionXmls != null) {
	            for (String address : (List<String>)this.extensionXmls) {
	               if (!TextUtils.isEmpty(address)) {
	                  org.jivesoftware.a.d_2 invitation = new org.jivesoftware.a.d_2(room.a());
	                  org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e(address);
	                  message.a(invitation);

	                  try {
	                     room.a(message);
	                  } catch (Exception sendError) {
	                  }
	               }
	            }
	         }
	      } catch (Exception joinError) {
	         Logger2.logError("com.belrito.xmpp.android.service", joinError.getMessage());
	         // registration-required is detected only from the exception message text.
	         boolean registrationRequired = joinError.getMessage() != null && joinError.getMessage().contains("registration-required(407)");

	         for (ConferenceListener listener : this.accountManager.getListeners().getAll()) {
	            listener.onRoomJoinFailed(this.roomName, registrationRequired);
	         }

	         return;
	      }

	      RoomDetails details = new RoomDetails();
	      details.setRoom(room);
	      details.setRoomName(this.roomName);
	      details.setRoomType("add_hoc_room_type");
	      this.accountManager.publishRoom(details, account);
	   }
	}

	static final class RoomUpdateThread extends Thread {
	   final AccountManager2 accountManager;
	   final String roomName;
	   final String secondaryRoomName;

	   /**
	    * The only constructor sets secondaryRoomName to null, so updateOwnRoom gets null as the
	    * expected room and returns false whenever the own card already names a room.
	    */
	   RoomUpdateThread(AccountManager2 manager, String roomName) {
	      super();
	      this.accountManager = manager;
	      this.roomName = roomName;
	      this.secondaryRoomName = null;
	   }

	   /**
	    * Joins, configures the room as persistent, not public, non-anonymous and with no history
	    * fetch, then records it as the own room. When the card already names another room it calls
	    * room.a("", "") on the new room and returns. Errors are only logged.
	    */
	   public final void run() {
	      Looper.prepare();
	      Account2 account = this.accountManager.getAccount();
	      org.jivesoftware.a.b.e room = new org.jivesoftware.a.b.e(this.accountManager.connection, this.roomName);

	      try {
	         room.a(account.getJid(), account.getResource(), account.getAvatarUrl());
	         ArrayList<String> anonymity = new ArrayList<>();
	         anonymity.add("nonanonymous");
	         org.jivesoftware.a.b_2 form = room.d().c();
	         form.a("muc#maxhistoryfetch", "0");
	         form.a("muc#roomconfig_publicroom", false);
	         form.a("muc#roomconfig_persistentroom", true);
	         form.a("muc#roomconfig_anonymity", anonymity);
	         room.a(form);
	         boolean configured = this.accountManager.updateOwnRoom(this.roomName, this.secondaryRoomName);
	         // room.c() is called whether or not the own room was recorded.
	         room.c();
	         if (!configured) {
	            room.a("", "");
	            return;
	         }

	         if (!TextUtils.isEmpty(this.secondaryRoomName)) {
	            new org.jivesoftware.a.b.e(this.accountManager.connection, this.secondaryRoomName).a("", "");
	         }

	      } catch (Exception error) {
	         Logger2.logError("com.belrito.xmpp.android.service", error.getMessage());
	      }
	   }
	}

	static final class UniqueRoomFilter implements org.jivesoftware.smack.b.f {
	   final AccountManager2 accountManager;

	   UniqueRoomFilter(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Accepts every UniqueExtension; UniqueRoomListener handles the reply.
	    */
	   public final boolean a(org.jivesoftware.smack.c.f packet) {
	      boolean matches;
	      if (packet instanceof UniqueExtension) {
	         matches = true;
	         return matches;
	      } else {
	         matches = false;
	         return matches;
	      }
	   }
	}

	static final class UniqueRoomListener implements org.jivesoftware.smack.m {
	   final AccountManager2 accountManager;

	   UniqueRoomListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Builds the room name from the server's unique value, a marker and the account JID bytes
	    * in hex, followed by "@" and mucService. Example: unique "u1" and JID "ab", bytes 0x61
	    * 0x62, give "u1-unique-6162@" plus the service. The "-myroom-" marker starts the own-room
	    * setup; otherwise the saved users are invited.
	    */
	   public final void a(org.jivesoftware.smack.c.f packet) {
	      UniqueExtension unique = (UniqueExtension)packet;

	      try {
	         // The entry is removed, so a second reply for the same key finds null and creates a
	         // room without invitees.
	         ArrayList roomTypes = (ArrayList)this.accountManager.roomUsers.remove(packet.q());
	         if (roomTypes != null && roomTypes.contains("-myroom-")) {
	            String myRoom = unique.getUnique() + "-myroom-" + String.format("%x", new BigInteger(this.accountManager.getAccount().getJid().getBytes())) + "@" + this.accountManager.mucService;
	            this.accountManager.startRoomUpdate(myRoom);
	            return;
	         }

	         String uniqueRoom = unique.getUnique() + "-unique-" + String.format("%x", new BigInteger(this.accountManager.getAccount().getJid().getBytes())) + "@" + this.accountManager.mucService;
	         this.accountManager.startRoomInvite(uniqueRoom, roomTypes);
	         return;
	      } catch (Exception error) {
	         error.printStackTrace();
	      }

	   }
	}

	static final class AllPacketsFilter implements org.jivesoftware.smack.b.f {
	   final AccountManager2 accountManager;

	   AllPacketsFilter(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Accepts every packet, so the traffic listener sees all incoming traffic.
	    */
	   public final boolean a(org.jivesoftware.smack.c.f packet) {
	      return true;
	   }
	}

	static final class IncomingTrafficListener implements org.jivesoftware.smack.m {
	   final AccountManager2 accountManager;

	   IncomingTrafficListener(AccountManager2 manager) {
	      this.accountManager = manager;
	   }

	   /**
	    * Logs incoming packets with the flag false, and only while the account reports
	    * isConnected.
	    */
	   public final void a(org.jivesoftware.smack.c.f packet) {
	      if (this.accountManager.getAccount().isConnected()) {
	         TrafficLogger.logTraffic(packet, false);
	      }

	   }
	}
}
