/*
 * Tracks the SIP sign-in state and the push-notification state and tells registered listeners when
 * calling becomes available or unavailable, and when sign-in or sign-out finishes. Sign-in starts
 * in reconnectSip, initialize or reconnectFromPush, which go through initSip to set up the VoIP
 * engine and then connect it on a background thread. The engine's results arrive through
 * onConnected, onConnectionFailed and onDisconnected, which use the state held before the result
 * to pick which listeners to notify and whether to start the reconnect thread. That thread repeats
 * checkConnectivityState with a growing delay until SIP and push are both up or the network is
 * gone. sipState and pushState are volatile because the caller's thread, the login, logout and
 * reconnect threads all write them.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.callfeatures.CallRecordingManager;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;
import org.belrito.app.common.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class SipConnectionManager implements ConnectionStateHandler {
    private static final String TAG = Logger2.getTag(SipConnectionManager.class);

    /**
     * Only compared for equality, so the numeric values carry no order. CONNECTING_LOGOUT marks a
     * logout requested mid-connect, and DISCONNECTED_DONT_REINIT is set by forceLogout so that
     * onDisconnected reports unavailability without starting the reconnect thread.
     */
    private static final int SIP_STATE_CONNECTING = 0;
    private static final int SIP_STATE_CONNECTED = 1;
    private static final int SIP_STATE_DISCONNECTED = 3;
    private static final int SIP_STATE_DISCONNECTING = 7;
    private static final int SIP_STATE_LOGIN_AFTER_PUSH = 9;
    private static final int SIP_STATE_DISCONNECTED_DONT_REINIT = 11;
    private static final int SIP_STATE_CONNECTING_LOGOUT = 13;

    /**
     * UNKNOWN is neither available nor unavailable, so isPushAvailable and isPushUnavailable both
     * return false in it; INITIALIZING is set while checkConnectivityState refreshes the token.
     */
    private static final int PUSH_STATE_UNKNOWN = 0;
    private static final int PUSH_STATE_AVAILABLE = 1;
    private static final int PUSH_STATE_UNAVAILABLE = 3;
    private static final int PUSH_STATE_INITIALIZING = 5;

    /**
     * Starts DISCONNECTED so the first initSip passes its isSipConnecting guard.
     */
    private volatile int sipState = SIP_STATE_DISCONNECTED;
    /**
     * Starting UNAVAILABLE means checkConnectivityState treats push as needing a token refresh
     * whenever push is enabled.
     */
    private volatile int pushState = PUSH_STATE_UNAVAILABLE;

    /**
     * Last network seen by updateNetworkState; the initial null never equals the id string from
     * currentNetworkId, so the first update always counts as a change.
     */
    private String previousNetworkId = null;
    private boolean previousNetworkConnected = false;
    /**
     * Written only when updateNetworkState sees a connected network change, so it keeps its last
     * value while offline.
     */
    private boolean onMobileNetwork;

    /**
     * At most one retry loop exists; null means none is running, which onConnectivityChanged
     * relies on.
     */
    private ReconnectThread reconnectThread;
    private ConnectivityManager connectivityManager;
    /**
     * Copy-on-write lets the login, logout and reconnect threads iterate listeners while others
     * add or remove them, without concurrent-modification errors.
     */
    private final CopyOnWriteArrayList<SipConnectionListener> listeners = new CopyOnWriteArrayList<SipConnectionListener>();

    private String sipConfig;
    private Context context;

    /**
     * True only when constructed with a non-empty configuration; onConnected sends
     * onSipQuickLoginCompleted only while it is set. Every engine callback, setConfiguration and
     * reset clear it, so it applies to the first sign-in result at most.
     */
    private boolean quickLoginPending;

    public SipConnectionManager(Context context, String sipConfig) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.context = context;
        this.sipConfig = sipConfig;
        quickLoginPending = !TextUtils.isEmpty(sipConfig);
    }

    @Override
    public final void addListener(SipConnectionListener listener) {
        // Duplicate registrations are ignored, so a listener receives each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(SipConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public final void reconnectSip(String sipConfig) {
        Logger2.info(TAG, "[reconnectSip] initSIP with config");

        // A null argument counts as unchanged. Example: same configuration and a connected engine,
        // so the state becomes CONNECTED and listeners hear login completed without any engine
        // call.
        boolean configChanged = sipConfig != null && !sipConfig.equals(this.sipConfig);

        CallController instance = CallController.getInstance();

        boolean isSipActive = instance.getVoipManager().isSipConnected();
        if (!configChanged && isSipActive) {
            sipState = SIP_STATE_CONNECTED;
            notifySipLoginCompleted();
            return;
        }

        // Stored before initSip or updateSipConfig so they use it; a null argument also overwrites
        // the stored configuration on this path.
        this.sipConfig = sipConfig;

        instance.recreateXsiManager();

        // With push turned off in the configuration, push is marked unavailable and any stored
        // token is unregistered.
        if (!instance.getUCConfiguration().isPushEnabled()) {
            pushState = PUSH_STATE_UNAVAILABLE;
            if (!TextUtils.isEmpty(PushPreferences.getPushToken())) {
                // no restore info - unregister
                instance.unregisterPushToken();
            }
        }

        // SIP is already running, only its configuration has to be updated
        if (isSipActive) {
            // sipState and listeners are left untouched on this path.
            Logger2.info(TAG, "[reconnectSip] initSIP updateConfig");
            instance.getVoipManager().updateSipConfig(sipConfig, AppInfo.getUserAgent(this.context), instance.getOwnLinePort());
        } else {
            initSip();
        }
    }

    /**
     * Same engine setup as a config-driven reconnect, and likewise a no-op while a connect is
     * already in progress.
     */
    public final void reconnectFromPush() {
        Logger2.info(TAG, "[reconnectSip] initSIPFromPush");
        initSip();
    }

    private void initSip() {
        // Only the check-and-set is locked, so two callers cannot both start an engine init; the
        // engine calls below run outside the lock.
        synchronized (this) {
            if (isSipConnecting()) {
                return;
            }

            Logger2.info(TAG, "[reconnectSip] initSIP");

            sipState = SIP_STATE_CONNECTING;
        }
        CallController instance = CallController.getInstance();

        // An engine init failure is reported as login completed with DISCONNECTED so waiting
        // listeners stop waiting; notifySipLoginCompleted skips its push work in that state.
        boolean reinited = instance.getVoipManager().initSip(sipConfig, AppInfo.getUserAgent(this.context), instance.getOwnLinePort());
        if (!reinited) {
            sipState = SIP_STATE_DISCONNECTED;
            notifySipLoginCompleted();

            return;
        }

        // Connects only when audio is enabled and VoIP mode either cannot be switched or is
        // switched on; otherwise the state stays disconnected, with the regless connection dropped
        // when suspend is enabled.
        if (instance.isAudioEnabled() && (!instance.getUCConfiguration().isVoipModeSwitchable() || AppSettings.isVoipModeActive())) {
            startLoginThread();
        } else {
            if (CallController.getInstance().getUCConfiguration().isSuspendEnabled()) {
                instance.getVoipManager().disconnectSipRegless();
            }
            sipState = SIP_STATE_DISCONNECTED;
            notifySipLoginCompleted();
        }
    }

    /**
     * connectSip runs off the caller's thread; success is only logged, so sipState changes later
     * in onConnected, while a failed call sets DISCONNECTED and reports login completed.
     */
    private void startLoginThread() {
        new Thread("loginSIPThread") {
            @Override
            public final void run() {
                Logger2.info(TAG, "[reconnectSip] connectSip");

                // LOGIN_AFTER_PUSH comes from reconnectAfterPush; with suspend enabled the regless
                // connection is restored before signing in.
                if (sipState == SIP_STATE_LOGIN_AFTER_PUSH) {
                    if (CallController.getInstance().getUCConfiguration().isSuspendEnabled()) {
                        CallController.getInstance().getVoipManager().connectSipRegless();
                    }
                }

                final boolean connected = CallController.getInstance().getVoipManager().connectSip();
                if (!connected) {
                    sipState = SIP_STATE_DISCONNECTED;
                    notifySipLoginCompleted();
                } else {
                    Logger2.debug(TAG, "[reconnectSip] connectSip executed!");
                }
            }
        }.start();
    }

    /**
     * Called when the engine is not connected; skipped while a connect or disconnect is already
     * under way. ensureSignedIn runs and listeners hear unavailable even when initSip is not
     * called.
     */
    private void restartSipIfNeeded() {
        if (sipState != SIP_STATE_DISCONNECTING && sipState != SIP_STATE_CONNECTING && sipState != SIP_STATE_CONNECTING_LOGOUT) {
            Logger2.debug(TAG, "[reconnectSip] reconnectSIP: oldSipState = " + sipState);

            // If the engine is still registered, initSip is skipped and the state stays
            // DISCONNECTED, so a later onConnected takes the reconnect branch and reports calling
            // available.
            sipState = SIP_STATE_DISCONNECTED;
            if (!CallController.getInstance().getVoipManager().isRegistered()) {
                initSip();
            }
            CallController.getInstance().getVoipManager().ensureSignedIn();

            for (SipConnectionListener listener : listeners) {
                listener.onCallFunctionalityUnavailable();
            }
        }
    }

    /**
     * What happens depends on the state before the failure: CONNECTING reports login completed,
     * CONNECTING_LOGOUT finishes the logout, and any other state only becomes DISCONNECTED with no
     * listener call and no reconnect thread.
     */
    public final void onConnectionFailed(final int errorCode) {
        // Update connection state to report failed
        Logger2.info(TAG, "[reconnectSip] onConnectionFailed: oldSipState = " + sipState + " , error = " + errorCode);

        final int oldSipState = sipState;
        // Set before notifying so notifySipLoginCompleted sees DISCONNECTED and skips storing
        // restore info.
        sipState = SIP_STATE_DISCONNECTED;

        if (oldSipState == SIP_STATE_CONNECTING) {
            notifySipLoginCompleted();

            // Only these two engine error codes show the wrong-credentials toast; others fail
            // silently.
            if (errorCode == 3 || errorCode == 4) {
                ToastHelper.show(context, context.getString(R.string.wrong_sip_credentials_message));
            }
        } else if (oldSipState == SIP_STATE_CONNECTING_LOGOUT) {
            for (SipConnectionListener listener : listeners) {
                listener.onSipLogoutCompleted();
            }

            // Same teardown as a completed logout in onDisconnected: stop retries, forget the
            // configuration, release the engine clients.
            stopReconnectThread();
            sipConfig = null;
            CallController.getInstance().getVoipManager().releaseClients();
        }
        
        quickLoginPending = false;
    }

    /**
     * From CONNECTING this is the first sign-in, and from DISCONNECTED or LOGIN_AFTER_PUSH it is a
     * reconnect. From CONNECTING_LOGOUT the pending logout runs at once, and the state becomes
     * DISCONNECTING so the following onDisconnected completes it.
     */
    public final void onConnected() {
        Logger2.info(TAG, "[reconnectSip] onConnected: oldSipState = " + sipState);

        final int oldSipState = sipState;
        // Set before notifying so notifySipLoginCompleted stores restore info and refreshes the
        // push token.
        sipState = SIP_STATE_CONNECTED;

        if (oldSipState == SIP_STATE_CONNECTING) {
            if (quickLoginPending) {
                for (SipConnectionListener listener : listeners) {
                    listener.onSipQuickLoginCompleted();
                }
            }

            Logger2.info(TAG, "[reconnectSip] onConnected - SIP connected");
            notifySipLoginCompleted();
        } else {
            if (oldSipState == SIP_STATE_DISCONNECTED || oldSipState == SIP_STATE_LOGIN_AFTER_PUSH) {
                // Was in the process of reconnecting
                Logger2.debug(TAG, "[reconnectSip] sip reconnected");

                // Notify listeners that sip registration is established
                for (SipConnectionListener listener : listeners) {
                    listener.onCallFunctionalityAvailable();
                }
            } else if (oldSipState == SIP_STATE_CONNECTING_LOGOUT) {
                sipState = SIP_STATE_DISCONNECTING;
                CallController.getInstance().getVoipManager().signOutSip();
            }
        }

        quickLoginPending = false;
    }

    /**
     * From CONNECTING it starts retries and reports login completed, and from DISCONNECTING or
     * CONNECTING_LOGOUT it finishes the logout. From CONNECTED it starts retries and reports
     * unavailable, and from DISCONNECTED_DONT_REINIT it only reports unavailable. Other states
     * just become DISCONNECTED.
     */
    public final void onDisconnected() {
        // Update connection state to report disconnected
        Logger2.info(TAG, "[reconnectSip] onDisconnected: oldSipState = " + sipState);

        final int oldSipState = sipState;
        sipState = SIP_STATE_DISCONNECTED;

        if (oldSipState == SIP_STATE_CONNECTING) {
            startReconnectThread();
            notifySipLoginCompleted();
        } else if (oldSipState == SIP_STATE_DISCONNECTING || oldSipState == SIP_STATE_CONNECTING_LOGOUT) {
            for (SipConnectionListener listener : listeners) {
                listener.onSipLogoutCompleted();
            }

            stopReconnectThread();

            // Later calls to initSip use null until setConfiguration or reconnectSip supply a
            // configuration.
            sipConfig = null;

            CallController.getInstance().getVoipManager().releaseClients();
        } else if (oldSipState == SIP_STATE_CONNECTED) {
            startReconnectThread();

            // Notify listeners that calls can no longer be received
            for (SipConnectionListener listener : listeners) {
                listener.onCallFunctionalityUnavailable();
            }
        } else if (oldSipState == SIP_STATE_DISCONNECTED_DONT_REINIT) {
            for (SipConnectionListener listener : listeners) {
                listener.onCallFunctionalityUnavailable();
            }
        }

        quickLoginPending = false;
    }

    @Override
    public final void requestLogout() {
        // A logout requested while connecting is completed in onConnected or onConnectionFailed.
        // In any other state besides CONNECTED it is ignored.
        if (sipState == SIP_STATE_CONNECTING) {
            // Only recorded here; onConnected or onConnectionFailed finishes the logout once the
            // connect resolves.
            sipState = SIP_STATE_CONNECTING_LOGOUT;
        } else if (sipState == SIP_STATE_CONNECTED) {
            sipState = SIP_STATE_DISCONNECTING;
            CallController.getInstance().getVoipManager().signOutSip();
        }
    }

    /**
     * Holds the same lock as initSip's guard and the reconnect-thread methods. Push and restore
     * work happens only when CONNECTED with push enabled, but listeners are told in every state,
     * so they must check isSipConnected to tell success from failure.
     */
    private void notifySipLoginCompleted() {
        synchronized (this) {
            if (sipState == SIP_STATE_CONNECTED && CallController.getInstance().getUCConfiguration().isPushEnabled()) {
                if (!TextUtils.isEmpty(PushPreferences.getStoredToken())) {
                    try {
                        CallController.getInstance().getXsiManager();
                    } catch (Exception ignored) {
                    }
                }
                // Restore info is saved from the configuration that just signed in.
                CallController.getInstance().storeRestoreInfo(sipConfig);
                // Left UNKNOWN until setPushAvailable or setPushUnavailable reports the refresh
                // result.
                pushState = PUSH_STATE_UNKNOWN;
                CallController.getInstance().refreshPushToken();
            }
            for (SipConnectionListener listener : listeners) {
                listener.onSipLoginCompleted();
            }
        }
    }

    @Override
    public final boolean isSipConnecting() {
        return sipState == SIP_STATE_CONNECTING;
    }

    @Override
    public final boolean isSipDisconnected() {
        return sipState == SIP_STATE_DISCONNECTED;
    }

    public final boolean isSipConnected() {
        return sipState == SIP_STATE_CONNECTED;
    }

    /**
     * Reflects the last connected network seen by updateNetworkState.
     */
    public final boolean isOnMobileNetwork() {
        return this.onMobileNetwork;
    }

    /**
     * Sets the SIP configuration that initialize signs in with. A null one (a session started
     * again after the login cleared its downloaded copy) keeps the configuration SIP already has.
     */
    public final void setConfiguration(String sipConfig) {
        if (sipConfig != null) {
            this.sipConfig = sipConfig;
        }
        // A configuration set here never triggers the quick-login notification.
        quickLoginPending = false;
    }

    /**
     * Reads the user's call settings from XSI, then starts the SIP engine and signs in. Runs on
     * the caller's thread, which must not be the main thread.
     */
    public final void initialize() {
        // Call settings are loaded before the engine init so both run in that order on one thread.
        loadCallSettings();
        initSip();
    }

    /**
     * Forgets the sign-in state; no engine call is made.
     */
    public final void reset() {
        // The retry loop is stopped first so it cannot restart SIP after the state is cleared.
        stopReconnectThread();
        sipState = SIP_STATE_DISCONNECTED;
        quickLoginPending = false;
    }

    /**
     * LOGIN_AFTER_PUSH does not count here; isLoggingIn includes it.
     */
    public final boolean isConnecting() {
        return isSipConnecting();
    }

    /**
     * True while a sign-in or sign-out is running.
     */
    public final boolean isBusy() {
        return sipState == SIP_STATE_CONNECTING || sipState == SIP_STATE_LOGIN_AFTER_PUSH
                || sipState == SIP_STATE_DISCONNECTING || sipState == SIP_STATE_CONNECTING_LOGOUT;
    }

    public final boolean isLoggingIn() {
        return sipState == SIP_STATE_CONNECTING || sipState == SIP_STATE_LOGIN_AFTER_PUSH;
    }

    /**
     * Unlike isSipDisconnected, a forced logout also counts as logged out.
     */
    public final boolean isLoggedOut() {
        return sipState == SIP_STATE_DISCONNECTED || sipState == SIP_STATE_DISCONNECTED_DONT_REINIT;
    }

    /**
     * Checks the network and the SIP registration, and signs in again when it was lost.
     */
    public final void checkRegistration() {
        // Runs on the caller's thread and may start an engine init and sign-in.
        checkConnectivityState();
    }

    @Override
    public final void initXsi() {
        // The XSI requests in loadCallSettings block, so they are moved off the main thread; other
        // callers wait for them inline.
        if (UiUtils.isMainThread()) {
            new Thread("InitXSIThread") {
                @Override
                public final void run() {
                    loadCallSettings();
                }
            }.start();
        } else {
            loadCallSettings();
        }
    }

    /**
     * Prefers cached call settings and fetches only when none are cached. Any XSI failure is
     * swallowed, leaving the affected setting as it was, then service info, mobility identity and
     * recording mode are updated in turn.
     */
    private static void loadCallSettings() {
        CallController instance = CallController.getInstance();

        CallSettings2 callSettingsData = instance.getCachedCallSettingsData();

        if (callSettingsData == null) {
            try {
                callSettingsData = instance.getCallSettingsData();
            } catch (XsiException ignored) {
            }
        }

        // No cached or fetched data: nothing is updated.
        if (callSettingsData == null) {
            return;
        }

        XsiClient xsi = instance.getXsiRequestManager();

        com.belrito.android.common.calls.CallSettings.getInstance().setServiceInfo(
                xsi.getUserState(callSettingsData, com.belrito.android.common.calls.CallSettings.getInstance().isBroadWorksVersionAbove20()));

        // Identity state is read only for users with mobility on newer server versions.
        if (com.belrito.android.common.calls.CallSettings.getInstance().hasMobility() &&
                com.belrito.android.common.calls.CallSettings.getInstance().isBroadWorksVersionAbove21()) {
            try {
                // Each identity whose number matches the user's own sets the flag, so with several
                // matches the last one wins.
                for (MobileIdentity connectedIdentity : xsi.getMobileIdentities()) {
                    if (StringUtils.isSamePhoneNumber(connectedIdentity.getPhoneNumber(),
                            com.belrito.android.common.calls.CallSettings.getInstance().getOwnPhoneNumber())) {
                        com.belrito.android.common.calls.CallSettings.getInstance().setIdentityEnabled(connectedIdentity.isIdentityEnabled());
                    }
                }
            } catch (XsiException ignored) {
            }
        }

        // Recording mode is refreshed only when the settings data flags this item as changed; an
        // error keeps the previous mode.
        if (callSettingsData.isDirty(219)) {
            try {
                CallRecordingManager.getInstance().setRecordingMode(xsi.getVersion());
            } catch (XsiException ignored) {
            }
        }
    }

    public final boolean hasNetwork() {
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        // A missing active network counts as no network.
        boolean networkAvailable = ((activeNetwork != null) && (activeNetwork.isConnected()));

        Logger2.info(TAG, "[reconnectSip] hasNetwork " + networkAvailable);

        return networkAvailable;
    }

    /**
     * The null check keeps one loop at most; a loop that is already running keeps its current
     * backoff delay.
     */
    private synchronized void startReconnectThread() {
        Logger2.info(TAG, "[reconnectSip] startReconnectThread");
        if (reconnectThread == null) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    /**
     * Clearing the field lets the next start create a fresh thread with the 5 second initial
     * delay.
     */
    private synchronized void stopReconnectThread() {
        Logger2.info(TAG, "[reconnectSip] stopReconnectThread");
        if (reconnectThread != null) {
            reconnectThread.stopThread();
            reconnectThread = null;
        }
    }

    /**
     * The retry loop is not stopped here; its next pass stops it if SIP is also connected.
     */
    public final void setPushAvailable() {
        pushState = PUSH_STATE_AVAILABLE;
        for (SipConnectionListener listener : listeners) {
            listener.onCallFunctionalityAvailable();
        }
    }

    /**
     * The retry loop's next pass sees UNAVAILABLE and refreshes the push token.
     */
    public final void setPushUnavailable() {
        pushState = PUSH_STATE_UNAVAILABLE;
        startReconnectThread();
        for (SipConnectionListener listener : listeners) {
            listener.onCallFunctionalityUnavailable();
        }
    }

    @Override
    public final boolean isPushAvailable() {
        return pushState == PUSH_STATE_AVAILABLE;
    }

    @Override
    public final boolean isPushUnavailable() {
        return pushState == PUSH_STATE_UNAVAILABLE;
    }

    /**
     * Skips initSip, so there is no engine re-init and no CONNECTING guard. LOGIN_AFTER_PUSH makes
     * onConnected treat the result as a reconnect, and the login thread restores the regless
     * connection first.
     */
    public final void reconnectAfterPush() {
        sipState = SIP_STATE_LOGIN_AFTER_PUSH;

        if (CallController.getInstance().getUCConfiguration().isPushEnabled()) {
            CallController.getInstance().refreshPushToken();
        }

        startLoginThread();
    }

    /**
     * Unlike logout, keeps restore info and the push registration, only refreshing the token.
     */
    public final void forceLogout() {
        sipState = SIP_STATE_DISCONNECTED_DONT_REINIT;

        performLogout();
    }

    @Override
    public final void logout() {
        sipState = SIP_STATE_DISCONNECTING;

        performLogout();
    }

    private void performLogout() {
        stopReconnectThread();

        // Captured before the thread starts because onDisconnected and the engine callbacks change
        // sipState meanwhile.
        final boolean forcedCopy = sipState == SIP_STATE_DISCONNECTED_DONT_REINIT;

        if (CallController.getInstance().getUCConfiguration().isPushEnabled()) {
            if (forcedCopy) {
                CallController.getInstance().refreshPushToken();
            } else {
                CallController.getInstance().clearRestoreInfo();
                CallController.getInstance().unregisterPushToken();
                pushState = PUSH_STATE_UNAVAILABLE;
            }
        } else {
            // Without push, the XSI manager is cleared; any failure is ignored so logout
            // continues.
            try {
                CallController.getInstance().clearXsiManager();
            } catch (Exception ignored) {
            }
        }

        // When the engine is not connected, onDisconnected is called directly so the teardown and
        // listener calls still run. From DISCONNECTING that is the logout completion, from
        // DISCONNECTED_DONT_REINIT it only reports unavailable.
        new Thread("logoutSIPThread") {
            @Override
            public final void run() {
                Logger2.debug(TAG, "[reconnectSip] logoutSIP");

                if (CallController.getInstance().getVoipManager().isSipConnected()) {
                    CallController.getInstance().getVoipManager().signOutSip();
                } else {
                    onDisconnected();
                }

                // After a forced logout the regless connection is also dropped when suspend is
                // enabled.
                if (forcedCopy) {
                    if (CallController.getInstance().getUCConfiguration().isSuspendEnabled()) {
                        CallController.getInstance().getVoipManager().disconnectSipRegless();
                    }
                }
            }
        }.start();
    }

    /**
     * The network is inspected only when no retry loop runs, audio is enabled and SIP is down. The
     * engine is always asked to refresh its network state, under the same lock as the
     * reconnect-thread methods.
     */
    public final void onConnectivityChanged() {
        synchronized (this) {
            if (reconnectThread == null && CallController.getInstance().isAudioEnabled()) {
                if (!isSipConnected()) {
                    updateNetworkState();
                }
            }

            CallController.getInstance().getVoipManager().forceUpdateNetworkState();
        }
    }

    /**
     * Compares the current network id and connected flag with the last ones. Example: going from
     * Wi-Fi to mobile changes the id, so XSI is told the network is down and then up again, and
     * retries start. The same id with the same connectivity changes nothing.
     */
    public final void updateNetworkState() {
        Logger2.info(TAG, "[reconnectSip] onNetwork State change Receive");

        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();

        boolean isConnected = ((activeNetwork != null) && (activeNetwork.isConnected()));

        String networkID = currentNetworkId();
        // A change in either the network id or the connected flag counts.
        boolean networkChanged = !(networkID.equals(previousNetworkId) && isConnected == previousNetworkConnected);

        Logger2.info(TAG, "[reconnectSip] updateNetworkState -> " + "isConnected: " + isConnected + ", previousNetworkConnectedState: " + previousNetworkConnected + ", networkID: " + networkID + ", previousNetworkID: " + previousNetworkId);

        if (networkChanged) {
            Logger2.info(TAG, "[reconnectSip] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));
            XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
            XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
            if (xsiCallManager != null) {
                xsiCallManager.internetUnavailable();
            }
            if (xsiRequestManager != null) {
                xsiRequestManager.onNetworkUnavailable();
            }

            if (isConnected) {
                if (xsiCallManager != null) {
                    xsiCallManager.internetAvailable();
                }
                if (xsiRequestManager != null) {
                    xsiRequestManager.onNetworkAvailable();
                }
                // Only updated while connected.
                this.onMobileNetwork = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }

            // No retries while a logout is in progress.
            if (sipState != SIP_STATE_DISCONNECTING) {
                startReconnectThread();
            }

            previousNetworkId = networkID;
            previousNetworkConnected = isConnected;
        }
    }

    /**
     * Returns an empty string when no connected network exists; a null extra info becomes the text
     * "null" in the id by Java string concatenation.
     */
    private String currentNetworkId() {
        String id = "";

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            String typeName = activeNetworkInfo.getTypeName();
            String extraInfo = activeNetworkInfo.getExtraInfo();

            id = typeName + ":" + extraInfo;
        }

        return id;
    }

    /**
     * With a network, SIP counts as down only if the engine is disconnected and VoIP mode applies,
     * and push only if enabled and UNAVAILABLE. It repairs whichever is down, or stops retries
     * when both are up. Without a network, and unless a call handover is running, listeners hear
     * unavailable and retries stop until a network change restarts them.
     */
    private void checkConnectivityState() {
        Logger2.debug(TAG, "[reconnectSip] checkConnectivityState");

        if (hasNetwork()) {
            boolean isSipDisconnected = (!CallController.getInstance().getVoipManager().isSipConnected())
                    && (!CallController.getInstance().getUCConfiguration().isVoipModeSwitchable() || AppSettings.isVoipModeActive());
            boolean arePNDisconnected = CallController.getInstance().getUCConfiguration().isPushEnabled() && pushState == PUSH_STATE_UNAVAILABLE;

            Logger2.debug(TAG, "[reconnectSip] checkConnectivityState " + "isSipDisconnected " + isSipDisconnected + " arePNDisconnected " + arePNDisconnected);

            if (isSipDisconnected || arePNDisconnected) {
                if (isSipDisconnected) {
                    restartSipIfNeeded();
                }

                if (arePNDisconnected) {
                    Logger2.debug(TAG, "[reconnectSip] reconnectPN");
                    // Moving off UNAVAILABLE stops later passes from refreshing the token again
                    // before a result arrives.
                    pushState = PUSH_STATE_INITIALIZING;
                    CallController.getInstance().refreshPushToken();
                }
            } else {
                stopReconnectThread();
            }
        } else {
            if (!CallController.getInstance().isCallHandoverInProgress()) {
                for (SipConnectionListener sipConnectionListener : listeners) {
                    sipConnectionListener.onCallFunctionalityUnavailable();
                }

                stopReconnectThread();
            }
        }
    }

    /**
     * Delays grow 5, 10, 20, 40, 60, 60 seconds between checks until stopped.
     */
    private final class ReconnectThread extends Thread {
        private int retryIntervalMs = 5000;
        private boolean stopped = false;

        /**
         * The interrupt ends a pending sleep so the loop sees the flag at once instead of after up
         * to 60 seconds.
         */
        public final void stopThread() {
            Logger2.info(TAG, "[reconnectSip] stopReconnectThread");
            stopped = true;
            interrupt();
        }

        @Override
        public final void run() {
            while (!stopped) {
                Logger2.info(TAG, "[reconnectSip] runReconnectThread loop");

                try {
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException ignored) {}

                if (stopped) {
                    break;
                }

                checkConnectivityState();

                // checkConnectivityState may itself stop this thread, so the flag is checked again
                // before backing off.
                if (stopped) {
                    break;
                }

                // increase time between connection retries (up to 60 sec)
                if (retryIntervalMs < 60 * 1000) {
                    Logger2.debug(TAG, "[reconnectSip] ReconnectThread - increment timeout");
                    // Example: 40000 doubles to 80000 and is capped to 60000.
                    retryIntervalMs *= 2;
                    if (retryIntervalMs > 60 * 1000) {
                        retryIntervalMs = 60 * 1000;
                    }
                }
            }
        }
    }
}
