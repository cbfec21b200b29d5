/*
 * Keeps the chat (XMPP) login as an int state machine and runs login, logout, pause, resume,
 * suspend and automatic reconnection around it. Public calls such as connect, onPause, onResume,
 * suspend and logout set connectionState and start login or logout on worker threads. The XMPP
 * layer then reports back through the ConnectionStateCallback methods, which pick the next state
 * from the current one and notify the ConnectionListener and ConnectionStateListener lists. A
 * network-change receiver, registered after a successful first login, and a backoff
 * ReconnectThread retry the login and the chat push registration. connectionState, pnChatState and
 * reconnectDelay are shared by all these threads; some transitions hold the manager's lock and
 * others rely only on volatile reads.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.listeners.LoginCallback;
import com.belrito.android.common.listeners.ConnectionListener;
import com.belrito.android.common.push.PushTokenManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.support.Logger2;
import com.belrito.ums.UmsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Passes itself to XmppManager.startXmpp as the callback, so login results come back to the same
 * instance that started the login.
 */
public class ConnectionManager implements ConnectionStateCallback 
{
	private final static String logTag = Logger2.getTag(ConnectionManager.class);

	// connection states
	private static final int CONNECTING = 0;
	/**
	 * States are only compared for equality and never ordered, so the gaps in the numbering have
	 * no effect.
	 */
	private static final int CONNECTED = 1;
	private static final int DISCONNECTED = 3;
	private static final int RECONNECTING = 5;
	private static final int DISCONNECTING = 7;
	private static final int AWAITING_RESPONSE_NETWORK_CHANGE = 9;
	private static final int DISCONNECTING_SUSPENDING = 11;
	private static final int RESUMING = 13;
	private static final int DISCONNECTED_PAUSED = 15;
	private static final int SUSPENDED = 17;
	private static final int CONNECTING_PAUSED = 19;
	
	private ClientCommonApplication application;

	/**
	 * Supplied by the caller and iterated without a lock; being copy-on-write, it can change while
	 * a notification loop runs.
	 */
	private CopyOnWriteArrayList<ConnectionListener> connectionListeners;
	/**
	 * Guarded by its own monitor wherever it is touched; addListener rejects duplicates, and
	 * nothing here removes entries.
	 */
	final private ArrayList<ConnectionStateListener> listeners = new ArrayList<ConnectionStateListener>();
	private ConnectivityManager connectivityManager;
	private NetworkChangeReceiver networkReceiver;

	/**
	 * Written from caller threads, login and logout threads, receiver threads and the reconnect
	 * thread; only some paths hold the manager's lock, so a read followed by a write, as in
	 * suspend, is not atomic.
	 */
	private volatile int connectionState = DISCONNECTED;
	/**
	 * Chat push registration state, using the same constants; the ReconnectThread retries push
	 * only while this is DISCONNECTED.
	 */
	private volatile int pnChatState = DISCONNECTED;
	/**
	 * Non-null only while a reconnect thread runs; it is set and cleared only under the manager's
	 * lock in startReconnectThread and stopReconnectThread.
	 */
	private ReconnectThread reconnectThread;
	private CopyOnWriteArrayList<LoginCallback> unauthorisedListeners;
	/**
	 * Handed to startXmpp. It starts at 10 000 ms and doubles on each failure up to 60 000 ms. It
	 * is reset to 10 000 ms on connect and on disconnect.
	 */
	private int reconnectDelay = 1 * 10 * 1000;

	/**
	 * Keeps references to the caller's lists. The receiver is created here but registered only in
	 * onConnectionReady.
	 */
	public ConnectionManager(CopyOnWriteArrayList<ConnectionListener> listener, CopyOnWriteArrayList<LoginCallback> unauthorisedListener)
	{
		application = ClientCommonApplication.getInstance();
		connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.connectionListeners = listener;
		this.unauthorisedListeners = unauthorisedListener;
		networkReceiver = new NetworkChangeReceiver();
	}

	public final void addListener(ConnectionStateListener listener)
	{
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Leaves connectionState as it is, so the outcome depends on the state already set, for
	 * example CONNECTING from markIdle. Without the chat function it reports a failure at once.
	 */
	public final void connect() 
	{
		if (ClientCommonApplication.hasFunctionChat2()) {
			loginXmpp(false);
		}
		else
			onConnectionFailed();
	}

	/**
	 * Asks UMS for the feature list to decide on presence aggregation. When requestFeatures
	 * returns true, the callback logs in. Otherwise, or after any swallowed exception, it logs in
	 * here with aggregation off.
	 */
	private void loginXmpp(final boolean background)
	{
		ClientCommonApplication.getInstance().initBackgroundServices();

		boolean isPresenceAggregationEnabled = false;

		if (ClientCommonApplication.getInstance().getUserConfig().isUmsEnabled()) {

			try {
				final UmsClient pushManger = ClientCommonApplication.getInstance().getPushManager().getUmsClient();
				UmsClient.UmsCallback featureCallback = new UmsClient.UmsCallback() {
					@Override
					public final void onResult(int code, UmsClient.UmsStatus status, final Object response)
					{
						// The result is handled on a new thread, which starts another thread
						// through loginInBackground.
						new Thread() {
							@Override
							public final void run()
							{
								boolean isPresenceAggregation = false;

								// look up the "presence aggregation" entry of the system features
								if (response instanceof UmsClient.FeatureResponse) {
									UmsClient.FeatureResponse featureResponse = (UmsClient.FeatureResponse) response;
									List<UmsClient.FeatureResponse.Feature> systemFeatures = null;
									if (featureResponse.features != null) {
										systemFeatures = featureResponse.features.get("system");
									}

									UmsClient.FeatureResponse.Feature aggregationFeature = null;
									if (systemFeatures != null) {
										for (UmsClient.FeatureResponse.Feature feature : systemFeatures) {
											// The name match is exact and case-sensitive, and the
											// first matching entry wins.
											if (feature.name.equals("presence aggregation")) {
												aggregationFeature = feature;
												break;
											}
										}
									}

									if (aggregationFeature != null && aggregationFeature.enabled) {
										isPresenceAggregation = true;
									}
								}

								loginInBackground(background, isPresenceAggregation);
							}
						}.start();
					}
				};

				// True means the callback will log in later, so returning here avoids a second
				// login.
				if (pushManger.requestFeatures(featureCallback)) {
					return;
				}
			} catch (Exception e) {

			}
		}

		Logger2.warn(logTag, "[reconnect] loginXMPP - can't check for presence aggregation");

		loginInBackground(background, isPresenceAggregationEnabled);
	}

	private void loginInBackground(final boolean background, final boolean isPresenceAggregationEnabled)
	{
		// Each call starts its own thread and passes the reconnectDelay value current at that
		// moment.
		new Thread("loginXMPPThread") {
			@Override
			public void run()
			{
				Logger2.info(logTag, "[reconnect] loginXMPP");
				final XmppManager xmppManager = application.getSipManager();
				xmppManager.startXmpp(ConnectionManager.this, reconnectDelay, background, isPresenceAggregationEnabled);
			}
		}.start();

	}

	/**
	 * Changes only the field; it notifies no one and leaves any reconnect thread running.
	 */
	public final void resetState() 
	{
		this.connectionState = DISCONNECTED;
	}

	public final void suspend() 
	{
		// Taken before the state is overwritten. It is true while a login is in flight, and then
		// logoutXmpp reports no simulated disconnect when no XMPP session is active.
		boolean connected = connectionState == CONNECTING
				|| connectionState == RECONNECTING
				|| connectionState == RESUMING
				|| connectionState == AWAITING_RESPONSE_NETWORK_CHANGE;

		// With this state, onDisconnected or onConnectionFailed ends in SUSPENDED, and the
		// ReconnectThread does not try to log in.
		connectionState = DISCONNECTING_SUSPENDING;

		for (ConnectionListener cl : connectionListeners) {
			cl.onSuspend();
		}

		logoutXmpp(connected);
	}

	public final void pauseForNetwork() 
	{
		// The login's result is reported through onNetworkChangeConnected or onNetworkChangeFailed
		// from onConnected or onConnectionFailed.
		connectionState = AWAITING_RESPONSE_NETWORK_CHANGE;

		for (ConnectionListener cl : connectionListeners) {
			cl.onNetworkChangePending();
		}
		loginXmpp(true);
	}

	public synchronized final void onPause() 
	{
		// CONNECTED logs out. DISCONNECTED becomes CONNECTING_PAUSED. A login in flight becomes
		// DISCONNECTED_PAUSED without logout, so a later onConnected logs out. CONNECTING and
		// other states stay unchanged.
		if (connectionState == CONNECTED)
		{
			connectionState = DISCONNECTED_PAUSED;
			// If no session is active, the simulated onDisconnected turns DISCONNECTED_PAUSED into
			// CONNECTING_PAUSED.
			logoutXmpp(false);
		}
		else if (connectionState == DISCONNECTED)
		{
			connectionState = CONNECTING_PAUSED;
		}
		else if (connectionState == RESUMING
					|| connectionState == AWAITING_RESPONSE_NETWORK_CHANGE
					|| connectionState == RECONNECTING)
		{
			connectionState = DISCONNECTED_PAUSED;
		}
	}

	public synchronized final void onResume() 
	{
		// CONNECTING_PAUSED has nothing pending, so a login starts here.
		if (connectionState == CONNECTING_PAUSED)
		{
			connectionState = RESUMING;
			loginXmpp(true);
		}
		else if (connectionState == DISCONNECTED_PAUSED)
		{
			// A logout or login is still pending. Its callback finishes the resume: onDisconnected
			// logs in again, and onConnected moves to CONNECTED.
			connectionState = RESUMING;
		}

	}

	public final void logout() 
	{
		boolean connected = connectionState == CONNECTING
				|| connectionState == RECONNECTING
				|| connectionState == RESUMING
				|| connectionState == AWAITING_RESPONSE_NETWORK_CHANGE;

		// DISCONNECTING lets onConnectionLost and onDisconnected complete the logout. It also
		// stops reconnectXmpp and the network handler from reconnecting.
		connectionState = DISCONNECTING;

		logoutXmpp(connected);

		try {
			// Android throws IllegalArgumentException for a receiver that was never registered,
			// for example when the first login failed; that exception is ignored.
			application.unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException e) {
		}

		ChatManager.getInstance().clearAll();

		// With chat push, the stored restore info is cleared and push is deregistered. Otherwise
		// the UMS client is detached from the push manager before it is released.
		if (application.getUserConfig().isChatPushEnabled()) {
			AppPreferences.clearRestoreInfo();

			unregisterPush();
		} else {
			try {
				final UmsClient pnm = application.getPushManager().getUmsClient();
				if (pnm != null) {
					application.getPushManager().clearUmsClient();
					pnm.release();
				}
			} catch (Exception e) {
			}

		}
	}

	private void logoutXmpp(final boolean apiDisconnected) 
	{
		// Runs on the calling thread before the logout thread starts, so a running retry loop
		// cannot log back in afterwards.
		stopReconnectThread();

		new Thread("logoutXMPPThread") {
			@Override
			public void run() 
			{
				Logger2.debug(logTag, "[reconnect] logoutXMPP");
				XmppManager xmppManager = application.getSipManager();

				// With no active session there is nothing to stop, so the disconnect is reported
				// locally unless a login was in flight.
				if (application.isSipProfileActive()) {
					xmppManager.stopXmpp();
				} else {
					//simulate disconnection by XMPP
					if (!apiDisconnected) {
						onDisconnected();
					}
				}
			}
		}.start();
	}

	private synchronized void reconnectXmpp() 
	{
		// No reconnect is attempted while logging out, paused or suspending.
		if (ClientCommonApplication.hasFunctionChat2() && connectionState != DISCONNECTING &&
				connectionState != DISCONNECTED_PAUSED && connectionState != DISCONNECTING_SUSPENDING) {

			Logger2.debug(logTag, "[reconnect] reconnectXMPP");
			// AWAITING_RESPONSE_NETWORK_CHANGE is kept so the outcome is still reported as a
			// network-change result.
			if (connectionState != AWAITING_RESPONSE_NETWORK_CHANGE) {
				connectionState = RECONNECTING;
			}
			loginXmpp(true);
		}
	}

	@Override
	public final void onConnectionLost() 
	{
		Logger2.info(logTag, "[reconnect] onXMPPConnectionLost");
		// A drop from CONNECTED starts the retry loop. A drop during a login attempt counts as a
		// failed attempt. During logout it completes the logout. Other states ignore it.
		if (connectionState == CONNECTED) 
		{
			connectionState = DISCONNECTED;

			ChatManager.getInstance().pauseGroupChats();

			refreshConnection();

			if (ClientCommonApplication.hasFunctionChat2()) {
				ClientCommonApplication.getInstance().getRingManager().onConnectionLost();
			}

			startReconnectThread();
		}
		else if (connectionState == CONNECTING
				|| connectionState == RECONNECTING
				|| connectionState == RESUMING
				|| connectionState == AWAITING_RESPONSE_NETWORK_CHANGE) 
		{
			onConnectionFailed();
		}
		else if (connectionState == DISCONNECTING) 
		{
			onDisconnected();
		}
	}

	/**
	 * called when it's a reconnect.
	 */
	@Override
	public final void onReconnected() 
	{
		// Sets CONNECTED whatever the prior state. Unlike onConnected, it notifies no listeners
		// and leaves reconnectDelay unchanged.
		Logger2.info(logTag, "[reconnect] onXMPPReconnected");
		connectionState = CONNECTED;

		application.getInCallHandler().reload();
		ChatManager.getInstance().leaveGroupRooms();
	}

	/**
	 * When the user paused, suspended or logged out meanwhile, the new connection is unwanted, so
	 * it logs out and returns without notifying. CONNECTED and CONNECTING_PAUSED fall through
	 * unchanged and still notify.
	 */
	@Override
	public final void onConnected() 
	{
		Logger2.info(logTag, "[reconnect] onXMPPConnected");

		reconnectDelay = 1 * 10 * 1000;

		// Only the first-login path calls onConnectionReady, which registers the network receiver
		// and starts push handling.
		if (connectionState == CONNECTING)
		{
			connectionState = CONNECTED;
			Logger2.info(logTag, "[reconnect] onXMPPConnected - connected");

			if (application.getUserConfig().isChatPushEnabled() && !TextUtils.isEmpty(AppPreferences.getPushUmsToken())) {
				pnChatState = CONNECTED;
			}

			onConnectionReady();
		}
		else if (connectionState == RECONNECTING)
		{
			Logger2.debug(logTag, "[reconnect] xmpp reconnected");
			connectionState = CONNECTED;
			ChatManager.getInstance().leaveGroupRooms();
		}
		else if (connectionState == AWAITING_RESPONSE_NETWORK_CHANGE)
		{
			connectionState = CONNECTED;

			for (ConnectionListener listener : connectionListeners)
			{
				listener.onNetworkChangeConnected();
			}
			ChatManager.getInstance().leaveGroupRooms();
		}
		else if (connectionState == RESUMING)
		{
			connectionState = CONNECTED;

			ChatManager.getInstance().leaveGroupRooms();
		}
		else if (connectionState == DISCONNECTED_PAUSED ||
				 connectionState == DISCONNECTED ||
				 connectionState == DISCONNECTING ||
				 connectionState == DISCONNECTING_SUSPENDING ||
				 connectionState == SUSPENDED ) 
		{
			logout();
			return;
		}

		for (ConnectionListener cl : connectionListeners)
		{
			cl.onConnectionStateChanged();
		}

		application.onXmppConnected();

		application.getInCallHandler().reload();
	}

	@Override
	public final void onConnectionFailed() 
	{
		// Backoff: 10 000 becomes 20 000, then 40 000, then 80 000, which is capped to 60 000.
		reconnectDelay *= 2;

		if (reconnectDelay > 60 * 1000) {
			reconnectDelay = 60 * 1000;
		}

		Logger2.info(logTag, "[reconnect] onXMPPConnectionFailed");

		// A failed first login still calls onConnectionReady; with state DISCONNECTED, only the
		// login-completed listeners run. Retry states start the reconnect thread, and a paused
		// state becomes CONNECTING_PAUSED so onResume logs in.
		if (connectionState == CONNECTING)
		{
			connectionState = DISCONNECTED;
			onConnectionReady();
		}
		else if (connectionState == RECONNECTING)
		{
			Logger2.debug(logTag, "[reconnect] xmpp reconnect failed");
			connectionState = DISCONNECTED;
			startReconnectThread();
		}
		else if (connectionState == AWAITING_RESPONSE_NETWORK_CHANGE)
		{
			connectionState = DISCONNECTED;

			for (ConnectionListener cl : connectionListeners) {
				cl.onNetworkChangeFailed();
			}
			startReconnectThread();
		}
		else if (connectionState == RESUMING)
		{
			connectionState = DISCONNECTED;
			startReconnectThread();
		}
		else if (connectionState == DISCONNECTED_PAUSED)
		{
			connectionState = CONNECTING_PAUSED;
		}
		else if (connectionState == DISCONNECTING_SUSPENDING) {
			connectionState = SUSPENDED;
		}

		refreshConnection();
	}

	@Override
	public final void onUnauthorised() 
	{
		Logger2.info(logTag, "[reconnect] onConnectionUnauthorised");

		// Like onConnectionFailed, but it starts no reconnect thread and leaves reconnectDelay
		// unchanged. A first login also tells the unauthorised listeners, after the
		// login-completed listeners.
		if (connectionState == CONNECTING) 
		{
			connectionState = DISCONNECTED;
			onConnectionReady();
			for (LoginCallback cl : unauthorisedListeners) {
				cl.onUnauthorised();
			}
		}
		else if (connectionState == RECONNECTING)
		{
			Logger2.debug(logTag, "[reconnect] xmpp reconnect failed");
			connectionState = DISCONNECTED;
		}

		// This is a separate if, not else-if. The first chain only leaves DISCONNECTED, which none
		// of these branches match.
		if (connectionState == AWAITING_RESPONSE_NETWORK_CHANGE)
		{
			connectionState = DISCONNECTED;

			for (ConnectionListener cl : connectionListeners) {
				cl.onNetworkChangeFailed();
			}
		}
		else if (connectionState == RESUMING)
		{
			connectionState = DISCONNECTED;
		}
		else if (connectionState == DISCONNECTED_PAUSED)
		{
			connectionState = CONNECTING_PAUSED;
		}

		refreshConnection();
	}


	@Override
	public final void onDisconnected() 
	{
		Logger2.info(logTag, "[reconnect] onXMPPDisconnected");

		// Every disconnect resets the backoff and clears the XMPP manager's connection before the
		// state is examined.
		reconnectDelay = 1 * 10 * 1000;

		application.getSipManager().clearConnection();

		if (connectionState == DISCONNECTING_SUSPENDING)
		{
			connectionState = SUSPENDED;
		}
		else if (connectionState == DISCONNECTED_PAUSED)
		{
			connectionState = CONNECTING_PAUSED;
		}
		else if (connectionState == RESUMING)
		{
			loginXmpp(true);
		}
		else if (connectionState != DISCONNECTING)
		{
			onConnectionLost();
			return;
		} 
		else 
		{
			// Only DISCONNECTING ends here, completing the logout for RingManager and the
			// ConnectionStateListeners.
			connectionState = DISCONNECTED;

			application.getRingManager().onLoggedOut();

			synchronized (this.listeners) {
				for (ConnectionStateListener listener : this.listeners) {
					listener.onLogoutCompleted();
				}
			}
		}

		ChatManager.getInstance().clearPendingGroupChats();

		refreshConnection();
	}

	private void onConnectionReady()
	{
		// Runs when the first login attempt ends, whether it succeeded, failed or was
		// unauthorised. The lock order is the manager and then listeners.
		synchronized (this) 
		{
			if (connectionState == CONNECTED)
			{
				application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

				if (application.getUserConfig().isChatPushEnabled()) {
					// Whatever the token check gives, this ends in CONNECTING. isChatPnConnected
					// stays false until setChatPnConnected, and resetChatPn returns it to
					// DISCONNECTED so the reconnect thread retries.
					pnChatState = TextUtils.isEmpty(AppPreferences.getPushUmsToken()) ? DISCONNECTED
							: CONNECTED;

					if (pnChatState == CONNECTED) {
						try {
							// Called only for its side effect; the result is discarded and
							// exceptions are ignored.
							application.getPushManager().getUmsClient();
						} catch (Exception e) {

						}
					}

					PushTokenManager.sendDeregistrationAsync();

					pnChatState = CONNECTING;
				}

			}

			synchronized (this.listeners)
			{
				for (ConnectionStateListener listener : this.listeners)
				{
					listener.onLoginCompleted();
				}
			}

		}
	}

	public final boolean isInactive()
	{
		// True while a login attempt is in flight.
		return connectionState == RECONNECTING
					|| connectionState == RESUMING
					|| connectionState == AWAITING_RESPONSE_NETWORK_CHANGE
					|| connectionState == CONNECTING;
	}

	private void refreshConnection() {
		// Run after every failure, unauthorised result or disconnect, so calls and chats are reset
		// before listeners read the new state.
		application.getInCallHandler().reset();

		ChatManager.getInstance().resetAllChats();

		for (ConnectionListener cl : connectionListeners) {
			cl.onConnectionStateChanged();
		}
	}

	public final boolean isChatPnConnected() 
	{
		return pnChatState == CONNECTED;
	}

	public final void setChatPnConnected()
	{
		pnChatState = CONNECTED;
	}

	public final void resetChatPn()
	{
		// DISCONNECTED makes the reconnect thread see chat push as disconnected when chat push is
		// enabled.
		pnChatState = DISCONNECTED;
		startReconnectThread();

	}

	public final boolean isIdle()
	{
		// True only in CONNECTING, the state markIdle sets.
		return (connectionState == CONNECTING);
	}

	public final boolean isDisconnected() 
	{
		return connectionState == DISCONNECTED;
	}

	public final boolean isOnline()
	{
		return connectionState == CONNECTED;
	}

	public final boolean isSessionEstablished()
	{
		// Same result as isOnline.
		return isOnline();
	}

	public final boolean isRegistering()
	{
		// Same result as isInactive.
		return isInactive();
	}

	public final void markIdle() 
	{
		// Puts the next onConnected, onConnectionFailed or onUnauthorised on the first-login path.
		this.connectionState = CONNECTING;
	}

	/**
	 * Unregister push notification
	 */
	public final void unregisterPush() 
	{

		// While chat push stays enabled, a running ReconnectThread would treat this as
		// disconnected and send again.
		pnChatState = DISCONNECTED;

		PushTokenManager.sendDeregistrationIfRegisteredAsync();
	}

	private synchronized void startReconnectThread()
	{
		Logger2.info(logTag, "[reconnect] startReconnectThread");

		// No-op when a thread already runs or the application is not logged in.
		if (reconnectThread == null && application.isLoggedIn())
		{
			reconnectThread = new ReconnectThread();
			reconnectThread.start();
		}
	}

	private synchronized void stopReconnectThread() 
	{
		Logger2.info(logTag, "[reconnect] stopReconnectThread");

		// Only sets the stop flag and interrupts the thread; it may still finish its current pass.
		if (reconnectThread != null) {
			reconnectThread.requestStop();
			reconnectThread = null;
		}
	}

	public final void refreshNetworkState() {
		synchronized (this) {
			// Runs the check on the calling thread, and only when no reconnect thread runs and no
			// XMPP session is active.
			if (reconnectThread == null && ClientCommonApplication.hasFunctionChat2() && !application.isSipProfileActive()) {
				networkReceiver.handleNetworkChange();
			}
		}
	}

	/**
	 * Starts with a null id and false, so the first check always counts as a change:
	 * "".equals(null) is false.
	 */
	private final class NetworkChangeReceiver extends BroadcastReceiver 
	{
		private String lastNetworkId = null;
		private boolean lastNetworkConnected = false;

		public NetworkChangeReceiver() 
		{
			ClientCommonApplication.getInstance().initBackgroundServices();
		}

		@Override
		public final void onReceive(Context context, Intent intent) 
		{
			// The handling runs off the broadcast thread because it takes the manager's lock and
			// may stop XMPP.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				new Thread() {
					@Override
					public void run() 
					{
						handleNetworkChange();
					}
				}.start();
			}
		}

		public final void handleNetworkChange() 
		{
			// Holds the manager's lock, so concurrent broadcasts run one at a time and in step
			// with start and stop of the reconnect thread.
			synchronized (ConnectionManager.this) {
				Logger2.info(logTag, "[reconnect] onNetwork State change Receive");

				boolean isConnected = false;
				String networkID = "";
				boolean previousNetworkConnectedState;
				String previousNetworkID;

				NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
				if (activeNet != null && activeNet.isConnected()) {
					isConnected = true;
				}
				previousNetworkConnectedState = lastNetworkConnected;
				previousNetworkID = lastNetworkId;

				activeNet = connectivityManager.getActiveNetworkInfo();
				if (activeNet != null && activeNet.isConnected()) {
					// For example, a type of WIFI with null extra info gives "WIFI:null". With no
					// connected network the id stays "".
					networkID = activeNet.getTypeName() + ":" + activeNet.getExtraInfo();
				}

				// If the previous id was "MOBILE:x" and connected was true, and now the id is ""
				// and not connected, that is a change. The same id and the same flag mean nothing
				// happens.
				boolean networkChanged = !(networkID.equals(previousNetworkID) && (isConnected == previousNetworkConnectedState));

				Logger2.info(logTag, "[reconnect] updateNetworkState -> isConnected: " + isConnected + ", previousNetworkConnectedState: "
						+ previousNetworkConnectedState + ", networkID: " + networkID + ", previousNetworkID: " + previousNetworkID);

				if (networkChanged) {
					Logger2.info(logTag, "[reconnect] onNetwork State change Receive: send net unavailable");

					// stop XMPP on network lost
					if (isConnected == false && ClientCommonApplication.hasFunctionChat2()) {
						ClientCommonApplication.getInstance().getSipManager().stopXmpp();
					}

					if (connectionState != DISCONNECTING) {
						startReconnectThread();
					}

					// The last values are updated only when a change was found.
					lastNetworkId = networkID;
					lastNetworkConnected = isConnected;
				}

			}
		}
	}

	/**
	 * Sleeps, checks the network, and retries XMPP and chat push until neither needs work or a
	 * stop is requested.
	 */
	private final class ReconnectThread extends Thread 
	{
		private int retryDelay = 5 * 1000; // wait 5 seconds before reconnecting
		private boolean stopRequested = false;

		public final void requestStop() 
		{
			Logger2.info(logTag, "[reconnect] stopReconnectThread");
			stopRequested = true;
			// The interrupt cuts the current sleep short so the stop takes effect without waiting
			// out the delay.
			this.interrupt();
		}

		@Override
		public final void run() 
		{
			while (!stopRequested) {
				Logger2.info(logTag, "[reconnect] runReconnectThread loop");

				try {
					// The interrupt is swallowed; the stop flag is checked right after.
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
				}

				if (stopRequested) {
					break;
				}

				Logger2.debug(logTag, "[reconnect] checkConnectivityState");
				boolean hasNetwork = false;

				NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
				if (activeNet != null && activeNet.isConnected()) {
					hasNetwork = true;
				}
				Logger2.info(logTag, "[reconnect] hasNetwork " + String.valueOf(hasNetwork));

				if (hasNetwork) 
				{
					ClientCommonApplication.getInstance().initBackgroundServices();
					Logger2.debug(logTag, "[reconnect] hasNetwork");

					// This can be true during DISCONNECTING, but reconnectXmpp rejects that state.
					boolean isXMPPDisconnected = !application.isSipProfileActive() && ClientCommonApplication.hasFunctionChat2() && 
							connectionState != CONNECTING_PAUSED &&
							connectionState != DISCONNECTED_PAUSED &&
							connectionState != SUSPENDED &&
							connectionState != DISCONNECTING_SUSPENDING;

					boolean areChatPNDisconnected = application.getUserConfig().isChatPushEnabled() &&
							pnChatState == DISCONNECTED;

					Logger2.debug(logTag, "[reconnect] checkConnectivityState isXMPPDisconnected "
							+ isXMPPDisconnected + " areChatPNDisconnected "
							+ areChatPNDisconnected);

					// When nothing needs work, the thread clears its own reference so a later
					// startReconnectThread can make a new one. The stop check below then ends the
					// loop.
					if (!isXMPPDisconnected && !areChatPNDisconnected) {
						stopReconnectThread();
					} else 
					{
						if (isXMPPDisconnected) {
							reconnectXmpp();
						}
						if (areChatPNDisconnected) {
							// Moving to RECONNECTING keeps later passes from sending again until
							// pnChatState returns to DISCONNECTED.
							if (application.getUserConfig().isChatPushEnabled() && pnChatState == DISCONNECTED) {
								Logger2.debug(logTag, "[reconnect] reconnectPNChat");
								pnChatState = RECONNECTING;
								PushTokenManager.sendDeregistrationAsync();
							}
						}

					}
				}

				if (stopRequested) {
					break;
				}

				// increment timeout each loop till max reached
				if (retryDelay < 60 * 1000) {
					Logger2.debug(logTag, "[reconnect] ReconnectThread - increment timeout");
					retryDelay *= 2;

					if (retryDelay > 60 * 1000) {
						retryDelay = 60 * 1000;
					}
				}
			}
		}
	}
}
