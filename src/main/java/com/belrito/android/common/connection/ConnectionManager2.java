/*
 * Coordinates sign-in, sign-out and network tracking for the calling client. A login thread
 * fetches call settings over XSI, applies license data, picks an assigned device and downloads its
 * configuration. It then either offers offline login or fallback to the callbacks, or starts the
 * session on the SIP manager and the registrar. Completion arrives from several threads and
 * callbacks, and each of them funnels into verifyLoginCompleted or verifyLogoutCompleted. Those
 * two act only once nothing reports work still in progress, and they share the loginState,
 * loginCancelled and configuration fields under this object's lock.
 */
package com.belrito.android.common.connection;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.account.DeviceIdHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.common.listeners.AvailabilityListener;
import com.belrito.android.common.listeners.ConnectionListener;
import com.belrito.android.common.listeners.LoginCallback;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.ClientInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.Version;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class ConnectionManager2 implements SipListener, CallAvailabilityListener {
	
	private final static String LOG_TAG = Logger2.tagFor(ConnectionManager2.class);
	
	/**
	 * Login states. XSI_PENDING counts as "logging in", and COMPLETED is set only by the XSI init
	 * thread after the SIP manager has initialized. INITIAL is restored on reset, on a login error
	 * and at the end of logout.
	 */
	private final static int LOGIN_STATE_XSI_PENDING = 0; 
    private final static int LOGIN_STATE_COMPLETED = 1;
    private final static int LOGIN_STATE_INITIAL = 3;
    
    private ClientCommonApplication application;
	
	private SipConnectionManager sipConnectionManager;
	private ConnectivityManager connectivityManager;
	private NetworkStateReceiver networkReceiver;
	/**
	 * Receives both listener lists at construction, and this class registers itself on it as a
	 * listener when a session is established.
	 */
	private ConnectionManager sipRegistrar;
	
	/**
	 * Copy-on-write lists let the login, logout and network threads iterate while callers add or
	 * remove listeners.
	 */
	private CopyOnWriteArrayList<LoginCallback> connectionListeners;
	private final CopyOnWriteArrayList<ConnectionListener> callListeners = new CopyOnWriteArrayList<ConnectionListener>();
	
	/**
	 * Volatile because the login, XSI init and logout threads write it, and isLoggingIn and
	 * isConnected read it without the lock.
	 */
	private volatile int loginState = LOGIN_STATE_INITIAL;
	/**
	 * Set by loginSynchronized. The verify methods clear it and report login_canceled instead of
	 * failure or success.
	 */
	private boolean loginCancelled;
	
	/**
	 * Downloaded configuration text, kept until a verified login may store it as restore info,
	 * then cleared. reset and login also null it.
	 */
	private String configuration;
	
	/**
	 * Makes onCallFunctionalityUnavailable notify only once until functionality returns or logout
	 * clears it.
	 */
	private boolean callUnavailable;
	
	/**
	 * Listens for connectivity broadcasts and notifies AvailabilityListeners only when the
	 * connected flag or the network identity differs from the last one seen. It is registered on a
	 * verified login and unregistered on a verified logout.
	 */
	private final class NetworkStateReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Starting at null means the first handleNetworkChange always counts as a change, because
    	 * "" or any id never equals null.
    	 */
    	private String previousNetworkId = null;
    	private boolean previousNetworkConnected = false;
    	/**
    	 * A plain list, guarded by the outer ConnectionManager2 lock in every method that touches
    	 * it.
    	 */
    	private ArrayList<AvailabilityListener> networkListeners;
    	
    	public NetworkStateReceiver() {
    		networkListeners = new ArrayList<AvailabilityListener>();
    		
    		// Constructing the receiver also starts the application's background services.
    		ClientCommonApplication.getInstance().initBackgroundServices();
		}

		@Override
        public final void onReceive(Context context, Intent intent) {			
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				// The check runs on a new thread, so the outer lock and the listener calls do not
				// hold up onReceive.
				new Thread() {
					@Override
					public final void run() {
						handleNetworkChange();
					}
				}.start();
			}
        }
		
		/**
		 * Returns the last recorded connectivity so the caller starts with the current state. It
		 * stays false until a change has been processed.
		 */
		public final boolean registerNetworkListener(final AvailabilityListener listener) {
			synchronized (ConnectionManager2.this) {
				networkListeners.add(listener);
				return previousNetworkConnected;
			}
		}
		
		public final void unregisterNetworkListener(final AvailabilityListener listener) {
			synchronized (ConnectionManager2.this) {
				networkListeners.remove(listener);
			}
		}
		
		public final void handleNetworkChange() {
	    	// Uses the outer lock so that it serializes with listener registration and with the
	    	// verify methods.
	    	synchronized (ConnectionManager2.this) {
	    		Logger2.debug(LOG_TAG,"[reconnect] onNetwork State change Receive");
	    		
				boolean isConnected = false;
				
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					isConnected = true;
				}
				
				String networkID = "";
				
				activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					// Identity is "<type name>:<extra info>", or "" when nothing is connected.
					// Example: moving from one Wi-Fi network to another keeps isConnected true,
					// but the extra info differs, so listeners still get
					// onNetworkStateChanged(true).
					networkID = activeNetwork.getTypeName() + ":" + activeNetwork.getExtraInfo();
				}
				
				final boolean networkHasChanged = !networkID.equals(previousNetworkId) || isConnected != previousNetworkConnected;
				
				Logger2.debug(LOG_TAG,"[reconnect] updateNetworkState -> isConnected: " 
					    +  isConnected + ", previousNetworkConnectedState: " + previousNetworkConnected
					    + ", networkID: " + networkID
					    + ", previousNetworkID: " + previousNetworkId);	
					    
				if (networkHasChanged) {
					for (final AvailabilityListener listener : networkListeners) {
						listener.onNetworkStateChanged(isConnected);
					}
					
					// The previous values move forward only when something changed. Otherwise they
					// already match.
					previousNetworkId = networkID;	
					previousNetworkConnected = isConnected;
				}
			}
	    }
	}
	
	public final void addCallListener(final ConnectionListener listener) {
		// addIfAbsent keeps a listener from being added twice, so it is never called twice per
		// event.
		callListeners.addIfAbsent(listener);
	}
	
	public final void removeCallListener(final ConnectionListener listener) {
		callListeners.remove(listener);
	}
	
	public ConnectionManager2() {
		application = ClientCommonApplication.getInstance();
		connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Must exist before sipRegistrar is built, since the registrar receives it. callListeners
		// is already initialized as a field.
		connectionListeners = new CopyOnWriteArrayList<LoginCallback>();
		sipConnectionManager = application.getCallController().getSipConnectionManager();
		sipRegistrar = new ConnectionManager(callListeners, connectionListeners);
		networkReceiver = new NetworkStateReceiver();
	}
	
	/**
	 * Returns to the initial state and drops any pending configuration. Registered listeners and
	 * the network receiver are left as they are.
	 */
	public final void reset() {
		loginState = LOGIN_STATE_INITIAL;
		sipConnectionManager.reset();
		sipRegistrar.resetState();
		configuration = null;
	}
	
	/**
	 * Skips the XSI login and goes straight to connect's choice between offline login, fallback
	 * and establishing the session.
	 */
	public final void reconnect() {
		connect();
	}

	/**
	 * Marks the one-time emergency dialog as shown, which changes the DND argument in
	 * isOfflineLoginAllowed. It then establishes the session directly, bypassing connect's offline
	 * and fallback checks.
	 */
	public final void startSessionInBackground() {
		AppPreferences.setOneTimeEmergencyDialogShown();
		
		new Thread() {
			@Override
			public void run() {
				establishSession();
			}
		}.start();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void login(final LoginCallback listener) {
		// The callback is added before the in-progress check, so a caller arriving during a
		// running login still receives that login's result.
		addConnectionListener(listener);	
		
		if (isLoggingIn()) {
			return;
		}
		
		configuration = null;
		ClientCommonApplication.getInstance().updateConfiguration(configuration);
		
		startLogin();		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public synchronized final void startLogin() {
		if (isLoggingIn()) {
			return;
		}
		
		loginState = LOGIN_STATE_XSI_PENDING;
		loginCancelled = false;
		sipRegistrar.markIdle();
		
		new Thread("loginThread") {
			
			@Override
			public void run() {	
				
				application.setLoggedInProcedure(false);
				// The XSI managers are rebuilt before use, so the client fetched below reflects
				// the current credentials.
				application.recreateXsiManagers();
				
		        XsiClient xsiClient = application.getXsiManager();
		        ArrayList<ClientInfo> devices = null;
		        ClientInfo device = null;
		        String fileName;

		        CallSettings2 callSettings = null;
		        
		        try {
		        	callSettings = ClientCommonApplication.getInstance().getCallController().getCallSettingsData();
		        } 
		        catch (MissingCredentialsException | UnauthorizedXsiException e1) {
		        	reportLoginError(R.string.login_failed_wrong_username_and_or_password);
		        	return;
				} 
		        catch (XsiException e1) {
		        	LicenseManager.getInstance().setMobileClientMode("broadtouch business communicator mobile - video");
		        	final String xsiServerUrl = AppPreferences.resolveXsiUrl();
		        	boolean downloadOK = downloadConfiguration(xsiServerUrl, AppPreferences.getLastLoggedInUser(), AppPreferences.getSessionPassword(), null, null);
		        	
		        	if (downloadOK) {
		        		// The logged-in-procedure flag is set before the managers are rebuilt,
		        		// then the settings are fetched again for their license info.
		        		application.setLoggedInProcedure(true);
		        		application.recreateXsiManagers();
		        		
		        		try {
		        			callSettings = ClientCommonApplication.getInstance().getCallController().getCallSettingsData();
		        			LicenseManager.getInstance().applyLicenseInfo(callSettings);
		        		} 
				        catch (XsiException e2) {
				        	reportLoginError(R.string.login_failed);
				        	return;
						}
		        		
		        		fetchBroadWorksVersion(application.getXsiManager());
		        		finishLogin();
		        		return;
		        	}
		        	else {
		        		reportLoginError(R.string.login_failed_to_retrieve_configuration);
		        		return;
		        	}
		        }
		        
		        if (callSettings != null) {
		        	String MOBILE_CLIENT_MODE;
		        	
		        	// The license field and config file name depend on tablet versus mobile. A
		        	// null license fails the login before any device lookup.
		        	if (application.isTablet()) {
		        		MOBILE_CLIENT_MODE = callSettings.getBroadTouchTabletLicense();
		        		fileName = "tablet-config.xml";
		        	}
		        	else {
		        		MOBILE_CLIENT_MODE = callSettings.getBroadTouchMobileLicense();
		        		fileName = "mobile-config.xml";
		        	}
		        	
		        	if (MOBILE_CLIENT_MODE == null) {
		        		reportLoginError(R.string.login_failed_invalid_license);
		        		return;
		        	}
		        	
		        	if (ResourceConfig.deviceLock) {
						final String deviceId = DeviceIdHelper.getDeviceId(application);
						// With device lock, the file becomes the device id plus ".xml". For an id
						// "abc" the URL below is the device's server name followed by "abc.xml".
						fileName = deviceId + ".xml";
					}
		        	
		        	/* Setup client mode based on the license information */
	    			LicenseManager.getInstance().setMobileClientMode(MOBILE_CLIENT_MODE);
	    			LicenseManager.getInstance().applyLicenseInfo(callSettings);
		        	
		        	// May be null if the SIP settings request fails. It is handed to
		        	// setSipSettings only after the managers are rebuilt post-download.
		        	final Version version = fetchBroadWorksVersion(xsiClient);
		        
		        	try {
		        		devices = xsiClient.getAvailableServices();
		        	} catch (XsiException e) {
		        	}
		        	
		        	// Two passes over the devices. The first prefers a matching tablet or mobile
		        	// entry with an empty client type or a shared call appearance, and the second
		        	// accepts any matching entry. Example: [typed mobile A, untyped mobile B]
		        	// selects B in the first pass.
		        	if (devices != null && !devices.isEmpty()) {
		        		for (ClientInfo info : devices) {
		        			if ((TextUtils.isEmpty(info.getClientType()) || info.isSharedCallAppearance())
		        				&& (application.isTablet() ? info.isTabletClient(ResourceConfig.deviceTypeTablet) : info.isMobileClient(ResourceConfig.deviceTypeMobile))) {
		        				device = info;
		        				break;
		        			}
		        		}		       

		        		if (device == null) {
		        			for (ClientInfo info : devices) {
		        				if (application.isTablet() ? info.isTabletClient(ResourceConfig.deviceTypeTablet) : info.isMobileClient(ResourceConfig.deviceTypeMobile)) {
		        					device = info;
		        					break;
		        				}
		        			}	
		        		}
		        		
		        		if (device == null) {
		        			reportLoginError(R.string.login_failed_no_device_assigned_to_the_user);
		        			return;
		        		}
		        	}
		        	else {
		        		reportLoginError(R.string.login_failed_no_device_assigned_to_the_user);
		        		return;
		        	}
		        	
		        	Logger2.info(LOG_TAG, "Device type: " + device.getDeviceName());
		        			        	
		        	// The chosen device's client id becomes the own line port before the download.
		        	AppPreferences.setOwnLinePort(device.getClientId());		        			        	
		    		boolean downloadOK = downloadConfiguration(device.getServerName() + fileName, device.getMode(), device.getModel(), device.getPlatform(), device.getVersion());
					// finishLogin runs, and may start the session, before the SCA line ports below
					// are written.
					if (downloadOK) {
						application.recreateXsiManagers();
						final Version v = version;
						application.getXsiManager().setSipSettings(v);
						finishLogin();
					}
					else {
						if(ResourceConfig.deviceLock) {
							reportLoginError(R.string.failed_to_retrieve_config);
							return;
						}
						else {
							reportLoginError(R.string.login_failed_to_retrieve_configuration);
							return;
						}
					}
					
					// Both ports default to "" and are filled only for the SCA service. A later
					// device with a matching name overwrites an earlier one.
					String scaCodeId = "";
					String scaTokenId = "";
					
					AccountSettings settings = application.getUserConfig();
					if (settings.isServiceSca()) {		        	
		    			for (ClientInfo clientInfo : devices) {
		    				if (clientInfo.getDeviceName().equals(settings.getCarrierCode())) {
		    					scaCodeId = clientInfo.getClientId();
		    				}
		    				
		    				if (clientInfo.getDeviceName().equals(settings.getCarrierToken())) {
		    					scaTokenId = clientInfo.getClientId();
		    				}
		    			}
		    		}
		    		AppPreferences.setScaIncomingLinePort(scaCodeId);
					AppPreferences.setScaOutgoingLinePort(scaTokenId);
		        }
			}	
			
			// Returns to INITIAL and resets both managers before notifying, so a callback that
			// starts another login is not blocked by XSI_PENDING.
			private void reportLoginError(final int resId) {
				loginState = LOGIN_STATE_INITIAL;
				sipConnectionManager.reset();
				sipRegistrar.resetState();
				for (final LoginCallback connectionListener : connectionListeners) {
                    connectionListener.onLoginFailed(application.getString(resId));
                }
			}
			
			// Initializes push, then adjusts restore info and push registration from the user
			// config. Restore info is cleared only when both fallback and bridge are disabled.
			private void finishLogin() {
				application.getPushManager().initialize();
				
				final boolean fallbackDisabled = !application.getUserConfig().isFallbackEnabled();
				final boolean bridgeDisabled = !application.getUserConfig().isBridgeEnabled();
				
				if (fallbackDisabled && bridgeDisabled && AppPreferences.hasRestoreInfo()) {
					AppPreferences.clearRestoreInfo();
				}
				
				if (bridgeDisabled) {
					sipRegistrar.unregisterPush();
					if (!TextUtils.isEmpty(AppPreferences.getPushUmsRegistrationId())) {
					}
				}
				
				// Read again because the block above may have just cleared it.
				final boolean hasRestoreInfo = AppPreferences.hasRestoreInfo();
				// Without every call permission and without restore info, the callbacks are asked
				// for permissions and the session is not started here.
				if (!PermissionChecks.hasAllCallPermissions() && !hasRestoreInfo) {
					for (final LoginCallback connectionListener : connectionListeners) {
						connectionListener.onPermissionsRequired();
					}
					
					return;
				}
				
				connect();
			}
	    					
	    }.start();
	}
		
	/**
	 * Stores the SIP settings version in the CallSettings singleton and returns it, or returns
	 * null on an XSI failure.
	 */
	private static Version fetchBroadWorksVersion(final XsiClient xsiClient) {
		try {
			final Version version = xsiClient.getSipSettings();
			CallSettings.getInstance().setBroadWorksVersion(version);
			Logger2.info(LOG_TAG, "BW Version: " + version);
			return version; 	
		} catch (final XsiException e1) {
		}	
		return null;
	}
	
	public final void pauseSip() {
		sipRegistrar.setChatPnConnected();
	}
	
	
	public final void resumeSip() {
		sipRegistrar.resetChatPn();;
	}
	
	/**
	 * Restore info always leads to establishSession. Otherwise the order is: offline login allowed
	 * gives onOfflineLoginAvailable, an enabled session timer gives onFallbackRequired, and
	 * anything else establishes the session.
	 */
	private void connect() {
		final boolean needsInit = AppPreferences.hasRestoreInfo();
		if (isOfflineLoginAllowed() && !needsInit) {
			notifyAvailable();
		}
		else {
			if (application.getUserConfig().isSessionTimerEnabled() && !needsInit) {
				notifyFallback();
			}
			else {
				establishSession();
			}
		}
	}
	
	private void notifyAvailable() {
		for (final LoginCallback connectionListener : connectionListeners) {
            connectionListener.onOfflineLoginAvailable();
        }
	}
	
	private void notifyFallback() {
		for (final LoginCallback connectionListener: connectionListeners) {
			connectionListener.onFallbackRequired();
		}
	}

	
	/**
	 * Setting COMPLETED before verifyLoginCompleted matters, because verify returns early while
	 * the state is XSI_PENDING. Storing the conference data happens after verification.
	 */
	private void initXsiAsync() {
		new Thread("initXSIThread") {
			
			@Override
			public void run() {
		        Logger2.debug(LOG_TAG, "[reconnect] initXSI");
		        
		        sipConnectionManager.initialize();
		        loginState = LOGIN_STATE_COMPLETED;
		        
		        Logger2.debug(LOG_TAG, "[reconnect] initXSI - connected");
		        
		        verifyLoginCompleted();
		        
		        ClientCommonApplication.getInstance().getMyRoomDataManager().storeOwnConferenceData();
			}
		}.start();
	}
	
	
	private boolean isOfflineLoginAllowed() {
		// && binds tighter than ||. The result is (secure transport and (confirmation dialog or
		// SRTP)) or (no phone and DND active for the emergency-dialog flag).
		return ClientCommonApplication.getInstance().getUserConfig().isSecureTransport() && (AppPreferences.shouldShowConfirmationDialog() || ClientCommonApplication.getInstance().getUserConfig().isSrtpEnabled())
				   || !CommonUtils.hasPhone(application) && ClientCommonApplication.getInstance().getUserConfig().isDndActive(AppPreferences.isOneTimeEmergencyDialogShown());
	}
	
	/**
	 * Marks the login as cancelled and resets the SIP manager. The next verify call then reports
	 * login_canceled, or logs out if the login would otherwise have succeeded.
	 */
	public final synchronized void loginSynchronized(LoginCallback listener) { 
		loginCancelled = true;
		sipConnectionManager.reset();
		addConnectionListener(listener);
	}
	
	public final void logout(LoginCallback listener) {
		Logger2.info(LOG_TAG, "[reconnect] logout");
		
		// Call listeners and the unavailable flag are cleared on the caller's thread. The network
		// logout runs on a new thread, and completion arrives through the logout callbacks. A null
		// listener is ignored by addConnectionListener.
		callListeners.clear();
		callUnavailable = false;
		
		addConnectionListener(listener);
		
		new Thread("logoutThread") {
			
			@Override
			public void run() {
				sipConnectionManager.logout();
				sipRegistrar.logout();
				
				clearCallSession();
				
				loginState = LOGIN_STATE_INITIAL;
			}
		}.start(); 
			
	}
	
	/**
	 * Any exception is swallowed so logout continues, and a null client skips the request.
	 */
	public final void clearCallSession() {
		try {
			final XsiClient client = application.getXsiManager();
			if (client != null) {
			client.sendLogoutRequest();
			}
		} catch (final Exception e) {
		}
	}
	
	
	/**
	 * Returns false on an empty uri, an empty body or any Throwable. A device token is requested
	 * only when platform and version are both non-empty. If there is no token, or fetching it
	 * fails, fetchResponse(uri, mode, model) is used. On success the text goes to the application
	 * and this.configuration, and call listeners are told.
	 */
	private boolean downloadConfiguration(final String uri, final String mode, final String model, final String platform, final String version) {
		String conf = "";
		if (TextUtils.isEmpty(uri)) {
			return false;
		}
		try{
			Logger2.debug(LOG_TAG, "[reconnect] downloadConfiguration in with URL="+uri);
			
			XsiClient client = application.getXsiManager();
			String token = null;
			
			if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(version)) {
				try {
					token = client.fetchSettings(platform, version);
				} catch (final Throwable t) {
					Logger2.error(LOG_TAG, "[reconnect] downloadConfiguration cannot get DeviceToken", t);
				}
			}
			
			if(TextUtils.isEmpty(token)){
				conf = client.fetchResponse(uri, mode, model);
			}
			else{
				conf = client.fetchRawResponse(uri, token);
			}
			
			if (!TextUtils.isEmpty(conf)) {
				application.updateConfiguration(conf);
				this.configuration = conf;
				for (final ConnectionListener listener : callListeners) {
					listener.onConfigurationDownloaded();
				}
				return true;
			}
		}
		catch(Throwable e){
			Logger2.error(LOG_TAG, "[reconnect] downloadConfiguration exception",e);
		}
		return false;
	}
	
	/**
	 * Sets the logged-in flag and refreshes activity state before the callbacks run.
	 * onSipQuickLoginCompleted calls it without any verification.
	 */
	private void notifyQuickLogin() {
		application.setLoggedIn(true);
		application.onActivityStateChanged();	
		for (final LoginCallback connectionListener : connectionListeners) {
            connectionListener.onLoggedIn();
        }
	}
	
	/**
	 * Reached from the XSI init thread and from both managers' completion callbacks. It acts only
	 * once none of the three reports work in progress. It fails only when the state is not
	 * COMPLETED, SIP is not connected and the registrar has no session. So a COMPLETED state
	 * always takes the success branch.
	 */
	private void verifyLoginCompleted() {
		synchronized (this) {
			Logger2.debug(LOG_TAG, "[reconnect] verifyLoginCompleted");
			
			/* Nothing to verify while the login is still in progress */
			if (loginState == LOGIN_STATE_XSI_PENDING
			 || sipConnectionManager.isLoggingIn() || sipRegistrar.isIdle()) {
				return;
			}
			
			if (loginState != LOGIN_STATE_COMPLETED && !application.getCallController().isSipConnected() && !sipRegistrar.isSessionEstablished()) {
				String errorMessage; 
				
				if (loginCancelled) {
					loginCancelled = false;
					errorMessage = application.getString(R.string.login_canceled);
				}
				else {
					errorMessage = application.getString(R.string.login_failed);
				}
				
				for (final LoginCallback connectionListener : connectionListeners) {
                    connectionListener.onLoginFailed(errorMessage);
                }
			}
			else {
				// The receiver is registered before the cancellation check, so a cancelled login
				// registers it and then logs out.
				application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));	
				if (loginCancelled) {
					logout(null);
				}
				else {
					notifyQuickLogin();
					
					notifyCallListenersReady();
					
					// Restore info is stored only with audio disabled and bridge enabled. It uses
					// configuration, so this must happen before the field is cleared below.
					if (!application.isAudioEnabled() && application.getUserConfig().isBridgeEnabled()) {
						final CallSettings2 callSettings = CallController.getInstance().getCachedCallSettingsData();
						AppPreferences.storeRestoreInfo(configuration, callSettings);
					}
					
					configuration = null;
				}
			}
		}
	}
	
	private void verifyLogoutCompleted() {
		synchronized (this) {
			Logger2.debug(LOG_TAG, "[reconnect] verifyLogoutCompleted");
			// Waits for both the SIP manager and the registrar. unregisterReceiver throws
			// IllegalArgumentException when the receiver is not registered, which is ignored.
			if (sipConnectionManager.isLoggedOut() && sipRegistrar.isDisconnected()) {
				ClientCommonApplication.getInstance().setLoggedIn(false);
				try {
					application.unregisterReceiver(networkReceiver);
				} catch (final IllegalArgumentException e) {
				}
				sipConnectionManager.removeListener(this);
				if (loginCancelled) {
					loginCancelled = false;
					for (final LoginCallback connectionListener : connectionListeners) {
                        connectionListener.onLoginFailed(application.getString(R.string.login_canceled));
                    }
				}
				else {
					for (final LoginCallback connectionListener : connectionListeners) {
						connectionListener.onLoggedOut();
					}
				}
			}
		}
	}	
	
	
	/**
	 * The same callback serves both availability and unavailability events.
	 */
	private void notifyCallListenersReady() {
		for (final ConnectionListener listener : callListeners) {
			listener.onCallAvailabilityChanged();
		}
	}
	
    /**
     * Queries the system each call rather than using the receiver's last recorded state.
     */
    public final boolean hasNetwork() {
		boolean result = false;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			result = true;
		}
		Logger2.debug(LOG_TAG,"[reconnect] hasNetwork " + result);
		
		return result;
	}
    
	public final void checkConnectivity() {
		// Locks the receiver object, and handleNetworkChange then also takes the outer lock. The
		// network check runs on the calling thread only when audio is enabled without a SIP
		// connection, or when chat2 is enabled without an active SIP profile. The registrar
		// refresh always runs.
		synchronized(networkReceiver){
			if (application.isAudioEnabled() && !application.getCallController().isSipConnected() || ClientCommonApplication.hasFunctionChat2() && !application.isSipProfileActive()) {
				networkReceiver.handleNetworkChange();
			}
			sipRegistrar.refreshNetworkState();
		}
	}
	
	public final boolean addNetworkListener(final AvailabilityListener listener) {
		return networkReceiver.registerNetworkListener(listener);
	}
	
	public final void removeNetworkListener(final AvailabilityListener listener) {
		networkReceiver.unregisterNetworkListener(listener);
	}
	
	public final void addConnectionListener(final LoginCallback listener) {
		// Null is ignored and an already-present listener is not added again.
		if (listener == null) {
			return;
		}
				
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}
		
	public final void removeConnectionListener(final LoginCallback listener) {
		connectionListeners.remove(listener);
	}

	public final void addListener(final ConnectionListener listener) {
		addCallListener(listener);
	}

	public final void removeListener(final ConnectionListener listener) {
		removeCallListener(listener);
	}

	public final void addListener(final AvailabilityListener listener) {
		addNetworkListener(listener);
	}

	public final void removeListener(final AvailabilityListener listener) {
		removeNetworkListener(listener);
	}

	/*
	 * Signed in and on a network.
	 */
	public final boolean isConnected() {
		// True only after the XSI init thread has set COMPLETED, and the network part is checked
		// live.
		return loginState == LOGIN_STATE_COMPLETED && hasNetwork();
	}

	/*
	 * The chat connection may be re-established: signed in, on a network, no login running.
	 */
	public final boolean canReconnect() {
		return isConnected() && !isLoggingIn();
	}

	public final void loginXmpp() {
		sipRegistrar.onResume();
	}

	public final void logoutXmpp() {
		sipRegistrar.onPause();
	}

	public final void pause() {
		sipRegistrar.onPause();
	}

	public final void resume() {
		sipRegistrar.onResume();
	}
	
	/*
	 * Indicates if a login is in progress.
	 */
	public final boolean isLoggingIn() {
		// True while any one of the XSI step, the SIP manager or the registrar reports login in
		// progress.
		return loginState == LOGIN_STATE_XSI_PENDING || sipConnectionManager.isLoggingIn() || sipRegistrar.isIdle();
	}
	
	/**
	 * A profile fetch failure is ignored. Listeners and the configuration, which may be null here,
	 * are set before the registrar connects, and XSI initialization starts last.
	 */
	private void establishSession() {
		final XsiClient client = application.getXsiManager();
        try {
        	final UserProfileData profile = client.getUserProfile();
			ClientCommonApplication.getInstance().setUserProfile(profile);
		} catch (final XsiException e) {
		}
        sipConnectionManager.addListener(this);
        sipConnectionManager.setConfiguration(configuration);
        sipRegistrar.addListener(this);
        sipRegistrar.connect();
		initXsiAsync();
	}

	@Override
	public void onSipLoginCompleted() {
		verifyLoginCompleted();
	}

	@Override
	public void onSipQuickLoginCompleted() {
		notifyQuickLogin();
	}
	
	@Override
	public void onSipLogoutCompleted() {
		verifyLogoutCompleted();
	}

	/**
	 * Clearing the flag lets the next unavailability event notify again.
	 */
	@Override
	public void onCallFunctionalityAvailable() {
		callUnavailable =false;
		notifyCallListenersReady();
	}

	public final boolean isSipBusy() {
		return sipConnectionManager.isBusy();
	}
	
	public final boolean isSipConnecting() {
		return sipConnectionManager.isConnecting();
	}
	
	public final boolean isCallServiceActive() {
		return sipRegistrar.isChatPnConnected();
	}
	
	public final void startCallService() {
		sipRegistrar.onResume();
	}
	
	public final void stopCallService() {
		sipRegistrar.onPause();
	}
	
	public final boolean isRegistrationPending() {
		return sipRegistrar.isRegistering();
	}
	
	@Override
    public final void onLoginCompleted() {
		verifyLoginCompleted();
	}
	
	@Override
	public final void onLogoutCompleted() {
		verifyLogoutCompleted();
	}
	
	public final void suspendSip() {
		sipRegistrar.pauseForNetwork();
	}
	
	public final void resumeSipSession() {
		sipRegistrar.suspend();
	}

	@Override
	public void onCallFunctionalityUnavailable() {
		// Fires only with audio enabled, and only once until onCallFunctionalityAvailable or
		// logout resets the flag.
		if (!callUnavailable && application.isAudioEnabled()) {
			notifyCallListenersReady();
			callUnavailable = true;
		}
	}

}
