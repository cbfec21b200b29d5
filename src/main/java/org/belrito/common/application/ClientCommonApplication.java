/*
 * Android Application subclass that loads the native calling libraries once per process. It then
 * holds, for the whole process, the calling controller, the XSI client and a set of lazily created
 * managers for chat, presence, avatars, push and connection state. onCreate restores any saved
 * license and configuration, hands them to the calling controller and builds the XSI client; after
 * that, callers reach the managers through the static instance and its getters. Most getters
 * create their object on first use under double-checked locking, and setLoggedIn(false) drops some
 * of them so the next login starts with fresh ones. The calling controller calls back through
 * callCallbacks for preferences, avatars, contact lookup and forced logouts.
 */
package org.belrito.common.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrito.android.common.account.AccountHelper;
import com.belrito.android.common.config.StringPair;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.avatar.AvatarModel;
import com.belrito.android.common.avatar.ContactPhotoLoader;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.callfeatures.CallContactResolver;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.callfeatures.NamedIndex;
import com.belrito.android.common.callfeatures.RequestQueue;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ConfigParser;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.common.connection.ConnectionManager2;
import com.belrito.android.common.listeners.LoginCallback;
import com.belrito.android.common.settings.CommonPreferences;
import com.belrito.android.common.lookup.CallInfoLookup;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.notification.ChatNotifications;
import com.belrito.android.common.push.FirebasePushHandler;
import com.belrito.android.common.push.PushNotificationHelper;
import com.belrito.android.common.push.RingSplashNotification;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.ReconnectManager;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.CrashReporter;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.SessionListener;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiConfig;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.network.SecureSocket;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import io.fabric.sdk.android.Fabric;

import org.xbill.DNS.config.AndroidResolverConfigProvider;

import uk.co.hihi.connect.R;

@SuppressLint("NewApi")
public class ClientCommonApplication extends Application {
    static {
        // The final flag is written only once, at the end, so a failure before the last load
        // leaves nativeLoaded false and onCreate skips all setup.
        boolean ok = false;
        try {
            // The other native pieces are only touched when the calling module's own libraries
            // loaded; if loadNative returns false, nothing else is loaded and no error is logged.
            if (CallingModule.loadNative()) {
                UnifiedScreenSharing.initializeStaticDependencies();
                SecureSocket.DebugHelper();
                Logger2.info("JniManager", "Load client-common");
                System.loadLibrary("client-common");
                Logger2.info("JniManager", "Load Lib successfully");
                ok = true;
            }
        }
        catch (Throwable tr) {
            // Throwable is caught, not just Exception, because System.loadLibrary reports a
            // missing library with UnsatisfiedLinkError, which is an Error; the class still loads
            // and the failure shows only through isNativeLoaded.
            Logger2.error("JniManager", "Failed to load library", tr);
        }
        nativeLoaded = ok;
    }

    /**
     * Lets callers check the static load result before relying on the app object, since a failed
     * load leaves the instance and the calling controller unset.
     */
    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    /**
     * The FIPS state comes from the calling module, not from the loading done in this class.
     */
    public static boolean isFipsLoaded() {
        return CallingModule.isFipsLoaded();
    }

    /**
     * Lazily built holder passed to the calling controller in onCreate; like the other getters it
     * checks, locks on the type's Class object, checks again, and relies on the volatile field so
     * a second thread sees a fully built instance.
     */
    private CallInfoLookup getCallSettingsHolder() {
        if (callSettingsHolder == null) {
            // Locking on the Class object means any other code synchronized on the same class
            // shares this lock.
            synchronized (CallInfoLookup.class) {
                if (callSettingsHolder == null) {
                    callSettingsHolder = new CallInfoLookup();
                }
            }
        }
        return callSettingsHolder;
    }

    /**
     * Delegates to the calling controller, which onCreate sets only when the native libraries
     * loaded; the same precondition holds for every method that reads callController.
     */
    public final boolean isCurrentlyCalling() {
        return callController.isCurrentlyCalling();
    }

    /**
     * The logging callback is registered once, when the instance is created; it writes the tag
     * before the message, e.g. onLog("started", "uss") logs "[screen-sharing]:uss: started".
     * setLoggedIn(false) releases and nulls the instance, so the next call builds and registers a
     * new one.
     */
    public final UnifiedScreenSharing getScreenSharing() {
        if (unifiedScreenSharing == null) {
            synchronized (UnifiedScreenSharing.class) {
                if (unifiedScreenSharing == null) {
                    unifiedScreenSharing = new UnifiedScreenSharing();
                    unifiedScreenSharing.registerUssLogingCallback(new IUssLoggingCallbackListener() {
                        @Override
                        public void onLog(String str, String str2) {
                            Logger2.info(TAG, new StringBuilder().append("[screen-sharing]:").append(str2).append(": ").append(str).toString());
                        }
                    });
                    unifiedScreenSharing.enableLoggingCalback(true);
                }
            }
        }
        return unifiedScreenSharing;
    }

    public final AvatarModel getDataManager() {
        if (dataManager == null) {
            synchronized (AvatarModel.class) {
                if (dataManager == null) {
                    dataManager = new AvatarModel();
                }
            }
        }
        return dataManager;
    }

    /**
     * Presence manager that the call callbacks switch to away during calls and back afterwards; it
     * is nulled on logout and rebuilt on the next call.
     */
    public final PresenceManager getInCallHandler() {
        if (inCallHandler == null) {
            synchronized (PresenceManager.class) {
                if (inCallHandler == null) {
                    inCallHandler = new PresenceManager();
                }
            }
        }
        return inCallHandler;
    }

    public final ContactPhotoLoader getImageLoader() {
        if (imageLoader == null) {
            synchronized (ContactPhotoLoader.class) {
                if (imageLoader == null) {
                    imageLoader = new ContactPhotoLoader(this);
                }
            }
        }
        return imageLoader;
    }

    public final RequestQueue getSettingsManager() {
        if (settingsManager == null) {
            synchronized (RequestQueue.class) {
                if (settingsManager == null) {
                    settingsManager = new RequestQueue();
                }
            }
        }
        return settingsManager;
    }

    public final ServerAvatarLoader getDisplayImageManager() {
        if (displayImageManager == null) {
            synchronized (ServerAvatarLoader.class) {
                if (displayImageManager == null) {
                    displayImageManager = new ServerAvatarLoader();
                }
            }
        }
        return displayImageManager;
    }

    public final ApplicationNotificationManager getNotificationManager() {
        if (notificationManager == null) {
            synchronized (ApplicationNotificationManager.class) {
                if (notificationManager == null) {
                    notificationManager = new ApplicationNotificationManager();
                }
            }
        }
        return notificationManager;
    }

    /**
     * Unlike the other getters, creation goes through initXsiManager, which picks the server URLs
     * from the current UC configuration; logout clears the client and the next call rebuilds it.
     */
    public final XsiClient getXsiManager() {
        if (xsiManager == null) {
            synchronized (XsiClient.class) {
                if (xsiManager == null) {
                    initXsiManager();
                }
            }
        }
        return xsiManager;
    }

    /**
     * URLs are chosen in order. The defaults come from AppPreferences. With a UC configuration
     * whose voicemail URI is set, that URI becomes the XSI URL and a non-empty service URI
     * replaces the actions path. Otherwise, in the old login procedure with a UC configuration,
     * the auth user value becomes the XSI URL and the default actions path stays. For example, a
     * set voicemail URI with an empty service URI keeps the default actions path.
     */
    private void initXsiManager() {
        String str_XsiUrl = AppPreferences.resolveXsiUrl();
        String str_ActionsPath = AppPreferences.resolveActionsPath();
        // getUserConfig never returns null, so its getters below need no null check even before a
        // configuration was parsed.
        AccountSettings ucConfig = getUserConfig();
        if (hasUcConfiguration() && !TextUtils.isEmpty(ucConfig.getVoicemailUri())) {
            str_XsiUrl = ucConfig.getVoicemailUri();
            String serviceUri = ucConfig.getServiceUri();
            if (!TextUtils.isEmpty(serviceUri)) {
                str_ActionsPath = serviceUri;
            }
        } else if (oldLoginProcedure && hasUcConfiguration()) {
            str_XsiUrl = ucConfig.getAuthUser();
        }
        // The previous client is logged out before it is replaced, so a rebuild does not leave the
        // old session open.
        if (xsiManager != null) {
            xsiManager.logout();
        }
        // Credentials and token type are read from AppPreferences at build time;
        // recreateXsiManagers builds a new client when those stored values change.
        this.xsiManager = new XsiClient(this, buildXsiConfig(str_XsiUrl, str_ActionsPath), createSessionListener(), AppInfo.getUserAgent(this));
    }

    public final FirebasePushHandler getPushManagerInstance() {
        if (pushManager == null) {
            synchronized (FirebasePushHandler.class) {
                if (pushManager == null) {
                    pushManager = new FirebasePushHandler(this);
                }
            }
        }
        return pushManager;
    }
    /**
     * Read by initXsiManager when choosing the XSI URL, and reported to the calling controller
     * through isOldLoginProcedure; it only affects clients built after it is set.
     */
    public final void setLoggedInProcedure(boolean value) {
        this.oldLoginProcedure = value;
    }

    /**
     * Always rebuilds, even when a client exists, under the same lock as getXsiManager so a
     * concurrent first call cannot build a second client; the new client is then handed to the
     * calling controller outside the lock.
     */
    public final void recreateXsiManagers() {
        XsiClient client;
        synchronized (XsiClient.class) {
            initXsiManager();
            client = xsiManager;
        }
        this.callController.recreateXsiManagers(client);
    }

    /**
     * Static, so the config depends only on the stored preferences and the two URLs; certificate
     * checking follows the ResourceConfig flag.
     */
    private static XsiConfig buildXsiConfig(String xsiUrl, String actionsPath) {
        return new XsiConfig(AppPreferences.getXsiUser(), AppPreferences.getXsiPassword(), AppPreferences.getLastTokenType(),
                xsiUrl, actionsPath, ResourceConfig.allowAllHttpsCertificates);
    }

    /**
     * Called by the XSI client when its session is lost. The reason 10 separates this path from
     * onForceLogout (20) and onPNForceLogout (30), which take the same steps.
     */
    private SessionListener createSessionListener() {
        return new SessionListener() {
            @Override
            public void onSessionLost() {
                int logoutReason = 10;
                Logger2.info(TAG, "[trace] doLogout with reason " + logoutReason
                        + " and isLoggedIn = " + isLoggedIn);
                // The stored login flag decides, not the isLoggedIn field that is only logged.
                // With a stored login, the launcher gets a logout intent carrying the reason;
                // otherwise a login in progress is continued through loginSynchronized with no
                // callback.
                if (AppPreferences.isLoggedIn()) {
                    Intent intent = IntentFactory.createActivityIntent(
                            ClientCommonApplication.this, LauncherActivity.class);
                    intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
                    intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
                    startActivity(intent);
                }
                else if (getConnectionManager().isLoggingIn()){
                    getConnectionManager().loginSynchronized(null);
                }
            }
        };
    }

    public final CallContactResolver getChatInfoManager() {
        if (chatInfoManager == null) {
            synchronized (CallContactResolver.class) {
                if (chatInfoManager == null) {
                    chatInfoManager = new CallContactResolver();
                }
            }
        }
        return chatInfoManager;
    }

    public final XmppManager getSipManager() {
        if (sipManager == null) {
            synchronized (XmppManager.class) {
                if (sipManager == null) {
                    sipManager = new XmppManager();
                }
            }
        }
        return sipManager;
    }
    public final XmppContactManager getRingManager() {
        if (ringManager == null) {
            synchronized (XmppContactManager.class) {
                if (ringManager == null) {
                    ringManager = new XmppContactManager();
                }
            }
        }
        return ringManager;
    }
    public final ConnectionManager2 getConnectionManager() {
        if (connectionManager == null) {
            synchronized (ConnectionManager2.class) {
                if (connectionManager == null) {
                    connectionManager = new ConnectionManager2();
                }
            }
        }
        return connectionManager;
    }

    public final MyRoomDataManager getMyRoomDataManager() {
        if (myRoomDataManager == null) {
            synchronized (MyRoomDataManager.class) {
                if (myRoomDataManager == null) {
                    myRoomDataManager = new MyRoomDataManager();
                }
            }
        }
        return myRoomDataManager;
    }

    public final ReconnectManager getScreenStateManager() {
        if (screenStateManager == null) {
            synchronized (ReconnectManager.class) {
                if (screenStateManager == null) {
                    screenStateManager = new ReconnectManager();
                }
            }
        }
        return screenStateManager;
    }

    /**
     * Built with the base context rather than the Application object itself; logout leaves it in
     * place.
     */
    public final AccountHelper getAccountHelper() {
        if (screenSharingHelper == null) {
            synchronized (AccountHelper.class) {
                if (screenSharingHelper == null) {
                    screenSharingHelper = new AccountHelper(getBaseContext());
                }
            }
        }
        return screenSharingHelper;
    }

    // The members below are the names other screens use for the objects and states above.

    /** The account's settings from the configuration document. */
    public final AccountSettings getSettings() {
        return getUserConfig();
    }

    public final AccountHelper getCredentialStore() {
        return getAccountHelper();
    }

    /** Progress screens are only put up while the user can see the app. */
    public final boolean isProgressEnabled() {
        return isAppVisible();
    }

    /** With XMPP presence in use the own presence starts as online. */
    public final boolean isOnlineByDefault() {
        return LicenseManager.hasXmppPresence();
    }

    /** A bare chat address gets the own XMPP domain when chat runs over XMPP. */
    public static boolean shouldAppendDomain() {
        return LicenseManager.isXmppSignaling();
    }

    public final XmppContactManager getContactManager() {
        return getRingManager();
    }

    public final AccountSettings getAccountSettings() {
        return getUserConfig();
    }

    /**
     * Returns a new CommonPreferences wrapper over the current account settings on each call, so
     * it sees a configuration loaded later; state set on one returned object is not seen by the
     * next.
     */
    public final CommonPreferences getFeatureConfig() {
        return new CommonPreferences(getUserConfig());
    }

    public final ICallController getAppController() {
        return getCallController();
    }

    public final ICallController getCallManager() {
        return getCallController();
    }

    public final AvatarModel getAvatarModel() {
        return getDataManager();
    }

    public final PresenceManager getPresenceManager() {
        return getInCallHandler();
    }

    public final ServerAvatarLoader getServerAvatarLoader() {
        return getDisplayImageManager();
    }

    public final FirebasePushHandler getPushManager() {
        return getPushManagerInstance();
    }

    public final XsiClient getXsiClient() {
        return getXsiManager();
    }

    public final XmppManager getXmppManager() {
        return getSipManager();
    }

    public final XmppManager getXmppConnection() {
        return getSipManager();
    }

    public final MyRoomDataManager getRoomManager() {
        return getMyRoomDataManager();
    }

    public final ReconnectManager getActivityTracker() {
        return getScreenStateManager();
    }

    /**
     * ChatManager is its own singleton, so this getter creates nothing and logout does not reset
     * it.
     */
    public final ChatManager getChatManager() {
        return ChatManager.getInstance();
    }

    public final UserProfileData getUserProfileData() {
        return getUserProfile();
    }

    /**
     * New messages here means the voicemail count from the calling controller.
     */
    public final int getNewMessageCount() {
        return getVoiceMailCount();
    }

    /**
     * Returns the calling controller's count of new missed calls.
     */
    public final int getUnreadNotificationCount() {
        return getNewMissedCallsCount();
    }

    public static boolean isChatEnabled() {
        return hasFunctionChat2();
    }

    /**
     * True only after onCreate ran with the native libraries loaded, since sInstance is set
     * nowhere else.
     */
    public static boolean isStarted() {
        return sInstance != null;
    }

    /** The XMPP session is up (only when chat is licensed and configured). */
    public final boolean isConnected() {
        // The license is checked first, so no XMPP manager is created when chat over XMPP is not
        // licensed.
        return hasFunctionChat2() && getSipManager().isConnected();
    }

    public final boolean isReady() {
        return isSipProfileActive();
    }

    public final boolean isSignedIn() {
        return isLoggedIn();
    }

    public final boolean isInForeground() {
        return !inBackground;
    }

    /**
     * The flag is stored first because onActivityStateChanged reads it to choose the background or
     * the foreground branch.
     */
    public final void setAppInBackground(boolean bg) {
        setInBackground(bg);
        onActivityStateChanged();
    }

    /**
     * Re-sends the current background state without changing it.
     */
    public final void onScreenStopped() {
        onActivityStateChanged();
    }

    public final boolean isTabletLayout() {
        return isTablet();
    }

    public final boolean isVoipModeSupported() {
        return isAudioEnabled();
    }

    /**
     * Digits typed on the dial pad in chooser mode go to the chooser as they are typed: on a
     * tablet, whose chooser panel beside the dialer shows the number (ContactChooserFragment.setNumber)
     * and places it with its own buttons. A phone hands the number over with the call button.
     */
    public final boolean isLiveDigitEntryEnabled() {
        return isTablet();
    }

    /** Device-lock deployments are the managed ones: their config is bound to the device. */
    public final boolean isManagedMode() {
        return ResourceConfig.deviceLock;
    }

    public final void configureLogging(boolean enabled, boolean writeEnabled, String pathName) {
        setLoggingInfo(enabled, writeEnabled, pathName);
    }

    /** Contacts resolved before XMPP was up may miss their chat details, so they are resolved again. */
    public final void onXmppConnected() {
        Logger2.info(TAG, "[reconnect] onXmppConnected");
        getChatInfoManager().clearCache();
    }

    /**
     * Only a weak reference is kept, so a destroyed activity can still be garbage collected.
     */
    public static void setCurrentActivity(MainActivity activity) {
        currentActivity = new java.lang.ref.WeakReference<MainActivity>(activity);
    }

    /**
     * The XML is parsed first, then passed to the calling controller together with the current
     * license flags from LicenseManager.
     */
    public final void updateConfiguration(String xml) {
        loadConfiguration(xml);
        this.callController.updateConfiguration(xml, this.appConfig.hasVideoLicense(), this.appConfig.isCollaborateVideo(), this.appConfig.hasMobileClientAccess(), this.appConfig.isUvsCallingAllowed());
    }

    /**
     * Empty or null XML, and XML that fails with IOException, both leave userConfig null, so
     * getUserConfig falls back to empty settings; other exceptions from the parser are not caught
     * here.
     */
    private void loadConfiguration(String xmlConfig) {
        if (TextUtils.isEmpty(xmlConfig)) {
            userConfig = null;
            return;
        }
        try {
            userConfig = ConfigParser.parse(xmlConfig);
            // The help URL is only replaced when the parsed settings carry a SIPS host; otherwise
            // the stored one stays.
            if (!(userConfig == null || TextUtils.isEmpty(userConfig.getSipsHost()))) {
                AppPreferences.setConfigHelpUrl(userConfig.getSipsHost());
            }
        } catch (IOException e) {
            userConfig = null;
        }
    }

    /**
     * Returns a new empty AccountSettings each time no configuration is loaded, so changes made to
     * that object are lost and two calls return different objects.
     */
    public final AccountSettings getUserConfig() {
        return userConfig == null ? new AccountSettings() : userConfig;
    }

    /**
     * The calling controller holds the UC configuration state; initXsiManager depends on it, so
     * the controller must exist before the first getXsiManager call.
     */
    public final boolean hasUcConfiguration() {
        return callController.hasUCConfiguration();
    }

    public final boolean isAppVisible() {
        // Visible means in the foreground and with the screen on; because inBackground starts as
        // true, this stays false until an activity reports the foreground.
        return (!inBackground && !callController.isScreenOff()) ? true : false;
    }

    public final void setInBackground(boolean bg) {
        inBackground = bg;
    }

    public final boolean isInBackground() {
        return inBackground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without the native libraries nothing is set up: sInstance, appConfig and callController
        // stay null and only the base onCreate runs.
        if (nativeLoaded) {
            // The bit tested is ApplicationInfo.FLAG_DEBUGGABLE, taken from the manifest.
            debuggable = (getApplicationInfo().flags & 2) != 0;
            sInstance = (ClientCommonApplication) this;
            appConfig = LicenseManager.getInstance();
            // callCallbacks is an instance field initialised during construction, so it is ready
            // here. The controller must be set before isTablet and getXsiManager below, since both
            // call into it.
            callController = CallingModule.init(this, callCallbacks);
            String xmlConfig = null;
            LicenseManager licenseManager = LicenseManager.getInstance();
            // On restore, the stored call settings are read and the tablet or mobile license
            // string is chosen by form factor. Only a non-null license leads to applying the
            // license info and reading the stored config XML; with a null license, xmlConfig stays
            // null and the account starts unconfigured.
            if (AppPreferences.hasRestoreInfo()) {
                Log.d(TAG, "start decrypt call settings");
                CallSettings2 restoreInfo = AppPreferences.readStoredCallSettings();
                Log.d(TAG, "end decrypt call settings");
                if (restoreInfo != null) {
                    String mode;
                    Log.d(TAG, "start init call settings data");
                    if (isTablet()) {
                        mode = restoreInfo.getBroadTouchTabletLicense();
                    } else {
                        mode = restoreInfo.getBroadTouchMobileLicense();
                    }
                    if (mode != null) {
                        licenseManager.setMobileClientMode(mode);
                        licenseManager.applyLicenseInfo(restoreInfo);
                        Log.d(TAG, "start decrypt config");
                        xmlConfig = AppPreferences.readStoredConfig();
                        Log.d(TAG, "end decrypt config");
                    }
                }
                // When the session is not to be restored, the restore data is cleared after it was
                // read, so the next start takes the no-restore path.
                if (!AppPreferences.restoreSession()) {
                    AppPreferences.clearRestoreInfo();
                }
            }
            // Runs even when nothing was restored; a null xmlConfig clears userConfig.
            loadConfiguration(xmlConfig);
            // getCallSettingsHolder and getXsiManager are evaluated as arguments before configure
            // runs, so the XSI client is built from the configuration loaded just above.
            callController.configure(xmlConfig, licenseManager.hasVideoLicense(), licenseManager
                    .isCollaborateVideo(), licenseManager.hasMobileClientAccess(), licenseManager
                    .isUvsCallingAllowed(), false, false, false,
                    getCallSettingsHolder(), getXsiManager(), MainActivity.class);

            // initialize crash reporter
            boolean isCrashReportingEnabled = AppPreferences.isCrashReportingEnabled();
            // The reporter is switched on or off from the stored preference on every start. Fabric
            // with Crashlytics is set up only when reporting is on, crashes are not saved locally,
            // and Fabric was not already initialised.
            CrashReporter.getInstance().setEnabled(isCrashReportingEnabled);
            if (isCrashReportingEnabled) {
                if (!ResourceConfig.saveCrashesLocally) {
                    if (!Fabric.isInitialized()) {
                        Crashlytics crashlyticsKit = new Crashlytics();
                        Fabric.with(new Fabric.Builder(this)
                                .kits(crashlyticsKit)
                                .appIdentifier("FABRIC_APP_IDENTIFIER")
                                .build());
                    }
                }
            }

            Logger2.info(TAG, "[maintenance] onCreate");
            // Native initialisation and the XMPP session start run on a separate thread, so
            // onCreate returns without waiting; code that runs right after onCreate cannot assume
            // either has finished.
            new Thread(){
                @Override
                public void run() {
                    nativeInit();
                    ClientCommonApplication.this.getSipManager().initSession();
                }
            }.start();
            // The same resource flag drives setScreenshotFlags for single activities.
            DialogActivity.setSecureWindow(getResources().getBoolean(R.bool.disable_screenshot));
        }
    }
    /**
     * Implemented in the client-common library that the static initialiser loads, and only called
     * when that load succeeded.
     */
    private native void nativeInit();
    /**
     * Set once by the static initialiser; true only when every load in it succeeded.
     */
    private static final boolean nativeLoaded;
    @Override
    public void onLowMemory() {
        Logger2.info(TAG, "[maintenance] onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger2.info(TAG, "[maintenance] onTrimMemory");
        super.onTrimMemory(level);
    }

    /**
     * Null until onCreate has run with the native libraries loaded.
     */
    public static ClientCommonApplication getInstance() {
        return sInstance;
    }

    /**
     * Both notification managers are cleared before the connection manager logs out, and the
     * callback is passed on to ConnectionManager2.logout.
     */
    public final void logout(LoginCallback callback) {
        getNotificationManager().cancelAllNotifications();
        this.callController.getAppNotificationManager().cancelAllNotifications();
        getConnectionManager().logout(callback);
    }

    /**
     * Chat needs both the mobile UC right and XMPP signaling; both checks read LicenseManager
     * statically and need no app instance.
     */
    public static boolean hasFunctionChat2() {
        return LicenseManager.canUseMobileUc() && LicenseManager.isXmppSignaling();
    }

    /**
     * False without chat; otherwise the XMPP manager's readiness decides, creating that manager on
     * first use.
     */
    public final boolean isSipProfileActive() {
        return hasFunctionChat2() ? getSipManager().isReady() : false;
    }

    public final boolean isMyRoomEnabled() {
        // Reports the SIP-busy state only when fallback is enabled in the account settings; with
        // no configuration loaded, the empty settings decide.
        return getUserConfig().isFallbackEnabled() ? getConnectionManager().isSipBusy() : false;
    }

    /**
     * True when audio is off, or fallback is on and SIP is still connecting, and at the same time
     * chat is unavailable or video sharing is active. For example, audio on, fallback on, SIP
     * connecting and chat unlicensed gives true; the same with chat licensed and no active call
     * service gives false.
     */
    public final boolean isAudioMuteRequired() {
        return (!callController.isAudioEnabled() || (getUserConfig().isFallbackEnabled() ? getConnectionManager()
                .isSipConnecting() : false)) && (!hasFunctionChat2() || isVideoSharingEnabled());
    }

    public final boolean isAudioEnabled() {
        return callController.isAudioEnabled();
    }

    public final boolean isVideoSharingEnabled() {
        // Needs the bridge flag in the account settings; then the connection manager's
        // call-service state decides.
        return getUserConfig().isBridgeEnabled() ? getConnectionManager().isCallServiceActive() : false;
    }

    public final boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * In the background, the calling controller and the reconnect manager are told and the early
     * return skips the foreground branch; in the foreground, only the reconnect manager hears that
     * the user is active.
     */
    public final void onActivityStateChanged() {
        if (inBackground) {
            Logger2.info(TAG, "[proximity] ClientCommonApplication::notifyActivityStateChanged::notifyApplicationOnBackground()");
            callController.notifyApplicationOnBackground();
            getScreenStateManager().onEnterBackground();
            return;
        }
        getScreenStateManager().onUserActive();
    }

    /**
     * The field and the stored preference change together. The stored value is read first, so the
     * push status update runs only on a change from logged out to logged in.
     */
    public final void setLoggedIn(boolean value) {
        this.isLoggedIn = value;
        boolean lastValue = AppPreferences.isLoggedIn();
        AppPreferences.setLoggedIn(value);
        if (value) {
            // The reconnect manager receives screen-state events only while logged in; logging out
            // removes it.
            callController.addScreenstateListener(getScreenStateManager());
            if (!lastValue) {
                PushNotificationHelper.updateNotificationStatus();
            }
        } else {
            // On logout, the XSI session is closed, the calling controller deinitialised, the
            // profile dropped and screen sharing released. Then the cached managers and the
            // configuration are nulled, so the getters build new ones on the next login. The
            // connection, XMPP, reconnect, notification, contact resolver, push and account
            // helpers are kept, as are the call settings holder and the request queue.
            callController.removeScreenstateListener(getScreenStateManager());
            if (this.xsiManager != null) {
                this.xsiManager.logout();
                this.xsiManager = null;
            }
            this.callController.deinit();
            this.userProfile = null;
            if (this.unifiedScreenSharing != null) {
                this.unifiedScreenSharing.release();
                this.unifiedScreenSharing = null;
            }
            this.ringManager = null;
            this.dataManager = null;
            this.inCallHandler = null;
            this.myRoomDataManager = null;
            this.imageLoader = null;
            this.displayImageManager = null;
            this.userConfig = null;
            // Shared singletons that hold per-account call data are emptied as well.
            CallSettings.getInstance().clear();
            CallHistoryManager.getInstance().clear();
        }
    }

    public final void setUserProfile(UserProfileData profile) {
        this.userProfile = profile;
    }

    /**
     * Null before setUserProfile and after logout; callers such as getBusinessPhoneNumber need a
     * profile to be set.
     */
    public final UserProfileData getUserProfile() {
        return this.userProfile;
    }

    public final ICallController getCallController() {
        return this.callController;
    }

    public final boolean isTablet() {
        return callController.isTablet();
    }

    public final int getVoiceMailCount() {
        return this.callController.getVMCount();
    }

    public final int getNewMissedCallsCount() {
        return this.callController.getNewMissedCallsCount();
    }

    public final boolean isSipConnected() {
        return this.callController.isSipConnected();
    }

    public final boolean isSipActive() {
        return this.callController.isSipActive();
    }

    /**
     * The listener is added to both the app-level manager and the calling controller's manager, so
     * it hears notifications from both; removeNotificationListener undoes both registrations.
     */
    public final void addNotificationListener(ApplicationNotificationManager.MessageNotificationListener listener) {
        getNotificationManager().addListener(listener);
        this.callController.getAppNotificationManager().addListener(listener);
    }

    public final void removeNotificationListener(ApplicationNotificationManager.MessageNotificationListener listener) {
        getNotificationManager().removeListener(listener);
        this.callController.getAppNotificationManager().removeListener(listener);
    }

    public final void setAppSettings(NamedIndex settings) {
        this.appSettings = settings;
    }

    public final NamedIndex getAppSettings() {
        return this.appSettings;
    }

    /**
     * Goes straight to the calling controller; configureLogging is the same call under another
     * name.
     */
    public final void setLoggingInfo(boolean enabled, boolean rtpEnabled, String pathName) {
        this.callController.setLoggingInfo(enabled, rtpEnabled, pathName);
    }

    /**
     * The calling controller uses this callback object to read app configuration and preferences
     * and to store restore data. It also asks the app through it for avatars, contact names and
     * logouts; onCreate hands it over.
     */
    private ICallCallbacks callCallbacks = new ICallCallbacks() {

        @Override
        public String getFormFactor() {
            return ResourceConfig.formFactor;
        }

        @Override
        public boolean areLogsDisabled() {
            return ResourceConfig.disableLogging;
        }

        @Override
        public boolean areAllHTTPCertificatesAllowed() {
            return ResourceConfig.allowAllHttpsCertificates;
        }

        @Override
        public boolean toShowNumberOnLogin() {
            return ResourceConfig.showPhoneNumberOnLogin;
        }

        @Override
        public void clearRestoreInfo() {
            AppPreferences.clearRestoreInfo();
        }

        @Override
        public void storeCallSettings(CallSettings2 restoreInfo) {
            // The controller decides when restore data is stored or dropped; these methods only
            // forward to AppPreferences, which onCreate reads on the next start.
            AppPreferences.storeCallSettings(restoreInfo);
        }

        @Override
        public void storeRestoreInfo(String key, CallSettings2 callSettings) {
            AppPreferences.storeRestoreInfo(key, callSettings);
        }

        @Override
        public String getScaIncomingLinePort() {
            return AppPreferences.getScaIncomingLinePort();
        }

        @Override
        public String getScaOutgoingLinePort() {
            return AppPreferences.getScaOutgoingLinePort();
        }

        @Override
        public String getOwnLinePort() {
            return AppPreferences.getOwnLinePort();
        }

        @Override
        public boolean isFipsEnabled() {
            return false;
        }

        @Override
        public String getApplicationName() {
            return ClientCommonApplication.this.getString(R.string.app_name);
        }

        @Override
        public String getShortNameOrder() {
            return AppPreferences.getShortName();
        }

        @Override
        public String getNameDisplayOrder() {
            return AppPreferences.getDisplayNameOrder();
        }

        @Override
        public int getMessageCount() {
            // Pending chat messages are counted by ChatManager, not by the calling controller.
            return ChatManager.getInstance().getPendingCount();
        }

        @Override
        public CallAddress getMyRoomInfoData() {
            return ChatManager.getInstance().getMyRoomAddress();
        }

        @Override
        public void notifyInCall() {
            // During a call, the own presence is set to away if it is idle; notifyNoCall reverses
            // this.
            getInCallHandler().setAwayIfIdle();
        }

        @Override
        public void notifyNoCall() {
            // After the call, presence resumes, the idle timer restarts, and the contact cache is
            // cleared so contacts are resolved again.
            getInCallHandler().resumeIfOnline();
            getScreenStateManager().restartIdleTimer();
            getChatInfoManager().clearCache();
        }

        @Override
        public void notifyEmergencyNumberDial(String phoneNumber) {
        }

        @Override
        public void onCurrentCallDurationChanged(Call callToShow, String callDuration) {
        }

        @Override
        public void onNewCallPushNotification() {
        }

        @Override
        public void notifyRingSplash(RingSplashNotification notification) {
        }

        @Override
        public void requestNumber(int requestCode) {
            Intent dismissMissedCallsIntent = IntentFactory.createActivityIntent(
                    ClientCommonApplication.this,
                    MainActivity.class);
            // Asks MainActivity for a number through the intent action; the request code is not
            // sent along.
            dismissMissedCallsIntent.setAction("ACTION_REQUESTN_NUMBER");
            startActivity(dismissMissedCallsIntent);
        }

        @Override
        public void onForceLogout() {
            // Same steps as onSessionLost, with reason 20.
            int logoutReason = 20;
            Logger2.info(TAG, "[trace] doLogout with reason " + logoutReason
                    + " and isLoggedIn = " + isLoggedIn);
            if (AppPreferences.isLoggedIn()) {
                Intent intent = IntentFactory.createActivityIntent(
                        ClientCommonApplication.this, LauncherActivity.class);
                intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
                intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
                startActivity(intent);
            }
            else if (getConnectionManager().isLoggingIn()){
                getConnectionManager().loginSynchronized(null);
            }
        }

        @Override
        public void onPNForceLogout() {
            // Same steps again, with reason 30 so the push-triggered logout can be told apart.
            int logoutReason = 30;
            Logger2.info(TAG, "[trace] doLogout with reason " + logoutReason
                    + " and isLoggedIn = " + isLoggedIn);
            if (AppPreferences.isLoggedIn()) {
                Intent intent = IntentFactory.createActivityIntent(
                        ClientCommonApplication.this, LauncherActivity.class);
                intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
                intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
                startActivity(intent);
            }
            else if (getConnectionManager().isLoggingIn()){
                getConnectionManager().loginSynchronized(null);
            }
        }

        // A number that matches a known conference shows the server avatar, using the pair's first
        // and second values. Any other number shows the local contact photo for that number,
        // passing initials from the display name. displayImage makes the same choice at normal
        // size.
        @Override
        public void displayProfileImage(String displayName, String phoneNumber, ImageView imageView) {

            CallContactResolver callContactResolver = getChatInfoManager();
            StringPair userInfo;
            userInfo = CallContactResolver.findConferenceByNumber(phoneNumber);
            if (userInfo != null) {
                getDisplayImageManager().displayLarge(userInfo.getFirst(), imageView,
                        userInfo.getSecond());
            } else {
                getImageLoader().displayLarge(phoneNumber, imageView,
                        UiUtils.getInitialsFromName(displayName));
            }
        }

        @Override
        public void displayImage(String displayName, String phoneNumber, ImageView imageView) {
            CallContactResolver callContactResolver = getChatInfoManager();
            StringPair userInfo;
            userInfo = CallContactResolver.findConferenceByNumber(phoneNumber);
            if (userInfo != null) {
                getDisplayImageManager().display(userInfo.getFirst(), imageView,
                        userInfo.getSecond());
            } else {
                getImageLoader().display(phoneNumber, imageView,
                        UiUtils.getInitialsFromName(displayName));
            }

        }

        @Override
        public Bitmap getCallNotificationDisplayImage(Call callData) {
            // The call is resolved to a chat contact, and that contact's avatar is loaded as the
            // notification image.
            ChatBean contactBean = getChatInfoManager().resolveContact((Call) callData);
            return ChatNotifications.loadAvatar(contactBean);
        }

        @Override
        public CallAddress getConferenceData(String roomNumber, String displayName, String pin) {
            return getMyRoomDataManager().getConferenceData(roomNumber, displayName, pin, null);
        }

        @Override
        public String getRoomCallName(Call callData) {
            ChatBean contactBean = getChatInfoManager().resolveContact(callData);
            // Only group chats give a room name; any other contact, including null, gives an empty
            // string.
            return contactBean instanceof GroupChatBean ? contactBean.getDisplayName() : "";
        }

        @Override
        public void refreshChatInfoForCall(Call callData) {
            // Drops the cached contact for this call so the next lookup resolves it again.
            getChatInfoManager().forgetCall(callData);
        }

        @Override
        public boolean hasFunctionChat() {
            return hasFunctionChat2();
        }

        @Override
        public boolean isOldLoginProcedure() {
            return oldLoginProcedure;
        }

        @Override
        public String getCallPushToken() {
            // Any exception while reading the Firebase token yields an empty string to the
            // controller; a null token from Firebase is returned as null.
            try{
                return FirebaseInstanceId.getInstance().getToken();
            }catch (Exception e){
            }
            return "";
        }

        @Override
        public String getBusinessPhoneNumber() {
            // Requires a user profile, since getUserProfile returns null after logout.
            return getUserProfile().getOwnPhoneNumber();
        }
    };

    /**
     * Static, so each activity applies it itself. FLAG_SECURE keeps the window out of screenshots
     * and non-secure displays, and nothing is set when the resource flag is false.
     */
    public static void setScreenshotFlags(Activity activity) {
        if(activity.getResources().getBoolean(R.bool.disable_screenshot))
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Gives the DNS library's Android resolver config provider the app context on a separate
     * thread; callers are not told when that is done.
     */
    public final void initBackgroundServices() {
        new Thread(){
            @Override
            public void run() {
                AndroidResolverConfigProvider.setContext(ClientCommonApplication.this);
            }
        }.start();

    }

    /**
     * Set by setUserProfile and nulled on logout.
     */
    private UserProfileData userProfile;
    /**
     * The LicenseManager singleton, kept for the license flags that updateConfiguration passes on.
     */
    private LicenseManager appConfig;
    /**
     * Set once in onCreate; stays null if native loading failed.
     */
    private ICallController callController;
    private static final String TAG = Logger2.getTag(ClientCommonApplication.class);
    /**
     * Volatile for the double-checked locking in getXsiManager; written under the lock there and
     * in recreateXsiManagers, and nulled on logout.
     */
    private volatile XsiClient xsiManager;
    private volatile CallInfoLookup callSettingsHolder;
    /**
     * Parsed account settings or null; read through getUserConfig, which replaces null with empty
     * settings.
     */
    private AccountSettings userConfig;
    /**
     * In-memory login state; AppPreferences keeps the stored copy, which the logout callbacks
     * check.
     */
    private boolean isLoggedIn;
    /**
     * Starts true, so the app counts as hidden until an activity reports otherwise.
     */
    private boolean inBackground = true;
    private volatile ApplicationNotificationManager notificationManager;
    private volatile RequestQueue settingsManager;
    private NamedIndex appSettings;
    private volatile ContactPhotoLoader imageLoader;
    private volatile PresenceManager inCallHandler;
    private volatile AvatarModel dataManager;
    private volatile MyRoomDataManager myRoomDataManager;
    private volatile ConnectionManager2 connectionManager;
    private volatile XmppManager sipManager;
    private volatile XmppContactManager ringManager;
    private volatile ReconnectManager screenStateManager;
    private volatile ServerAvatarLoader displayImageManager;
    /**
     * Set in onCreate only when the native libraries loaded.
     */
    private static ClientCommonApplication sInstance;
    private volatile CallContactResolver chatInfoManager;
    private boolean debuggable;
    private volatile AccountHelper screenSharingHelper;
    private ChatManager settingsStore = ChatManager.getInstance();
    /**
     * False by default; changed only through setLoggedInProcedure.
     */
    private boolean oldLoginProcedure = false;
    private volatile UnifiedScreenSharing unifiedScreenSharing;
    private volatile FirebasePushHandler pushManager;
    private static java.lang.ref.WeakReference<MainActivity> currentActivity;
}
