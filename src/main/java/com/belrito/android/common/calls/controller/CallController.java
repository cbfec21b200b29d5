/*
 * Central singleton that connects SIP call events to the app's call screens, tones, notifications
 * and power handling. init creates it once. Either configure (regular calling) or
 * configureLiveMeeting must then run; both build the VoIP, SIP connection, notification, intent,
 * SIP call and audio helpers and register this object as the SIP call manager's event listener.
 * The SipEventsListener callbacks (incoming, outgoing, established, terminated, hold, swap,
 * conference, video upgrade, handover) update the shared callState code, call clock, wake locks,
 * ringtone and proximity lock. They then notify one CallEventsListener, one
 * CommunicationEventsListener and a list of ActiveCallsUpdateListeners. User actions such as new
 * call, transfer, conference and merge go through the request mode that the request methods set;
 * most of them run on short-lived background threads against the SIP or XSI call manager.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.NavItem;
import com.belrito.android.common.bluetooth.BluetoothCallback;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.callfeatures.CallFunctionManager;
import com.belrito.android.common.callfeatures.CallInfoProvider;
import com.belrito.android.common.callfeatures.CallPartyTracker;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.common.config.ConfigParser;
import com.belrito.android.common.config.SynchronizedPreferenceStore;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.contact.WakeLockManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.common.push.PushNotificationHandler;
import com.belrito.android.common.push.PushRegistration;
import com.belrito.android.common.push.RingSplashNotification;
import com.belrito.android.common.push.VoiceMailNotification;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeCallback;
import com.belrito.android.common.sip.VoipManager;
import com.belrito.android.helpers.ColorProvider;
import com.belrito.android.helpers.ProgressDialogHelper;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.screen.ScreenStateReceiver;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.BacktraceV4;
import com.belrito.core.BacktraceV5Plus;
import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;

import org.belrito.calling.common.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Class responsible for managing incoming/outgoing communication
 * requests, like audio and video calls
 */
public class CallController implements IAudioController.SpeakerphoneListener,
        ICallController, ILiveMeetingCallController, SipEventsListener {

    /**
     * Log tag derived from the class; every log line in this class uses it.
     */
    private static final String TAG = Logger2.tagFor(CallController.class);

    /**
     * Prefix added to most call-flow log messages so the business-logic steps share a common
     * marker within the TAG output.
     */
    private static final String SUB_TAG = "[call-business-logic] ";

    /**
     * Set by onRemoteHold, and by swap or conference success when the new foreground call is held
     * by the remote side; startCall maps it to notifyHoldStatus(true).
     */
    public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;

    /**
     * Set when a call is established, resumed, or left as the foreground call after a swap or
     * conference; startCall then reports onCallStatusIncall to the UI.
     */
    public static final int CALLSTATUS_INCALL = 2;

    public static final int IN_CALL_FLAGS = 2654208;

    /**
     * Action id of the attended (talk-first) entry in the transfer-type dialog; the dialog's click
     * handler maps it to onNumberChosenTransferTalkFirst.
     */
    private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;

    /**
     * Action id of the unattended (direct) entry in the transfer-type dialog; the click handler
     * maps it to onNumberChosenTransferDirect.
     */
    private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;

    /**
     * Initial value of callState before any call event has run switchCallState.
     */
    private static final int CALLSTATUS_ISNT_INITIALIZED = -1;

    /**
     * Set when an outgoing call starts, when it starts ringing, and when a new incoming call
     * arrives.
     */
    private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;

    /**
     * Set on local hold and when a remaining call is held after another call ends; startCall and
     * the hold paths then call notifyHoldStatus(false).
     */
    public static final int CALLSTATUS_ONHOLD = 3;

    /**
     * Set both when the user asks to end the current call and when the last call has terminated.
     */
    private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;

    /**
     * Handle call events and change state of call according to new state
     */
    final class VideoActivityHandler extends Handler {

        /**
         * The only message this handler acts on. onNewIncomingCall posts it with a 120000 ms
         * delay; accepting, accepting a waiting call, declining, the Bluetooth answer button,
         * deinit and some termination paths remove it. An incoming call left unanswered is
         * therefore declined after two minutes.
         */
        static final int MSG_INCOMINGCALL_TIMEOUT = 9;

        @Override
        public final void handleMessage(Message msg) {
            // Every message is logged, including codes the handler does not act on.
            Logger2.info(TAG, SUB_TAG + "Message arrived: " + msg);

            if (msg.what == MSG_INCOMINGCALL_TIMEOUT) {
                // declineIncomingCall returns at once when incomingCall is already null, so a
                // timeout that fires after the call was answered has no effect.
                declineIncomingCall();
            }
        }

    }

    /**
     * Compare call items by call id
     */
    private static class SortByCallID implements Serializable, Comparator<NavItem> {
        @Override
        public int compare(NavItem c1, NavItem c2) {
            // Boxing both positions to Integer gives an ascending comparison with no subtraction
            // overflow; getCurrentCalls creates each NavItem from a call id.
            return Integer.valueOf(c1.getPosition()).compareTo(Integer.valueOf(c2.getPosition()));
        }
    }

    /**
     * Runs one delayed proximity re-evaluation one second after the app goes to background. cancel
     * sets a volatile flag, so a newer thread or a direct handleProximity call can void a pending
     * check from any thread.
     */
    private class ProximityThread extends Thread {

        private volatile boolean isCanceled = false;

        @Override
        public void run() {
            try {
                // The one-second pause; an interrupt only ends it early, and the cancel check
                // below still runs afterwards.
                sleep(1000);
            } catch (InterruptedException e) {
                // do nothing
            }

            // The flag is read only after the pause, so cancel has an effect only when it is
            // called before the sleep finishes.
            if (!isCanceled) {
                handleProximity();
            }
        }

        public void cancel() {
            isCanceled = true;
        }
    }

    /**
     * Bluetooth headset callbacks; prepareAudioControllerForCall hands a new instance to the audio
     * controller for each new call. The button handlers branch on whether an incoming call is
     * still waiting for an answer.
     */
    private class BluetoothUiListener implements BluetoothCallback {

        @Override
        public void onBluetoothCallButtonPressed() {
            try {
                // A short press with a pending incoming call asks every active-calls listener to
                // answer. The auto-decline timeout is removed first so it cannot fire meanwhile.
                // With no pending incoming call the press ends the current call.
                if (incomingCall != null) {
                    mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
                    for (ActiveCallsUpdateListener activeCallListener : activeCallsUpdateListeners) {
                        activeCallListener.onAnswerCallViaBluetooth();
                    }
                } else {
                    endCall();
                }
            } catch (Exception e) {
                // Exceptions from the listeners or from the end-call path are caught and only
                // logged, so they do not leave this callback.
                Logger2.logException(TAG, SUB_TAG + "BT", e);
            }
        }

        @Override
        public void onBluetoothCallButtonLongPressed() {
            try {
                // A long press with a pending incoming call asks listeners to decline it;
                // otherwise it toggles hold on the current call. Unlike the short press, the
                // timeout message is left in place here.
                if (incomingCall != null) {
                    for (ActiveCallsUpdateListener activeCallListener : activeCallsUpdateListeners) {
                        activeCallListener.onDeclineCallViaBluetooth();
                    }
                } else {
                    toggleHold();
                }
            } catch (Exception e) {
                Logger2.logException(TAG, SUB_TAG + "BT", e);
            }
        }

        @Override
        public void onBluetoothHeadsetConnected() {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onBluetoothHeadsetDisconnected() {
            final Call currentCall = getCurrentCall();
            // When the headset goes away during a video call, or on a model whose handset is
            // disabled, audio is forced to the speaker unless a wired headset is plugged in. An
            // audio call on a normal model keeps its route.
            if (currentCall != null && (currentCall.isVideo()
                    || audioController.isHandsetDisabledModel())
                    && !audioManager.isWiredHeadsetOn()) {
                switchSpeakerphone(true);
            }
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        /**
         * Any change of the audio route state only refreshes the audio source controls of the call
         * UI.
         */
        @Override
        public void onAudioStateChanged(int newState) {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }
    }

    /**
     * Process-wide instance set once by init and returned by getInstance; getInstance returns null
     * until init has run.
     */
    private static CallController instance;

    /**
     * Rebuilt by each configure or configureLiveMeeting call; the SIP call manager built there
     * receives the same instance.
     */
    private VoipManager voipManager;

    private SynchronizedPreferenceStore preferenceManager;

    private Context ctx;

    private AccountSettings config;

    private BluetoothAdapter bluetoothAdapter;

    private Vibration vibration;

    private PushNotificationHandler pushNotificationsManager;

    /**
     * Computed once in the constructor from the application's FLAG_DEBUGGABLE bit.
     */
    private boolean isDebuggable;

    /**
     * Created in the constructor and only handed out through getSecurityClassificationManager.
     */
    private CallPartyTracker securityClassificationManager;

    private boolean useExternalDialpadImplementation;

    private ScreenStateReceiver screenReceiver;

    private boolean ignoreRemoteOffice;

    /**
     * Set by configure from the host's form factor or the screen size; configureLiveMeeting leaves
     * it unchanged.
     */
    private boolean isTablet;

    /**
     * True in live meetings on screens below the large size class; isTabletSpecific needs it to be
     * false.
     */
    private boolean isFullScreenMode;

    /**
     * Receives native telephony state broadcasts and is shared with the XSI and SIP call managers
     * built here.
     */
    private PhoneCallStateHandler phoneCallStateHandler;

    private XsiClient xsiRequestManager;

    /**
     * Volatile so the double-checked lazy creation in getXsiManager hands other threads a fully
     * built manager; written only under the CallController class lock.
     */
    private volatile XsiManager xsiManager;

    /**
     * Host callbacks given at construction; many of the getters near the end of the class are
     * plain pass-throughs to it.
     */
    private ICallCallbacks callCallbacks;

    /**
     * Bridges native core log lines into Logger2 under the tag native; setLoggingInfo adds or
     * removes it. Severity 2, 3, 4 and 6 map to verbose, debug, info and error; any other value, 5
     * included, is logged as debug.
     */
    private Logger.LogAdapter nativeLogger = new Logger.LogAdapter() {
        @Override
        public void onLog(int severity, String tag, String msg) {
            String message = tag + " " + msg;
            switch (severity) {
                case 2:
                    Logger2.verbose("native", message);
                    break;
                case 3:
                    Logger2.debug("native", message);
                    break;
                case 4:
                    Logger2.info("native", message);
                    break;
                case 6:
                    Logger2.error("native", message);
                    break;
                default:
                    Logger2.debug("native", message);
            }
        }
    };

    private XsiCallManager xsiCallManager;

    private SipCallManager sipCallManager;

    private AudioController audioController;

    private SipConnectionManager sipConnectionManager;

    private CallNotificationManager notificationManager;

    /**
     * Last known foreground state, cleared by notifyApplicationOnBackground and set by
     * handleProximity(boolean); only the proximity decision reads it.
     */
    private boolean isOnForeground = false;

    /**
     * True while a dialog opened through showDialogWithProximityChange is up; while it is true,
     * handleProximity releases the proximity wake lock.
     */
    private boolean hasCallDialog = false;

    /**
     * Updated by updateCallSecurity only when the layout is not tablet-specific.
     */
    private boolean hasCallSecurity;

    /**
     * Copy-on-write list, so listeners can be added or removed while a notification loop iterates;
     * each loop walks a stable snapshot.
     */
    private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners =
            new CopyOnWriteArrayList<ActiveCallsUpdateListener>();

    /**
     * Set between onCallHandoverStarted and onCallHandoverCompleted; this is separate from
     * isHandover, which the SIP handover events set.
     */
    private boolean isHandoverInProgress = false;

    /**
     * The pending delayed proximity check, or null; it is replaced each time the app goes to
     * background.
     */
    private ProximityThread proximityThread = null;

    private CallIntentHelper callIntentHelper;

    /**
     * Set at the end of either configure method.
     */
    private boolean isInitCompleted = false;

    /**
     * Cleared by configureLiveMeeting, so live meetings never show the call terminated toast.
     */
    private boolean showCallTerminatedToast = true;

    /**
     * Incremented by showMissedCallsNotification and reset by notifyNewMissedCallsResolved; any
     * value above one switches to the count notification.
     */
    private int newMissedCallsCount = 0;

    /**
     * Voicemail count last shown in a notification; zero means no voicemail notification is shown.
     */
    private int vmCount;

    /**
     * Set by addVideo and cleared when a video invite is answered or cleared; canAddVideo returns
     * false while it is set.
     */
    private boolean isAddingVideo;

    private CommunicationEventsListener communicationEventsListener;

    private CallEventsListener callEventsListener;

    /**
     * Result of the last successful getCallSettingsData; checkVoiceMail does nothing while it is
     * null, and deinit clears it.
     */
    private CallSettings2 callSettingsData;

    /**
     * Guards ringtoneMediaPlayer between startRingtoneAndVibration and stopRingtone, which can run
     * on different threads.
     */
    private ReentrantLock ringtoneLock = new ReentrantLock();

    /**
     * Non-null only from creation in startRingtoneAndVibration until it is released in one of the
     * two ringtone methods.
     */
    private MediaPlayer ringtoneMediaPlayer;

    private WakeLockManager wakeLockManager;

    /**
     * Incoming call still waiting for an answer. onNewIncomingCall sets it; accept, accept-waiting
     * and decline clear it. The Bluetooth button handling branches on it.
     */
    private Call incomingCall;

    private CallInfoProvider callInfoLoader;

    private boolean isConferenceEnabled;

    private boolean isTransferEnabled;

    /**
     * Set by mergeCalls when a video call must drop its video before joining an audio conference;
     * a negative onVideoInviteAnswered then finishes the merge, and closeCalling clears it.
     */
    private boolean isWaitingForMerge;

    private boolean isCircuitSwitchEnabled;

    /**
     * Drives the per-second call clock. cancelCallTimer nulls it and initCallTimer builds a new
     * one, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer callTimer = new Timer();

    /**
     * Non-null while the clock runs; initCallTimer uses its presence to choose between scheduling
     * a new task and resetting the count.
     */
    private CallTimerTask callTimerTask;

    /**
     * Forwards each formatted tick to the call UI and, when a current call exists, to the host
     * callbacks together with that call.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {
        @Override
        public void onTimeChanged(String timeNow) {
            if (callEventsListener != null) {
                callEventsListener.onTimeChanged(timeNow);
            }
            Call call = getCurrentCall();
            if (call != null && callCallbacks != null) {
                callCallbacks.onCurrentCallDurationChanged(call, timeNow);
            }
        }
    };

    /**
     * Coarse status code of the foreground call; only switchCallState writes it, and startCall and
     * getCallState read it.
     */
    private int callState = CALLSTATUS_ISNT_INITIALIZED;

    /**
     * Handler built with no Looper argument, so it binds to the looper of the thread that builds
     * the controller. Every message it receives re-checks whether the blocking spinner can be
     * hidden.
     */
    private Handler callOperationSpinnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger2.debug(TAG, "callOperationSpinnerHandler Message arrived.");
            Call confCall = getConfCall();
            Call call = getCurrentCall();
            // While a conference exists and the current call is still pending conference, the
            // spinner stays and the check repeats after 10000 ms; otherwise the spinner is hidden.
            if (confCall != null && call != null && call.isPendingConference()) {
                callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000);
            } else {
                hideBlockingSpinner();
            }
        }
    };

    /**
     * Per-call entries keyed by call id; they are removed when a call closes, when video is
     * downgraded, and when a video invite is declined.
     */
    private SparseArray<Call> videoSessions = new SparseArray<Call>();

    /**
     * Created in the constructor; several methods recreate it on demand when they find it null.
     */
    private CallTonePlayer callTonePlayer;

    private AudioManager audioManager;

    /**
     * Taken from config.isAccountReady; canAddVideo needs it for test calls.
     */
    private boolean isTestCallsAddRemoveVideoEnabled;

    /**
     * Licence flags set on every updateConfiguration; startVoIPCall forces all four to true.
     */
    private boolean isAudioLicensed;

    private boolean isVideoLicensed;

    private boolean isUvsVideoLicensed;

    private boolean isUvsAudioLicensed;

    /**
     * Set between onStartHandover and onHandoverCompleted. It hides the call terminated toast,
     * blocks canAddVideo and is negated into the flag passed to onCallStatusIncall.
     */
    private boolean isHandover;

    /**
     * Auto-decline timer for incoming calls.
     */
    private final VideoActivityHandler mHandler = new VideoActivityHandler();

    /**
     * Current number request. The request methods set call type 2 for SIP or 1 for XSI, and
     * request type 1 new call, 2 transfer or 3 conference. Each handler of a chosen number resets
     * it.
     */
    private ChooserMode mode = new ChooserMode();

    /**
     * Get the one instance of class
     *
     * @param ctx
     * @param callbacks
     * @return instance
     */
    static synchronized CallController init(Context ctx, ICallCallbacks callbacks) {
        // Synchronized on the class, so concurrent first calls create one controller; later calls
        // ignore ctx and callbacks and return the existing instance.
        if (instance == null) {
            instance = new CallController(ctx, callbacks);
        }

        return instance;
    }

    /**
     * Constructor
     */
    private CallController(Context ctx, ICallCallbacks callbacks) {
        this.ctx = ctx;
        this.callCallbacks = callbacks;

        // Bitwise test of the debuggable bit in the application's flags.
        isDebuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        screenReceiver = ScreenStateReceiver.getInstance();
        // The screen state receiver is a shared instance; it is registered here with this context,
        // and screen listeners attach to it later.
        screenReceiver.register(ctx);

        preferenceManager = new SynchronizedPreferenceStore(ctx);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wakeLockManager = new WakeLockManager(ctx);

        callTonePlayer = new CallTonePlayer(ctx);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        vibration = new Vibration(ctx);

        securityClassificationManager = new CallPartyTracker();

        pushNotificationsManager = new PushNotificationHandler();

        phoneCallStateHandler = new PhoneCallStateHandler(ctx);
        // Native phone state changes reach PhoneCallStateHandler through this broadcast; the XSI
        // and SIP call managers share the same handler.
        ctx.registerReceiver(phoneCallStateHandler,
                             new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);

        // FIPS mode is requested from the VoIP core when the host asks for it. The module is
        // marked not loaded only when FIPS was requested and enableFIPS reported failure; without
        // a request it counts as loaded whatever the call returned.
        boolean isFipsMode = callCallbacks.isFipsEnabled();
        boolean fipsEnabled = VoIPFactory.enableFIPS(isFipsMode);
        if (isFipsMode && !fipsEnabled) {
            CallingModule.setFipsLoaded(false);
        } else {
            CallingModule.setFipsLoaded(true);
        }
    }

    /**
     * Configure the controller for regular calling
     */
    @Override
    public void configure(String configuration, boolean videoLicensed, boolean uvsVideoLicensed,
                          boolean audioLicensed, boolean uvsAudioLicensed,
                          boolean useExternalDialpadImplementation, boolean ignoreRemoteOffice,
                          boolean isFullScreenMode, CallInfoProvider callInfoLoader,
                          XsiClient xsiRequestManager, Class<?> activityClass) {
        // Logging setup runs before everything else; a null label makes Logger2 use the
        // application's label resource.
        handleLogging(null);

        voipManager = new VoipManager();

        // Static debug helpers of the XSI and 911 native parts run first, then SQLCipher loads its
        // native libraries, which it needs before any encrypted database is opened.
        XsiManager.debugHelper();
        Call911.debugHelper();
        SQLiteDatabase.loadLibs(ctx);

        // Parses the account configuration and stores the licence flags; config stays null on
        // empty or unparsable text.
        updateConfiguration(configuration, videoLicensed, uvsVideoLicensed, audioLicensed, uvsAudioLicensed);

        this.useExternalDialpadImplementation = useExternalDialpadImplementation;
        this.ignoreRemoteOffice = ignoreRemoteOffice;

        Configuration screenConfiguration = ctx.getResources().getConfiguration();
        // The host's form factor wins. Any other value, null included, falls back to the screen
        // layout size, where large or bigger counts as tablet; equalsIgnoreCase on the literal
        // handles null.
        String formFactor = callCallbacks.getFormFactor();
        if ("phone".equalsIgnoreCase(formFactor)) {
            isTablet = false;
        } else if ("tablet".equalsIgnoreCase(formFactor)) {
            isTablet = true;
        } else {
            // fall back to the screen size when the form factor is not given
            isTablet = (screenConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        if (isTablet) {
            Logger2.debug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            Logger2.debug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        // Together with isTablet this decides isTabletSpecific, which turns off proximity handling
        // and call security updates.
        this.isFullScreenMode = isFullScreenMode;
        this.xsiRequestManager = xsiRequestManager;
        this.callInfoLoader = callInfoLoader;

        // Connection, notification and intent helpers are rebuilt on every configure call,
        // replacing any earlier instances.
        sipConnectionManager = new SipConnectionManager(ctx, configuration);
        notificationManager = new CallNotificationManager(ctx, activityClass);
        callIntentHelper = new CallIntentHelper(ctx, activityClass);

        // The SIP call manager gets this controller both in its constructor and as
        // SipEventsListener, so the SIP event methods below receive its callbacks.
        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setListener(this);

        // The audio controller reports speaker changes back through onSpeakerPhoneSwitched on this
        // controller.
        audioController = new AudioController(ctx, sipCallManager, audioManager, this);

        // Marked complete just before push notification handling starts.
        isInitCompleted = true;
        pushNotificationsManager.start();
    }

    /**
     * Configure the controller for live meeting calls
     */
    @Override
    public void configureLiveMeeting(CallInfoProvider callInfoLoader, Class<?> activityClass, String label) {
        // Same native setup as configure, but logging uses the caller's label and no account
        // configuration is parsed. config keeps its previous value, and startVoIPCall supplies one
        // before a call is placed.
        handleLogging(label);

        voipManager = new VoipManager();

        XsiManager.debugHelper();
        Call911.debugHelper();
        SQLiteDatabase.loadLibs(ctx);

        // Large or bigger screens are logged as tablet and get full screen mode off; isTablet
        // itself is not touched here.
        boolean isLargeScreen = (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        if (isLargeScreen) {
            Logger2.debug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            Logger2.debug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        isFullScreenMode = !isLargeScreen;
        this.callInfoLoader = callInfoLoader;

        // No configuration string goes to the connection manager here; startVoIPCall later passes
        // one to reconnectSip.
        sipConnectionManager = new SipConnectionManager(ctx, null);
        notificationManager = new CallNotificationManager(ctx, activityClass);
        callIntentHelper = new CallIntentHelper(ctx, activityClass);

        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setListener(this);

        audioController = new AudioController(ctx, sipCallManager, audioManager, this);

        // Live meetings never show the call terminated toast.
        showCallTerminatedToast = false;
        isInitCompleted = true;
        pushNotificationsManager.start();
    }

    /**
     * Release XSI logic and cached data
     */
    @Override
    public void deinit() {
        // Drops the XSI call logic, cached settings and configuration but keeps the SIP side
        // running; xsiCallManager stays null until recreateXsiManagers builds a new one.
        vmCount = 0;
        if (xsiCallManager != null) {
            xsiCallManager.clearXsiCallLogic();
            xsiCallManager = null;
        }
        callSettingsData = null;
        config = null;
        // Removing the pending timeout keeps it from declining a call after deinit.
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
    }

    /**
     * Return if initialization is finished
     *
     * @return is initialization finished
     */
    public boolean isInitCompleted() {
        return isInitCompleted;
    }

    /**
     * Register for Push notifications.
     */
    @Override
    public void refreshPushToken() {
        PushRegistration.refreshPushRegistration();
    }

    /**
     * Unregister from Push notifications.
     */
    @Override
    public void unregisterPushToken() {
        PushRegistration.unregisterPushRegistration();
    }

    /**
     * Get the instance of the class
     *
     * @return instance of class
     */
    public synchronized static CallController getInstance() {
        return instance;
    }

    /**
     * Enables logging if it is turned on in the settings, also in native core
     *
     * @param label - the application label used for logging, or null for the application label
     */
    private void handleLogging(@Nullable String label) {
        // When the host disables logs, every logging-related setting is switched off first, so the
        // AppSettings check further down takes the disabled branch.
        if (callCallbacks.areLogsDisabled()) {
            AppSettings.setLoggingEnabled(false);
            AppSettings.setPacketLoggingEnabled(false);
            AppSettings.setLogWritingEnabled(false);
            AppSettings.setCrashReportingEnabled(false);
            AppSettings.setCallQualityInfoEnabled(false);
        }

        // Stays empty if the package lookup fails; Logger2.init is then skipped, while native
        // logging still starts below.
        String appVerionName = "";
        try {
            appVerionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // A null label falls back to the application's label resource; the native VoIP version
            // and the external files folder are passed along.
            Logger2.init(label == null ? ctx.getString(ctx.getApplicationInfo().labelRes) : label,
                    appVerionName, VoIPFactory.getVersion(), ctx.getExternalFilesDir(null));
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // Native logging and both backtrace handlers start whatever the settings say; only the
        // adapter and file logging are switched per setting.
        initNativeLogging();

        if (AppSettings.isLoggingEnabled()) {
            setLoggingInfo(true, AppSettings.isLogWritingEnabled(), appVerionName);
        } else {
            setLoggingInfo(false,false, "");
        }
    }

    private void initNativeLogging() {
        Logger.initLogging();
        BacktraceV4.Init();
        BacktraceV5Plus.Init();
    }

    @Override
    public void setLoggingInfo(boolean enabled, boolean writeToFile, String appVerionName) {
        // Enabling adds nativeLogger to the native Logger; disabling removes it before Logger2 is
        // turned off.
        if (enabled) {
            Logger2.enableLogging();
            Logger.addAdapter(nativeLogger);
        } else {
            Logger.removeAdapter(nativeLogger);
            Logger2.disableLogging();
        }
        if (writeToFile) {
            Logger2.enableFileLogging();
        } else {
            Logger2.disableFileLogging();
        }
        // The crash handler gets the log folder path only when file logging is on, and an empty
        // path otherwise.
        NativeCrashHandler.configure(enabled, writeToFile,
                writeToFile ? Logger2.getLogFolder().getAbsolutePath() : "",
                appVerionName);
    }

    /**
     * Return the application context
     *
     * @return application context
     */
    public Context getContext() {
        return ctx;
    }

    /**
     * Return the SIP call manager
     *
     * @return SIP call manager
     */
    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    /**
     * Return the UC configuration object
     *
     * @return the UC configuration object
     */
    public AccountSettings getUCConfiguration() {
        // Never returns null: with no parsed configuration a new default AccountSettings is
        // returned on each call, so checks on it read default values.
        if (config == null) {
            return new AccountSettings();
        }
        return config;
    }

    /**
     * @return the CallPartyTracker object
     */
    public CallPartyTracker getSecurityClassificationManager() {
        return securityClassificationManager;
    }

    /**
     * Receive push notification
     *
     * @param data data from push notification
     */
    @Override
    public boolean onNewPushNotification(final HashMap<String, String> data) {
        // Returns whatever the push handler reports from queuing the data.
        return pushNotificationsManager.enqueueNotification(data);
    }

    /**
     * Return the BroadWorks manager
     *
     * @return BroadWorks manager
     */
    public XsiManager getXsiManager() throws Exception {
        // Double-checked lazy creation under the class lock. Exceptions from
        // XsiCallManager.createXsiSettings or the constructor reach the caller and leave the field
        // null.
        if (xsiManager == null) {
            synchronized (CallController.class) {
                if (xsiManager == null) {
                    xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
                }
            }
        }
        return xsiManager;
    }

    /**
     * Clear BroadWorks manager
     */
    public void clearXsiManager() {
        synchronized (CallController.class) {
            // The field is cleared before logout, so getXsiManager can build a new manager while
            // the old one is still logging out; the old one is released in the logout callback
            // whatever the response.
            final XsiManager currentManager = xsiManager;
            if (currentManager != null) {
                xsiManager = null;
                currentManager.jLogout(new IResultCallback() {
                    @Override
                    public void onRequestFinished(int responseMessage, Variant response, int requestId,
                                                  Map<String, String> requestHeaders) {
                        currentManager.release();
                    }
                });
            }
        }
    }

    /**
     * Creates BroadWorks manager
     */
    public void recreateXsiManager() {
        // Clears, then lazily rebuilds; a build failure is only logged and leaves xsiManager null
        // until the next getXsiManager call.
        clearXsiManager();
        try {
            getXsiManager();
        } catch (Exception e) {
            Logger2.logException(TAG, "Cannot recreateXsiManager", e);
        }
    }

    /**
     * Returns the object responsible to handle all the phone call status change
     *
     * @return PhoneCallStateHandler
     */
    public PhoneCallStateHandler getPhoneCallStateHandler() {
        return phoneCallStateHandler;
    }

    /**
     * Clear notifications about missed calls
     */
    public void notifyNewMissedCallsResolved() {
        newMissedCallsCount = 0;
    }

    /**
     * Return the number of new missed calls
     *
     * @return number of new missed calls
     */
    @Override
    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    /**
     * Return the VM count
     *
     * @return VM count
     */
    @Override
    public int getVMCount() {
        return vmCount;
    }

    /**
     * Update status bar notifications for VM
     *
     * @param messageCount count for new VM
     */
    public void notifyVoiceMailMessageCountChanged(final int messageCount) {
        // A positive count is shown only when the configuration has a caller id, and the
        // notification is reissued only when the count changes. A zero count or no caller id
        // resets the count and cancels the notification. Example: 3, then 3 shows once; 3, then 0
        // cancels.
        if (messageCount > 0 && !TextUtils.isEmpty(getUCConfiguration().getCallerId())) {
            if (vmCount != messageCount) {
                vmCount = messageCount;
                notificationManager.showVoicemailNotification(vmCount);
            }
        } else {
            vmCount = 0;
            notificationManager.cancelVoicemailNotification();
        }
    }

    @Override
    public CallNotificationManager getAppNotificationManager() {
        return notificationManager;
    }

    /**
     * Return the object responsible for maintaining the connections with SIP/PN
     *
     * @return SipConnectionManager object responsible for maintaining
     * the connections with SIP/PN
     */
    @Override
    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    /**
     * Called in case PN registration failed
     */
    public void onPNRegisterFailed() {
        sipConnectionManager.setPushUnavailable();
    }

    /**
     * Called in case PN registration succesful
     */
    public void onPNRegisterSuccesfull() {
        sipConnectionManager.setPushAvailable();
    }

    /**
     * Get call settings data
     *
     * @return CallSettings
     */
    @Override
    public CallSettings2 getCallSettingsData() throws XsiException {
        // Fetches subscriptions over XSI on every call, caches them for getCachedCallSettingsData
        // and checkVoiceMail, and stores them through the host. An XsiException leaves the cache
        // unchanged.
        callSettingsData = xsiRequestManager.getSubscriptions();
        callCallbacks.storeCallSettings(callSettingsData);
        return callSettingsData;
    }

    /**
     * Get cached call settings data
     *
     * @return CallSettings
     */
    @Override
    public CallSettings2 getCachedCallSettingsData() {
        return callSettingsData;
    }

    /**
     * Returns true if push notification is available and push notification
     * connection is established
     *
     * @return true if push notification is available
     */
    public boolean arePNConnected() {
        // Needs both the account's fallback flag and the connection manager's push availability.
        return (getUCConfiguration().isFallbackEnabled() && sipConnectionManager.isPushAvailable());
    }

    /**
     * Returns the object responsible for management of XSI communication
     *
     * @return XsiClient object
     */
    public XsiClient getXsiRequestManager() {
        return xsiRequestManager;
    }

    /**
     * Returns if any native phone call is in process.
     *
     * @return true if native phone call is in process, otherwise false
     */
    @Override
    public boolean isNativeCallInProgress() {
        return phoneCallStateHandler.isPhoneCallInProgress();
    }

    /**
     * Add listener for changes in the native phone call status
     *
     * @param listenerForPhoneCallStates
     */
    @Override
    public void addNativeCallListener(TelephonyStateListener listenerForPhoneCallStates) {
        phoneCallStateHandler.addListener(listenerForPhoneCallStates);
    }

    /**
     * SIP call should be rejected when native call is answered
     */
    @Override
    public void setRejectOnNativeCallAnswered() {
        // Carried out by turning off the SIP call manager's auto-hold.
        sipCallManager.disableAutoHold();
    }

    /**
     * check if emergency numbers can be called
     *
     * @return true if emegency numbers can be dialed
     */
    public boolean canCallEmergencyNumbers() {
        return phoneCallStateHandler.canCallEmergencyNumbers();
    }

    /**
     * Remove listener for changes in the native phone call status
     *
     * @param callEventsListener
     */
    public void removePhoneStateListener(TelephonyStateListener callEventsListener) {
        phoneCallStateHandler.removeListener(callEventsListener);
    }

    /**
     * Intents helper
     */
    public CallIntentHelper getCallIntentHelper() {
        return callIntentHelper;
    }

    /**
     * Broadworks managers getter
     *
     * @return XsiCallManager
     */
    public XsiCallManager getXsiCallManager() {
        return xsiCallManager;
    }

    /**
     * Recreates broadworks managers
     *
     * @param xsiRequestManager XsiClient
     */
    @Override
    public void recreateXsiManagers(@NonNull XsiClient xsiRequestManager) {
        this.xsiRequestManager = xsiRequestManager;
        // The rebuild runs under the XsiCallManager class lock, so two concurrent recreations
        // cannot interleave. The new manager gets the communication listener only when
        // setCommunicationEventsListener runs again.
        synchronized (XsiCallManager.class) {
            if (xsiCallManager != null) {
                xsiCallManager.clearXsiCallLogic();
            }
            xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
        }
    }

    /**
     * Get Push notification retrieve code from capsequence
     *
     * @return Push notification retrieve code
     */
    public String getFacPNRetrieve() {
        // The feature access codes come from the VoIP core; isCallParkEnabled and
        // isCallPullEnabled only test them for emptiness.
        return voipManager.getPushNotificationRetrievalCode();
    }

    /**
     * Get call pull code from capsequence
     *
     * @return call pull code
     */
    public String getFacCallPull() {
        return voipManager.getCallRetrieveCode();
    }

    /**
     * Get call park code from capsequence
     *
     * @return call park code
     */
    public String getFacCallPark() {
        return voipManager.getCallParkCode();
    }

    /**
     * Get call retrieve code from capsequence
     *
     * @return call retrieve code
     */
    public String getFacCallRetrieve() {
        return voipManager.getCallParkRetrieveCode();
    }

    /**
     * get the username of authentication
     */
    public String getCurrentUsername() {
        // Returns an empty string when no XsiClient is set.
        return xsiRequestManager != null ? xsiRequestManager.getUserId() : "";
    }

    /**
     * get the password for authentication
     */
    public String getCurrentPassword() {
        return xsiRequestManager != null ? xsiRequestManager.getPassword() : "";
    }

    /**
     * Get the token saved for authentication
     *
     * @return the authentication type token
     */
    public int getTokenType() {
        // Returns the XsiClient's port value, or -1 when no client is set.
        return xsiRequestManager != null ? xsiRequestManager.getPort() : -1;
    }

    /**
     * get saved BWKS domain for authentication
     *
     * @return the saved BWKS domain
     */
    public String getCurrentDomain() {
        // Returns the client's server URL, or an empty string without a client.
        return xsiRequestManager != null ? xsiRequestManager.getServerUrl() : "";
    }

    /**
     * get saved BWKS actions path for authentication
     *
     * @return the saved BWKS actions path
     */
    public String getCurrentActionsPath() {
        // Returns the client's domain value, or an empty string without a client.
        return xsiRequestManager != null ? xsiRequestManager.getDomain() : "";
    }

    /**
     * Use custom dial pad implementation
     *
     * @return true if use custom dial pad implementation
     */
    public boolean useExternalDialpadImplementation() {
        return useExternalDialpadImplementation;
    }

    public boolean ignoreRemoteOffice() {
        return ignoreRemoteOffice;
    }

    /**
     * Tablet UI in landscape, landscape mode for fullscreen = false
     * in order to disable tablet UI in some activities
     */
    public boolean isTabletSpecific() {
        // True only on tablets outside full screen mode; proximity locking and call security
        // updates are skipped when it is true.
        return isTablet && !isFullScreenMode;
    }

    @Override
    public boolean isTablet() {
        return isTablet;
    }

    /**
     * Return is SIP connection active
     *
     * @return is SIP connection active
     */
    @Override
    public boolean isSipActive() {
        // SIP counts as active when audio is enabled, the network policy allows VoIP, and either
        // TLS is off in the account or VoIP mode is active in the app settings.
        boolean isSRTMEnabled = !getUCConfiguration().isTlsEnabled() || AppSettings.isVoipModeActive();
        return isAudioEnabled() && isSRTMEnabled && isVoipOnCellularAndEnabledOrOnWiFI();
    }

    public boolean isVoipOnCellularAndEnabledOrOnWiFI() {
        // Non-mobile networks always pass. On mobile data the registration mode decides:
        // always-off blocks, user-control blocks only when the VoIP over cellular setting is off,
        // and any other mode passes. Example: mobile, user-control, setting on gives true.
        final AccountSettings config = getUCConfiguration();
        boolean isUserControlledAndCellularOff = "user-control".equals(config.getRegistrationMode())
                && !AppSettings.isVoipOverCellularEnabled();
        boolean are3gCallsOff = "always-off".equals(config.getRegistrationMode());

        return !sipConnectionManager.isOnMobileNetwork()
                || !(are3gCallsOff || isUserControlledAndCellularOff);
    }

    public boolean shouldShowVoipCallWarning() {
        // Warns only on mobile data with registration mode always-on-warn.
        return sipConnectionManager.isOnMobileNetwork()
                && "always-on-warn".equals(getUCConfiguration().getRegistrationMode());
    }

    /**
     * Return is SIP registered
     *
     * @return is SIP registered
     */
    @Override
    public boolean isSipConnected() {
        // Needs audio enabled by configuration and licence, plus the core's SIP registration.
        return isAudioEnabled() && voipManager.isSipConnected();
    }

    /**
     * Return is ready for RegLess call setup
     *
     * @return is ready for RegLess call setup
     */
    public boolean isRegLessReady() {
        // Needs the account's SRTP requirement flag and the core's reg-less readiness.
        return getUCConfiguration().isSrtpRequired() && voipManager.isRegLessReady();
    }

    /**
     * Get object responsible for VoIP connection
     *
     * @return object responsible for VoIP connection
     */
    public VoipManager getVoipManager() {
        return voipManager;
    }

    /**
     * Set if VoIP calls are allowed over cellular network
     *
     * @param allow set if VoIP calls are allowed over cellular network
     */
    public void setVOIPOverCellularState(boolean allow) {
        voipManager.setWifiOnlyCalls(allow);
    }

    /**
     * Returns is video allowed withing the build
     *
     * @return is video allowed withing the build
     */
    @Override
    public boolean isVideoEnabled() {
        final AccountSettings config = getUCConfiguration();
        // Every condition must hold: video licence, video permission, the account's isWifiOnly
        // flag and credentials, and at least one camera.
        return isVideoLicensed
                && PermissionChecks.hasVideoPermission()
                && config != null
                && config.isWifiOnly()
                && config.hasCredentials()
                && Camera.getNumberOfCameras() > 0;
    }

    /**
     * Returns is video allowed for video conference call
     *
     * @return is video allowed for video conference call
     */
    @Override
    public boolean isUvsVideoEnabled() {
        final AccountSettings config = getUCConfiguration();
        // Adds conference type UVS and the UVS video licence on top of isVideoEnabled.
        return isVideoEnabled()
                && config != null
                && "UVS".equalsIgnoreCase(config.getConferenceType())
                && isUvsVideoLicensed;
    }

    /**
     * Returns is audio allowed withing the build
     *
     * @return is audio allowed withing the build
     */
    @Override
    public boolean isAudioEnabled() {
        final AccountSettings config = getUCConfiguration();
        // Needs the account's isIpv6Enabled flag, credentials and the audio licence; with no
        // parsed configuration the default settings object decides.
        return config != null && config.isIpv6Enabled() && config.hasCredentials() && isAudioLicensed;
    }

    /**
     * Returns is audio allowed for audio conference call
     *
     * @return is audio allowed for audio conference call
     */
    @Override
    public boolean isUvsAudioEnabled() {
        final AccountSettings config = getUCConfiguration();
        // Does not depend on isAudioEnabled: only conference type UVS and the UVS audio licence
        // are checked.
        return config != null
                && "UVS".equalsIgnoreCase(config.getConferenceType())
                && isUvsAudioLicensed;
    }

    /**
     * Add listener for screen state change events
     *
     * @param listener to be added
     */
    @Override
    public void addScreenstateListener(final ScreenStateListener listener) {
        screenReceiver.addListener(listener);
    }

    /**
     * Remove listener for screen state change events
     *
     * @param listener to remove
     */
    @Override
    public void removeScreenstateListener(final ScreenStateListener listener) {
        screenReceiver.removeListener(listener);
    }

    /**
     * Returns is the screen on or off event
     *
     * @return true is screen off, false if screen on
     */
    @Override
    public boolean isScreenOff() {
        return screenReceiver.isScreenOff();
    }

    /**
     * Returns the synchronized application preference store
     *
     * @return SynchronizedPreferenceStore
     */
    public SynchronizedPreferenceStore getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Check if the Bluetooth HW is available
     *
     * @return is the BT available
     */
    public boolean hasBluetoothHardware() {
        // BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, and the
        // constructor stored that result.
        return bluetoothAdapter != null;
    }

    /**
     * Set listener for call events
     *
     * @param cel to be added
     */
    @Override
    public void setCallEventsListener(CallEventsListener cel) {
        Logger2.debug(TAG, SUB_TAG + "setCallEventsListener: " + cel);
        // Only one call events listener is held; a new one replaces the old one.
        callEventsListener = cel;
    }

    /**
     * Remove listener for call events
     */
    @Override
    public void removeCallEventsListener(CallEventsListener listener) {
        Logger2.debug(TAG, SUB_TAG + "removeCallEventsListener: " + listener);

        // Only the listener currently set is cleared, so an older screen removing itself cannot
        // drop a newer screen's registration.
        if (callEventsListener == listener) {
            callEventsListener = null;
        }
    }

    /**
     * Add listener for call events
     */
    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        Logger2.debug(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + listener);
        // The same listener is not added twice.
        if (!activeCallsUpdateListeners.contains(listener)) {
            activeCallsUpdateListeners.add(listener);
        }
    }

    /**
     * Remove listener for call events
     */
    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        Logger2.debug(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + listener);
        activeCallsUpdateListeners.remove(listener);
    }

    /**
     * Trigger for updateCurrentCalls in each listener {@see
     * com.belrito.android.common.calls.controller.ActiveCallsUpdateListener}
      */
    private void notifyUpdateCurrentCalls() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.updateCurrentCalls();
        }
    }

    /**
     * Set listener for communication events
     */
    @Override
    public void setCommunicationEventsListener(CommunicationEventsListener cel) {
        Logger2.debug(TAG, SUB_TAG + "setCommunicationEventsListener: " + cel);

        // Also hands the listener to the XSI call manager, which is dereferenced here and so must
        // exist, for example after recreateXsiManagers following deinit.
        communicationEventsListener = cel;
        xsiCallManager.setCommunicationEventsListener(communicationEventsListener);
    }

    /**
     * Remove listener for communication events
     */
    @Override
    public void removeCommunicationEventsListener(CommunicationEventsListener cel) {
        Logger2.debug(TAG, SUB_TAG + "removeCommunicationEventsListener: " + cel);

        if (communicationEventsListener == cel) {
            communicationEventsListener = null;
        }
        // The XSI manager is asked to remove the listener even when it is not this controller's
        // current one.
        xsiCallManager.removeCommunicationEventsListener(cel);
    }

    /**
     * Set configuration UC.
     *
     * @param configuration UC configuration
     */
    @Override
    public void updateConfiguration(String configuration, boolean videoLicensed,
                                    boolean uvsVideoLicensed,
                                    boolean audioLicensed, boolean uvsAudioLicensed) {
        Logger2.debug(TAG, SUB_TAG + "updateConfiguration()");
        // Empty or null text clears the configuration; parse errors are logged and also leave
        // config null, so getUCConfiguration returns defaults.
        if (TextUtils.isEmpty(configuration)) {
            config = null;
        } else {
            try {
                config = ConfigParser.parse(configuration);
            } catch (IOException e) {
                Logger2.logException(TAG, "config can't be parsed", e);
                config = null;
            }
        }

        // Licence flags are stored even when parsing fails.
        isAudioLicensed = audioLicensed;
        isVideoLicensed = videoLicensed;
        isUvsVideoLicensed = uvsVideoLicensed;
        isUvsAudioLicensed = uvsAudioLicensed;

        // Feature flags are refreshed only when a configuration parsed; otherwise they keep their
        // earlier values. Conference comes from isDialable, transfer from isTransferEnabled,
        // circuit switch from isScfEnabled and test-call video from isAccountReady.
        if (hasUCConfiguration()) {
            isConferenceEnabled = config.isDialable();
            isTransferEnabled = config.isTransferEnabled();
            isCircuitSwitchEnabled = config.isScfEnabled();
            isTestCallsAddRemoveVideoEnabled = config.isAccountReady();
        }
    }

    /**
     * Initialization of timer for the call clock.
     *
     * @param call
     */
    private void initCallTimer(Call call) {
        // A new Timer replaces the one cancelCallTimer nulled, because a cancelled Timer rejects
        // new tasks.
        if (callTimer == null) {
            callTimer = new Timer();
        }

        // The first start schedules a tick every 1000 ms with no initial delay. Later calls, such
        // as after a swap, reset the count to the call's elapsed seconds. Example: a start 90500
        // ms ago gives 90.
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        } else {
            Date now = new Date();
            Date start = call.getStartTime();
            if (start != null) {
                int elapsedSeconds = (int) (now.getTime() - start.getTime()) / 1000;
                callTimerTask.resetCurrentCount(elapsedSeconds);
            }
        }
    }

    /**
     * Cancel the timer that represent the call clock.
     */
    private void cancelCallTimer() {
        // Timer and task are both cancelled and nulled, so the next initCallTimer builds fresh
        // ones; exceptions while cancelling are ignored.
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception e) {
                // do nothing
            }
        }

        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    private void handleWakeLock() {
        // Partial wake lock while the SIP manager holds any call; the wake locks are released
        // otherwise.
        if (sipCallManager.hasCalls()) {
            wakeLockManager.requestPartialWakeLock();
        } else {
            wakeLockManager.releaseWakeLocks();
        }
    }

    @Override
    public void notifyApplicationOnBackground() {
        // Marks the app as background and starts a new one-second delayed proximity check,
        // cancelling any earlier pending check.
        isOnForeground = false;
        cancelProximityThread();
        proximityThread = new ProximityThread();
        proximityThread.start();
    }

    private void cancelProximityThread() {
        if (proximityThread != null) {
            proximityThread.cancel();
            proximityThread = null;
        }
    }

    public void handleProximity(boolean onForeground) {
        // Records the foreground state, then re-evaluates the proximity lock at once.
        isOnForeground = onForeground;
        handleProximity();
    }

    private void handleProximityWithUI(boolean call) {
        // Records whether a call dialog is showing, then re-evaluates the proximity lock.
        hasCallDialog = call;
        handleProximity();
    }

    private void handleProximity() {
        // Nothing changes while the screen is off; a pending delayed check is kept in that case,
        // because cancellation comes after this return.
        if (isScreenOff()) {
            return;
        }

        // A direct evaluation replaces any pending delayed one.
        cancelProximityThread();

        // The earpiece counts as in use only when speaker, Bluetooth audio and wired headset are
        // all off.
        boolean receiverIsOn = !getSpeakerOn() && !isAudioThroughBluetooth() &&
                !audioManager.isWiredHeadsetOn();

        final boolean isInCall = sipCallManager.hasCalls();

        // Acquires the proximity lock only for a SIP call in the foreground, on a non
        // tablet-specific layout, with earpiece audio and no dialog; any failing condition
        // releases it. Example: speaker on during a call releases.
        if (isInCall
                && isOnForeground
                && !isTabletSpecific()
                && receiverIsOn
                && !hasCallDialog) {
            wakeLockManager.acquireProximityWakeLock2();
        } else {
            wakeLockManager.releaseProximityWakeLock2();
        }
    }

    /**
     * This is endpoint should be used to start call recording.
     */
    public void startCallRecording() {
        // Acts on the current call only and does nothing without one; the three recording methods
        // below follow the same rule.
        final Call call = getCurrentCall();
        if (call != null) {
            voipManager.startCallRecording(call.getId());
        }
    }

    /**
     * This endpoint should be used to stop call recording.
     */
    public void stopCallRecording() {
        final Call call = getCurrentCall();
        if (call != null) {
            voipManager.stopCallRecording(call.getId());
        }
    }

    /**
     * This endpoint should be used to pause call recording.
     */
    public void pauseCallRecording() {
        final Call call = getCurrentCall();
        if (call != null) {
            voipManager.pauseCallRecording(call.getId());
        }
    }

    /**
     * This endpoint should be used to resume paused call recording.
     */
    public void resumeCallRecording() {
        final Call call = getCurrentCall();
        if (call != null) {
            voipManager.resumeCallRecording(call.getId());
        }
    }

    /**
     * Push notification workflow for ring splash
     *
     * @param ringSplashPushNotification incoming data
     */
    public void notifyRingSplash(@NonNull final RingSplashNotification ringSplashPushNotification) {
        // The notification is shown on the caller's thread, while the host callback runs on a new
        // thread.
        notificationManager.showRingSplashNotification();
        new Thread() {
            @Override
            public void run() {
                callCallbacks.notifyRingSplash(ringSplashPushNotification);
            }
        }.start();
    }

    /**
     * Marks the call handover as started and lets the SIP call manager prepare for it.
     */
    public void onCallHandoverStarted() {
        // isHandoverInProgress tracks this externally driven handover; isHandover tracks the SIP
        // handover events.
        isHandoverInProgress = true;
        getSipCallManager().handoverCall();
    }

    /**
     * Marks the call handover as finished and passes its result to the SIP call manager.
     *
     * @param gotHandover true if handover completed
     */
    public void onCallHandoverCompleted(boolean gotHandover) {
        isHandoverInProgress = false;
        getSipCallManager().onHandoverResult(gotHandover);
    }

    public boolean isCallHandoverInProgress() {
        return isHandoverInProgress;
    }

    /**
     * Check if current call is same as selected call
     *
     * @param callId
     * @return true if the call with given id is the current call
     */
    @Override
    public boolean isCurrentCall(int callId) {
        final Call call = getCurrentCall();
        // Compares by identity the objects the SIP manager returns for the current call and for
        // the given id; an unknown id gives false.
        return call != null && getCall(callId) == call;
    }

    /**
     * Return if currently calling or there are calls
     *
     * @return if currently calling or there are calls
     */
    @Override
    public boolean isCurrentlyCalling() {
        return sipCallManager.hasCalls();
    }

    /**
     * Check if Number is test call.
     *
     * @param number to check.
     * @return true if the number is a test call
     */
    @Override
    public boolean isTestCall(String number) {
        return sipCallManager.isUcContact(number);
    }

    /**
     * Check if there are calls in a talk first transfer
     *
     * @return true if there are talk first transfer calls
     */
    public boolean hasTransferTalkFirstCalls() {
        return sipCallManager.hasPendingTransfer();
    }

    /**
     * Return if background calls exist
     *
     * @return if background calls exist
     */
    @Override
    public boolean hasBackgroundCalls() {
        // Background calls are taken to exist whenever the SIP manager reports more than one call.
        return sipCallManager.hasMultipleCalls();
    }

    /**
     * Return true if there are background XSI calls
     *
     * @return true if there are background XSI calls
     */
    @Override
    public boolean hasBackgroundXsiCalls() {
        return xsiCallManager.hasBackgroundCall();
    }

    /**
     * Return the first background call
     *
     * @return the first background call
     */
    public Call getBackgroundCall() {
        // First entry of the SIP manager's background list, or null when it does not report
        // multiple calls.
        return sipCallManager.hasMultipleCalls()
                ? sipCallManager.getBackgroundCalls().get(0) : null;
    }

    /**
     * Return the current call
     *
     * @return the current call
     */
    @Override
    public Call getCurrentCall() {
        return sipCallManager.getCurrentCall();
    }

    /**
     * Returns call with selected id
     *
     * @param callId id of wanted call
     * @return call with callid
     */
    @Override
    public Call getCall(int callId) {
        return sipCallManager.getCall(callId);
    }

    /**
     * send dtmf character
     *
     * @param character char
     */
    @Override
    public void sendDTMF(char character) {
        sipCallManager.sendDtmfChar(character);
    }

    /**
     * Check if the Android device has connectivity to the network
     * (WiFi or cellular)
     *
     * @return true if device has network connectivity
     */
    @Override
    public boolean hasNetworkConnectivity() {
        return getSipConnectionManager().hasNetwork();
    }

    @Override
    public void startVoIPCall(final String configuration, final String sipUri, final String token, final boolean disableVideo) {
        // All licence flags are forced on for live meetings; the same configuration string is
        // reused below for the SIP reconnect.
        updateConfiguration(configuration, true, true, true, true);

        // Checks run in order: camera and audio permission, SIP network policy, then registration
        // state. Each failed check shows a toast and returns without placing a call.
        if (!PermissionChecks.hasVideoPermission()) {
            String message = String.format(this.ctx.getString(R.string.permission_error),
                    this.ctx.getString(R.string.permission_group_camera)
                    + ", " + this.ctx.getString(R.string.permission_group_audio));
            ToastHelper.show(this.ctx, message);
            return;
        } else if (!isSipActive()) {
            ToastHelper.show(this.ctx, this.ctx.getString(R.string.voip_over_celluar_disabled));
            return;
        } else if (isSipConnected()) {
            new Thread("VoIPLiveMeetingCallThread") {
                @Override
                public void run() {
                    voipManager.setLmAuthToken(token);
                    voipManager.setVideoCallMuted(disableVideo);
                    // The SIP URI serves both as the call target and as the original dialed
                    // number.
                    getSipCallManager().placeCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
                }
            }.start();
        } else {

            // Not registered yet: a listener waits for login completion, removes itself, and then
            // places the call only if SIP is connected by then.
            sipConnectionManager.addListener(new SipConnectionListener() {
                @Override
                public void onSipLoginCompleted() {
                    // Only the login this call waits for places it.
                    sipConnectionManager.removeListener(this);
                    // Token and mute flag are set even when the connection turns out to be lost.
                    voipManager.setLmAuthToken(token);
                    voipManager.setVideoCallMuted(disableVideo);
                    if (isSipConnected()) {
                        new Thread("VoIPLiveMeetingCallThread") {
                            @Override
                            public void run() {
                                getSipCallManager().placeCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
                            }
                        }.start();
                    } else {
                        ToastHelper.show(ctx, ctx.getString(R.string.connectionlost));
                    }

                }

                @Override
                public void onSipLogoutCompleted() {

                }

                @Override
                public void onSipQuickLoginCompleted() {

                }

                @Override
                public void onCallFunctionalityAvailable() {

                }

                @Override
                public void onCallFunctionalityUnavailable() {

                }
            });

            // The listener is registered before the reconnect starts.
            sipConnectionManager.reconnectSip(configuration);
        }
    }

    @Override
    public void disconnectSip() {
        voipManager.signOutSip();
    }

    @Override
    public void muteVideo(boolean muted) {
        // Acts on the current call only and does nothing without one.
        final Call call = getCurrentCall();
        if (call != null) {
            voipManager.setCallVideoMuted(call.getId(), muted);
        }
    }

    /**
     * Accept incoming audio call
     */
    public void acceptIncomingAudioCall() {
        Logger2.debug(TAG, SUB_TAG + "acceptIncomingAudioCall() ");

        // Vibration stops even when there is no incoming call to accept.
        vibration.cancelVibrate();

        if (incomingCall == null) {
            return;
        }

        int id = incomingCall.getId();
        // The timeout is removed before the SIP accept, so the auto-decline cannot hit the
        // answered call. incomingCall is cleared afterwards, so Bluetooth buttons then act on the
        // active call.
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        sipCallManager.acceptIncomingCall(id);
        incomingCall = null;
        notificationManager.cancelIncomingCallNotification();
        // The call screen is updated with the accepted call's id.
        callIntentHelper.sendUpdateCallIntent(id);
    }

    /**
     * Accept incoming video call
     */
    public void acceptIncomingVideoCall() {
        Logger2.debug(TAG, SUB_TAG + "acceptIncomingVideoCall() ");

        vibration.cancelVibrate();

        if (incomingCall == null) {
            return;
        }

        // Same steps as acceptIncomingAudioCall, but the SIP manager answers with video.
        int id = incomingCall.getId();
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        sipCallManager.acceptIncomingVideoCall(id);
        incomingCall = null;
        notificationManager.cancelIncomingCallNotification();
        callIntentHelper.sendUpdateCallIntent(id);
    }

    /**
     * @param isVideo
     * @param id
     */
    public void acceptWaitingCall(boolean isVideo, int id) {
        Logger2.debug(TAG, SUB_TAG + "acceptWaitingCall() " + id);

        vibration.cancelVibrate();

        // Accepts the given id, not incomingCall, and leaves the incoming notification and intents
        // untouched.
        sipCallManager.acceptWaitingCall(isVideo, id);
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null;
    }

    /**
     * Decline incoming call
     */
    public void declineIncomingCall() {
        Logger2.debug(TAG, SUB_TAG + "declineIncomingCall()");

        // Does nothing without a pending incoming call, which also makes a late timeout message
        // harmless.
        if (incomingCall == null) {
            return;
        }

        // The reject goes out first; closeCalling then picks the last-call or remaining-call path
        // from what the SIP manager still holds.
        sipCallManager.rejectCall(incomingCall.getId());

        vibration.cancelVibrate();
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        // isRejected is false here, so no busy tone plays for a locally declined call.
        closeCalling(incomingCall.getId(), false);
        incomingCall = null;
        onIncomingCallTerminated();
    }

    private void onIncomingCallTerminated() {
        // Cancels the incoming notification, then tells each listener that the incoming call is
        // gone and to refresh its call list.
        notificationManager.cancelIncomingCallNotification();
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.onIncomingCallTerminated();
            listener.updateCurrentCalls();
        }
    }

    /**
     * Add calls to the conference on background thread
     */
    private void startAddParticipantWithCallsOnBackground(final int[] ids) {
        Logger2.debug(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");
        // Needs an existing conference call; without one nothing is added.
        final Call confCall = sipCallManager.getConferenceCall();
        if (confCall == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                sipCallManager.addConferenceParticipantsById(ids);
                // After the participants are added, the conference is swapped to the foreground if
                // it is not the current call.
                if (!isCurrentCall(confCall.getId())) {
                    sipCallManager.swapCalls(confCall);
                }
            }
        }.start();
    }

    /**
     * Start conference on background thread
     */
    private void startConferenceOnBackground(final String number) {
        new Thread() {
            @Override
            public void run() {
                // The UVS audio flag decides which kind of conference the SIP manager builds.
                sipCallManager.addConfParticipant(number, isUvsAudioEnabled());
            }
        }.start();
    }

    /**
     * Start add participant on background thread
     */
    private void startAddParticipantOnBackground(Activity activity, final String number) {
        // The spinner is shown first; with no conference yet a new one is started with this
        // number, otherwise the number joins the existing one.
        showBlockingSpinner(activity, R.string.conferencing);
        if (sipCallManager.getConferenceCall() == null) {
            startConferenceOnBackground(number);
        } else {
            new Thread() {
                @Override
                public void run() {
                    sipCallManager.addConferenceParticipant(number);
                }
            }.start();
        }
    }

    /**
     * Start talk first transfer on background thread
     */
    private void startTransferTalkFirstOnBackground(final String number) {
        Logger2.debug(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");
        // Without a current call the spinner is dismissed; for a video call the layout is removed
        // before the transfer target is dialed.
        final Call call = sipCallManager.getCurrentCall();
        if (call == null) {
            dismissBlockingSpinner();
            return;
        }

        if (call.isVideo() && callEventsListener != null) {
            callEventsListener.removeVideoLayout();
        }

        new Thread() {
            @Override
            public void run() {
                final String displayName = UiUtils.toSipUri(number);
                // The consult call is placed with the current call's video state and id; the
                // number is also turned into a SIP URI for display.
                sipCallManager.placeCallWithOptions(call.isVideo(), displayName, call.getId(), false, null, false, number);
            }
        }.start();
    }

    /**
     * Swap current call with first background call
     */
    public void swapCalls() {
        // Swaps with the first background call, and only when more than one call exists.
        if (hasBackgroundCalls()) {
            swapCalls(getBackgroundCall());
        }
    }

    /**
     * Swap calls on background
     */
    public void swapCalls(final Call call) {
        Logger2.debug(TAG, SUB_TAG + "swapCalls() ");

        // Without a current call only the spinner is dismissed; otherwise the swap runs on its own
        // named thread.
        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        new Thread("swapCallThread") {
            @Override
            public void run() {
                sipCallManager.swapCalls(call);
            }
        }.start();
    }

    /**
     * Swap mobile camera
     */
    @Override
    public void swapCamera() {
        Logger2.debug(TAG, SUB_TAG + "swapCamera() ");

        final Call currentCall = sipCallManager.getCurrentCall();
        try {
            // Exceptions, a missing current call among them, are only logged.
            voipManager.swapCamera(currentCall.getId());
        } catch (Exception e) {
            Logger2.error(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
        }
    }

    /**
     * Send stream update request
     */
    public void executeRemoveVideo() {
        Logger2.debug(TAG, SUB_TAG + "executeRemoveVideo()");
        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        // Removal is done through answerCurrentCall on the SIP manager, after which the UI is told
        // the video is gone.
        sipCallManager.answerCurrentCall();

        if (callEventsListener != null) {
            callEventsListener.onVideoRemoved(currentCall);
        }
    }

    /**
     * Continue with designed workflow against callback
     */
    public void startCall(final int id) {
        Logger2.debug(TAG, SUB_TAG + "startCall()");
        // Runs on a new thread; it prefers the current call and falls back to the call with the
        // given id.
        new Thread() {
            @Override
            public void run() {
                Call call = sipCallManager.getCurrentCall();
                if (call == null) {
                    call = sipCallManager.getCall(id);
                }

                if (call == null) {
                    dismissBlockingSpinner();
                    return;
                }

                // Accepted calls resume the clock and UI and replay the stored callState to the
                // listener. Outgoing calls enter the calling state; other video calls only get
                // callEstablished.
                if (call.isAccepted()) {
                    updateCurrentCallInfo(call);

                    if (callEventsListener != null) {
                        callEventsListener.callEstablished(call, hasBackgroundCalls());
                        // CALLSTATUS_ONHOLD maps to onHold false and
                        // CALLSTATUS_ACCEPT_ONHOLD_COMMAND to true, matching the local and remote
                        // hold event handlers.
                        if (callState == CALLSTATUS_INCALL) {
                            callEventsListener.onCallStatusIncall(call.isFAC(), false);
                        } else if (callState == CALLSTATUS_ONHOLD) {
                            notifyHoldStatus(false);
                        } else if (callState == CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
                            notifyHoldStatus(true);
                        }
                    }
                    if (call.isVideo()) {
                        playVideo();
                    }

                } else if (call.isOutgoing()) {
                    startOutgoingCall(call);
                } else if (call.isVideo() && callEventsListener != null) {
                    callEventsListener.callEstablished(call, hasBackgroundCalls());
                }
                // The background call view is rebuilt in every branch when a background call
                // exists.
                final Call backgroundCall = getBackgroundCall();
                if (backgroundCall != null && callEventsListener != null) {
                    callEventsListener.rebuildBackgroundCalls(backgroundCall);
                }
            }
        }.start();
    }

    /**
     * Handle number chose. It can be actions to new or
     * already existing call. It depends of mode.
     *
     * @param activity
     * @param number
     */
    @Override
    public void onNumberChosen(final Activity activity, String number, String name) {
        // An empty number only shows a hint and leaves the mode in place, so the user can choose
        // again.
        if (TextUtils.isEmpty(number)) {
            ToastHelper.show(activity, activity.getString(R.string.selection_text));
            return;
        }

        // Dispatch on the request type: 1 new call, 2 transfer, 3 conference. Other values do
        // nothing, and the mode is then not reset.
        switch (mode.getRequestType()) {
            case 1: // new call
                // With video licensed the user picks voice or video in a dialog; otherwise a voice
                // call starts at once.
                if (isVideoLicensed) {
                    showNewCallDialog(activity, number);
                } else {
                    onNumberChosenNewVoiceCall(activity, number);
                }
                break;
            case 2: // transfer
                // For SIP (call type 2) this means several SIP calls exist; for XSI (call type 1)
                // it means an XSI background call exists.
                boolean isTransferEnabled = (mode.getCallType() == 2 && hasBackgroundCalls()) ||
                        (mode.getCallType() == 1 && getXsiCallManager().hasBackgroundCall());

                AccountSettings config = getUCConfiguration();
                boolean isTalkFirstTransfer = config.isTalkFirstOrFullTransfer();
                boolean isDirectTransfer = config.isBlindOrFullTransfer();

                // && binds tighter than ||, so direct transfer runs when it is allowed and either
                // a background call exists or talk-first is not allowed. Example: both allowed and
                // no background call falls through to the dialog.
                if (isTransferEnabled && isDirectTransfer || isDirectTransfer && !isTalkFirstTransfer) {
                    onNumberChosenTransferDirect(activity, number);
                } else if (!isDirectTransfer && isTalkFirstTransfer) {
                    // Talk-first runs only without a background call; the other case is only
                    // logged.
                    if (!isTransferEnabled) {
                        onNumberChosenTransferTalkFirst(activity, number);
                    } else {
                        Logger2.debug(TAG, "should not be here");
                    }
                } else {
                    // Reached when both transfer kinds are allowed without a background call, or
                    // when neither kind is allowed.
                    showTransferTypeDialog(activity, number, name, isTransferEnabled);
                }
                break;
            case 3: // conference
                onNumberChosenConference(activity, number);
                break;
        }
    }

    /**
     * Dialog for selection between attended/unattended transfer
     *
     * @param activity                should not be null. Used for context
     * @param chosenNumber            number that will get attended/unattended transfer invite
     * @param hasBackgroundConference is there call on hold
     */
    private void showTransferTypeDialog(final Activity activity,
                                        final String chosenNumber,
                                        final String name,
                                        final boolean hasBackgroundConference) {
        final ArrayList<ActionItem> quickAction = new ArrayList<ActionItem>();
        final AccountSettings config = getUCConfiguration();
        final boolean isTalkFirstTransfer = config.isTalkFirstOrFullTransfer();
        boolean isDirectTransfer = config.isBlindOrFullTransfer();

        String transferToUser = null;
        String transferCallToUser = null;

        try {
            // The name is formatted into the label; if formatting throws, the plain resource
            // string is used instead.
            transferToUser = activity.getString(R.string.transfer_to_user, name);
        } catch (Exception e) {
            transferToUser = activity.getString(R.string.transfer_to_user);
        }

        try {
            transferCallToUser = activity.getString(R.string.transfer_call_user_first, name);
        } catch (Exception e) {
            transferCallToUser = activity.getString(R.string.transfer_call_user_first);
        }

        // With a background call only the unattended entry is offered, and the method returns
        // without showing anything when direct transfer is off.
        if (hasBackgroundConference) {
            if (!isDirectTransfer) {
                return;
            } else {
                quickAction.add(new ActionItem(transferToUser, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        } else {
            // Without a background call each allowed kind gets an entry, attended first.
            if (isTalkFirstTransfer) {
                quickAction.add(new ActionItem(transferCallToUser, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            }

            if (isDirectTransfer) {
                quickAction.add(new ActionItem(transferToUser, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        }

        final ItemListAdapter adapterMenu = new ItemListAdapter(activity, quickAction);

        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        listView.setAdapter(adapterMenu);

        final CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        builder.setTitle(R.string.transfer)
                .setCustomView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside();
        // Kept in a field so dismissTransferDialog, also called from handleLastCallTerminated, can
        // close it later.
        transferDialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed before acting, so the dialog flag and proximity state are reset before
                // the transfer starts.
                dismissTransferDialog();
                final ActionItem item = adapterMenu.getEntry(position);
                switch (item.getActionId()) {
                    case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                        onNumberChosenTransferTalkFirst(activity, chosenNumber);
                        break;

                    case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                        onNumberChosenTransferDirect(activity, chosenNumber);
                        break;
                }
            }
        });

        transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTransferDialog();
            }
        });

        // Shown through the proximity-aware path, which releases the proximity lock while the
        // dialog is up.
        showDialogWithProximityChange(transferDialog);
    }

    private void dismissTransferDialog() {
        // Does nothing when no transfer dialog is open; otherwise closes it with the proximity
        // update and drops the reference.
        if (transferDialog != null) {
            dismissDialogWithProximityChange(transferDialog);
            transferDialog = null;
        }
    }

    /**
     * At most one transfer dialog is tracked; showing a new one overwrites the reference.
     */
    private CustomDialog transferDialog;

    /**
     * After number is chosen this method handles the conference request.
     *
     * @param activity
     * @param number
     */
    @Override
    public void onNumberChosenConference(final Activity activity, final String number) {
        // SIP adds a participant in the background, XSI places a new call instead, and the mode is
        // reset whatever the call type.
        if (mode.getCallType() == 2) {
            startAddParticipantOnBackground(activity, number);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, number);
        }

        mode.resetModeChooser();
    }

    /**
     * After number is chosen this method handles direct transfer request.
     *
     * @param activity
     * @param number   to be dialed
     */
    @Override
    public void onNumberChosenTransferDirect(final Activity activity, final String number) {
        if (mode.getCallType() == 2) {
            startDirectTransfer(activity, number);
        } else if (mode.getCallType() == 1) {
            // The XSI transfer uses the user part of the number with separators stripped.
            final String phoneNumber = PhoneNumberUtils.stripSeparators(UiUtils.getUserPart(number));
            getXsiCallManager().startDirectTransfer(activity, phoneNumber);
        }

        mode.resetModeChooser();
    }

    /**
     * After number is chosen this method handles talk first transfer request.
     *
     * @param activity
     * @param number
     */
    @Override
    public void onNumberChosenTransferTalkFirst(final Activity activity, final String number) {
        if (mode.getCallType() == 2) {
            startTransferTalkFirstOnBackground(number);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, number);
        }

        mode.resetModeChooser();
    }

    private void makeXsiCall(final Activity activity, final String number) {
        // Checked in order: SCA service makes a mobile call, XSI call control starts a call with
        // the stripped number, SCF makes a mobile call, otherwise the user is asked. Only the XSI
        // path uses the stripped number.
        final String phoneNumber = PhoneNumberUtils.stripSeparators(UiUtils.getUserPart(number));

        if (getUCConfiguration().isServiceSca()) {
            new CallHelper(activity).makeMobileCall(number);
        } else if (getXsiCallManager().isCallControlEnabled()) {
            getXsiCallManager().startNewCall(activity, phoneNumber);
        } else if (getUCConfiguration().isServiceScf()) {
            new CallHelper(activity).makeMobileCall(number);
        } else {
            new CallHelper(activity).makeVoiceCallAsk(number);
        }
    }

    /**
     * Shows dialog that offers two options: 1 - make voice call 2 - make video call with current number.
     *
     * @param activity
     * @param number
     */
    private void showNewCallDialog(final Activity activity, final String number) {
        final ArrayList<ActionItem> quickAction = new ArrayList<ActionItem>();
        // Action ids are 1000 for voice and 1012 for video; the video entry is added only with a
        // video licence.
        quickAction.add(new ActionItem(activity.getString(R.string.contextmenu_voicecall), 1000));
        if (isVideoLicensed) {
            quickAction.add(new ActionItem(activity.getString(R.string.contextmenu_videocall), 1012, (byte) 0));
        }

        final ItemListAdapter adapterMenu = new ItemListAdapter(activity, quickAction);

        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        listView.setAdapter(adapterMenu);

        final CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        builder.setCustomView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside();
        final CustomDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the call starts, so the dialog flag and proximity state reset
                // first.
                dismissDialogWithProximityChange(dialog);
                final ActionItem item = adapterMenu.getEntry(position);

                switch (item.getActionId()) {
                    case 1000: // voice call
                        onNumberChosenNewVoiceCall(activity, number);
                        break;

                    case 1012: // video call
                        onNumberChosenNewVideoCall(activity, number);
                        break;
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialogWithProximityChange(dialog);
            }
        });

        showDialogWithProximityChange(dialog);
    }

    /**
     * Make actions that should be made before showing dialog
     *
     * @param dialog
     */
    public void showDialogWithProximityChange(Dialog dialog) {
        // The dialog flag is set and proximity re-evaluated before the dialog shows, so the
        // proximity lock is released while it is up.
        handleProximityWithUI(true);
        dialog.show();
    }

    /**
     * Make actions that should be made before dismissing dialog
     *
     * @param dialog
     */
    public void dismissDialogWithProximityChange(DialogInterface dialog) {
        // Proximity is re-evaluated with the dialog flag cleared before the dialog closes.
        handleProximityWithUI(false);
        dialog.dismiss();
    }

    /**
     * After number is chosen this method handles new voice call request.
     *
     * @param activity
     * @param number   to be dialed
     */
    @Override
    public void onNumberChosenNewVoiceCall(final Activity activity, final String number) {
        // A SIP voice call starts only when no background calls exist; the XSI branch does
        // nothing, and the mode is reset in every case.
        if (mode.getCallType() == 2) {
            if (!hasBackgroundCalls()) {
                new CallHelper(activity).makeVoiceCall(number);
            }
        } else if (mode.getCallType() == 1) {
            // note: not supported
        }

        mode.resetModeChooser();
    }

    /**
     * After number is chosen this method handles new video call request.
     *
     * @param activity
     * @param number   to be dialed
     */
    @Override
    public void onNumberChosenNewVideoCall(final Activity activity, final String number) {
        // Same rule as the voice variant: a SIP video call only without background calls, and the
        // XSI case is only logged.
        if (mode.getCallType() == 2) {
            if (!hasBackgroundCalls()) {
                new CallHelper(activity).makeVideoCall(number);
            }
        } else if (mode.getCallType() == 1) {
            Logger2.debug(TAG, "New Video Call is not supported for XSI call");
        }

        mode.resetModeChooser();
    }

    /**
     * Handle actions for outgoing call
     *
     * @param call new outgoing call
     */
    private void startOutgoingCall(final Call call) {
        Logger2.debug(TAG, SUB_TAG + "startOutgoingCall() " + call.getId());

        // Video calls get their audio tuned before the UI is told the call is dialing.
        if (call.isVideo()) {
            audioController.tuneAudioForVideoCall();
        }

        // The state is set before the listener runs, so getCallState already reports calling
        // inside the callback.
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

        if (callEventsListener != null) {
            callEventsListener.onCallStatusCallingOrRinging(true, call);
        }
    }

    /**
     * Return call state
     *
     * @return call state
     */
    public int getCallState() {
        return callState;
    }

    /**
     * Changes call state
     *
     * @param state call state
     */
    private void switchCallState(int state) {
        Logger2.debug(TAG, SUB_TAG + "switchCallState() callstatus=" + state);
        callState = state;
    }

    /**
     * Notify state for the call hold.
     *
     * @param onHold
     */
    private void notifyHoldStatus(boolean onHold) {
        if (callEventsListener != null) {
            callEventsListener.onCallStatusHold(onHold);
        }
    }

    /**
     * Return if transfer is enabled by UC configuration
     *
     * @return is transfer enabled by UC configuration
     */
    public boolean isTransferEnabled() {
        return isTransferEnabled;
    }

    /**
     * Return if conference is enabled by UC configuration
     *
     * @return is conference enabled by UC configuration
     */
    public boolean isConferenceEnabled() {
        return isConferenceEnabled;
    }

    /**
     * Return if CS is enabled
     *
     * @return is circuit switch enabled
     */
    public boolean isCircuitSwitchEnabled() {
        return isCircuitSwitchEnabled;
    }

    /**
     * Return if call park is enabled
     *
     * @return is call park enabled
     */
    @Override
    public boolean isCallParkEnabled() {
        // Needs SCA enabled plus both park codes. It reads config directly instead of through
        // getUCConfiguration, so it needs a parsed configuration.
        return config.isScaEnabled() &&
                !TextUtils.isEmpty(getFacCallPark()) && !TextUtils.isEmpty(getFacCallRetrieve());
    }

    /**
     * Return if call pull is enabled
     *
     * @return is call pull enabled
     */
    @Override
    public boolean isCallPullEnabled() {
        // Needs dialing enabled and a pull code; like call park it reads config directly and needs
        // a parsed configuration.
        return config.isDialingEnabled() && !TextUtils.isEmpty(getFacCallPull());
    }

    /**
     * Get audio controller
     *
     * @return audio controller
     */
    @Override
    public IAudioController getAudioController() {
        return audioController;
    }

    /**
     * Check if call quality information has been enabled by user
     *
     * @return return call quality information has been enabled by user
     */
    private boolean isCallQualityInfoEnabled() {
        return AppSettings.isCallQualityInfoEnabled();
    }

    /**
     * @return is the app built with debug flag
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Check for call security invite
     *
     * @return true if call security access is available
     */
    public boolean hasCallSecurity() {
        return hasCallSecurity;
    }

    /**
     * Update flag if service for call security is available
     *
     * @param isCallSecurity call security is available
     */
    public void updateCallSecurity(boolean isCallSecurity) {
        // Ignored on tablet-specific layouts, which leaves the flag as it was.
        if (!isTabletSpecific()) {
            hasCallSecurity = isCallSecurity;
        }
    }

    /**
     * Request number from user that will be dial out
     */
    public void requestNewSipCall() {
        // The mode is set before the host is asked for a number, so onNumberChosen sees it when
        // the number comes back.
        mode.setModeChooser(2, 1);
        callCallbacks.requestNumber(1);
    }

    /**
     * Request number from user that will be used for SIP transfer
     */
    public void requestSipTransfer(final int id) {
        // The mode keeps SIP type, transfer request and the call id together.
        mode.setModeChooser(2, 2, id);
        callCallbacks.requestNumber(2);
    }

    /**
     * Request number from user that will be used for SIP conference
     */
    public void requestSipConference(final int id) {
        mode.setModeChooser(2, 3, id);
        callCallbacks.requestNumber(3);
    }

    /**
     * Request number from user that will be used for XSI transfer
     */
    public void requestXsiTransfer() {
        mode.setModeChooser(1, 2);
        callCallbacks.requestNumber(2);
    }

    /**
     * Request number from user that will be used for XSI conference
     */
    public void requestXsiConference() {
        mode.setModeChooser(1, 3);
        callCallbacks.requestNumber(3);
    }

    /**
     * Listener for push notification: new call
     */
    public void onNewCallPushNotification() {
        callCallbacks.onNewCallPushNotification();
    }

    /**
     * Checks for new VM using XSI request
     */
    public void checkVoiceMail() {
        new Thread() {
            @Override
            public void run() {
                // Runs only when fallback is on or audio is off, ringing is allowed, and the
                // cached settings report voice messaging; the cache exists only after
                // getCallSettingsData has run.
                if ((!getUCConfiguration().isFallbackEnabled() && isAudioEnabled()) ||
                        !getUCConfiguration().isRingAllow() ||
                        callSettingsData == null ||
                        !callSettingsData.hasVoiceMessaging()) {
                    return;
                }
                try {
                    // XSI errors are logged and leave the current count as it was.
                    HashMap<String, String> vmresponse = getXsiRequestManager().getUserSettings();
                    VoiceMailNotification vmNotification = new VoiceMailNotification();
                    vmNotification.populate(vmresponse);
                    notifyVoiceMailMessageCountChanged(vmNotification.getNewCount());
                } catch (XsiException e) {
                    Logger2.logException(TAG, "Error while fetching VMs via XSI", e);
                }
            }
        }.start();
    }

    /**
     * Returns true if there are Bluetooth devices available for the current application.
     *
     * @return true if bluetooth device is available otherwise false
     */
    @Override
    public boolean isBluetoothDeviceAvailable() {
        return audioController.isBluetoothDeviceAvailable();
    }

    /**
     * Returns whether the audio controller is waiting for an audio route
     * change event.
     *
     * @return true if switching of device started by SDK
     */
    @Override
    public boolean isWaitingForAudioRouteChange() {
        return audioController.isWaitingForAudioRouteChange();
    }

    /**
     * Returns true if the SCO link for BT headet is created for current application
     *
     * @return true if the SCO link for BT headet is created for current application
     */
    @Override
    public boolean isAudioThroughBluetooth() {
        return audioController.isAudioThroughBluetooth();
    }

    /**
     * Return status of speakerphone
     *
     * @return true if speakerphone turned on otherwise false
     */
    @Override
    public boolean getSpeakerOn() {
        return audioController.getSpeakerOn();
    }

    /**
     * Change the audio source for current call to the speaker.
     */
    @Override
    public void audioThroughSpeaker() {
        Logger2.debug(TAG, SUB_TAG + "audioThroughSpeaker()");
        audioController.audioThroughSpeaker();
    }

    /**
     * Change the audio source for current call to the handset.
     */
    @Override
    public void audioThroughHandset() {
        Logger2.debug(TAG, SUB_TAG + "audioThroughHandset()");
        audioController.audioThroughHandset();
    }

    /**
     * Change the audio source for current call to the bluetooth headset.
     */
    @Override
    public void audioThroughBluetooth() {
        Logger2.debug(TAG, SUB_TAG + "audioThroughBluetooth()");
        audioController.audioThroughBluetooth();
    }

    /**
     * Turn the speaker on/off.
     */
    public void switchSpeakerphone(boolean forceOn) {
        Logger2.debug(TAG, SUB_TAG + "switchSpeakerphone()");
        // Turning the speaker off is refused on models with a disabled handset: a toast is shown
        // and the speaker is forced on instead.
        if (!forceOn && audioController.isHandsetDisabledModel()) {
            ToastHelper.show(ctx, ctx.getString(R.string.feature_not_supported));
            forceOn = true;
        }

        audioController.switchSpeakerphone(forceOn);
    }

    /**
     * Update GUI.
     *
     * @param forceOn result of the audio switch.
     */
    @Override
    public void onSpeakerPhoneSwitched(boolean forceOn) {
        Logger2.debug(TAG, "[proximity] CallController::onSpeakerPhoneSwitched::handleProximity()");
        // Speaker state feeds the earpiece check, so proximity is re-evaluated before the UI
        // updates.
        handleProximity();

        if (callEventsListener != null) {
            callEventsListener.onSpeakerPhoneSwitched(forceOn);
            callEventsListener.updateAudioSourceUI();
        }
    }

    /**
     * Headset state change - if new state is plugged redirect audio to headset,
     * otherwise to speaker for video calls or models without handset.
     */
    @Override
    public void onHeadSetStateChange(boolean forceOn) {
        // Plugging a headset in during a call moves audio off the speaker; with no calls nothing
        // happens.
        if (forceOn) {
            if (!sipCallManager.hasCalls()) {
                return;
            } else {
                forceOn = false;
            }
        } else {
            // Unplugging during a call with no Bluetooth audio turns the speaker on only for video
            // or handset-less models. Unplugging without calls, or with Bluetooth audio, does
            // nothing.
            if (sipCallManager.hasCalls() && !(isBluetoothDeviceAvailable() && audioController.isAudioThroughBluetooth())) {
                forceOn = sipCallManager.isCurrentVideo() || audioController.isHandsetDisabledModel();
            } else {
                return;
            }
        }

        switchSpeakerphone(forceOn);
    }

    /**
     * Stop ringtone and vibration if there is an incoming call
     *
     * @return was the event handled
     */
    public boolean handleVolumeUpDownButtons() {
        // Volume keys silence the ringtone and vibration only while an incoming call exists; true
        // tells the caller the key was consumed.
        if (sipCallManager.hasIncomingCall()) {
            stopRingtone();
            vibration.cancelVibrate();
            return true;
        }
        return false;
    }

    /**
     * Show Dialpad tab.
     */
    public void showDialpadTab() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.showDialpadTab();
        }
    }

    /**
     * Hide Dialpad tab.
     */
    public void hideDialpadTab() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.hideDialpadTab();
        }
    }

    /**
     * Show Chat tab.
     */
    public void showChatTab() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.showChatTab();
        }
    }

    /**
     * Return list items for all SIP calls.
     */
    public ArrayList<NavItem> getCurrentCalls() {
        ArrayList<NavItem> items = new ArrayList<NavItem>();

        // Returns an empty list when there is no current call, even if the map still holds other
        // calls.
        if (sipCallManager.getCurrentCall() == null) {
            return items;
        }

        final Map<Integer, Call> calls = sipCallManager.getCallsMap();
        for (Map.Entry<Integer, Call> entry : calls.entrySet()) {
            final Call call = entry.getValue();
            // The host's room name wins, and the call's own display name is the fallback.
            String displayName = getRoomCallName(call);

            if (TextUtils.isEmpty(displayName)) {
                displayName = call.getDisplayName();
            }

            NavItem navItem = new NavItem(call.getId());
            navItem.setTitleAndSubtitle(displayName, call.getDisplayNumber());

            items.add(navItem);
        }

        // Items are sorted by NavItem position, whatever order the map gave.
        Collections.sort(items, new SortByCallID());
        return items;
    }

    /**
     * Return list of all SIP calls.
     */
    @Override
    public ArrayList<Call> getAllCalls() {
        return sipCallManager.getCallsList();
    }

    private void handleLastCallTerminated(boolean isRejected) {
        // Teardown order: dialogs, clock, state, optional busy tone, UI, transfer dialog, list
        // listeners, spinner, communication listener, notification, host, then audio, vibration
        // and wake locks.
        Logger2.debug(TAG, SUB_TAG + "handleLastCallTerminated() isRejected =" + isRejected);

        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
        }

        cancelCallTimer();

        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);

        // A busy tone plays only when the call ended as rejected.
        if (isRejected) {
            if (callTonePlayer == null) {
                callTonePlayer = new CallTonePlayer(ctx);
            }
            callTonePlayer.playBusyTone();
        }

        if (callEventsListener != null) {
            callEventsListener.onLastCallTerminated(isRejected);
        }

        dismissTransferDialog();
        notifyUpdateCurrentCalls();
        dismissBlockingSpinner();

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallEnded();
        }

        getAppNotificationManager().cancelCallingNotification();

        notifyNoCall();
        releaseResources();
    }

    private void releaseResources() {
        // Clears the dialog flag so it does not block the proximity lock of the next call, then
        // releases audio, vibration and wake locks.
        hasCallDialog = false;
        audioController.release();
        vibration.cancelVibrate();
        wakeLockManager.releaseWakeLocks();
    }

    private void handleCallTerminated(int callId) {
        // Called while calls remain; it refreshes every UI part for whichever call the SIP manager
        // now reports as current.
        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
        }

        Call currentCall = getCurrentCall();
        // Calls remain but none is current: only the video layout is removed and the spinner
        // dismissed.
        if (currentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.removeVideoLayout();
            }
            dismissBlockingSpinner();
            return;
        }

        int currentState = currentCall.getState();

        // remaining call is a waiting call
        if (currentState == 4) {
            // The waiting call is turned back into an incoming one and runs through
            // onNewIncomingCall again, which restarts the two-minute auto-decline.
            currentCall.updateIncoming();
            for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                listener.onWaitingCallTerminated();
            }
            if (callEventsListener != null) {
                callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
                callEventsListener.updateMuteUIControls(currentCall.isMuted());
                callEventsListener.refreshCallFunctions();
                callEventsListener.removeVideoLayout();
            }
            updateCurrentCallInfo(currentCall);
            onNewIncomingCall(currentCall);
            return;
        }

        // When the ended call was the consult leg of this call's talk-first transfer, the
        // remaining call becomes a normal call again.
        if (currentCall.isTransferTalkFirst()) {
            if (currentCall.getTransferTalkFirstId() == callId) {
                currentCall.transformToNormalCall();
            }
        }

        if (callEventsListener != null) {
            callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
            callEventsListener.updateMuteUIControls(currentCall.isMuted());
            callEventsListener.refreshCallFunctions();
            callEventsListener.updateVideoLayout(currentCall);
        }

        if (currentCall.isVideo()) {
            playVideo();
        }

        updateCurrentCallInfo(currentCall);

        // The state follows the remaining call's hold flag; a held call reports hold with onHold
        // false, the local-hold form.
        if (currentCall.isOnHold()) {
            switchCallState(CALLSTATUS_ONHOLD);
            notifyHoldStatus(false);
        } else {
            switchCallState(CALLSTATUS_INCALL);
        }

        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(currentCall);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallEnded();
        }

        // The ongoing call notification switches to the remaining call.
        notificationManager.startCallingNotificationService(currentCall);
    }

    private void closeCalling(int callId, boolean isRejected) {
        Logger2.debug(TAG, SUB_TAG + "closeCalling() callId= " + callId + " isRejected =" + isRejected);
        // The call's video entry and any pending merge are dropped before the termination path is
        // chosen.
        videoSessions.remove(callId);
        isWaitingForMerge = false;
        // The branch depends on whether the SIP manager still reports calls.
        if (sipCallManager.hasCalls()) {
            handleCallTerminated(callId);
        } else {
            handleLastCallTerminated(isRejected);
        }
    }

    /**
     * Resume timer and update UI components according to call status
     *
     * @param call current call
     */
    private void updateCurrentCallInfo(Call call) {
        if (call == null) {
            return;
        }

        Logger2.debug(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() +
                " isConference=" + call.isConference());

        // The clock runs only for calls with a start time.
        if (call.getStartTime() != null) {
            initCallTimer(call);
        }

        if (callEventsListener != null) {
            callEventsListener.updateMuteUIControls(call.isMuted());
            callEventsListener.updateCallsUI(call, false);
            callEventsListener.refreshCallFunctions();
        }
    }

    public boolean canAddVideo() {
        // The host's own room URI is read first and compared with the dialed number below.
        final String myRoom = getMyRoomInfoData().toUri();

        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            return false;
        }

        // Outgoing UVS conference calls and outgoing calls to the user's own room allow video only
        // with UVS video enabled; other calls need isVideoEnabled alone. Example: own room with
        // UVS video off gives false.
        boolean conferenceCall = currentCall.isOutgoing() && currentCall.isConference() && isUvsAudioEnabled();
        boolean ownRoom = currentCall.isOutgoing() && currentCall.getOriginalDialedNumber().equals(myRoom);
        boolean videoEnabled = isVideoEnabled() && (!conferenceCall && !ownRoom || isUvsVideoEnabled());
        // No new video while a handover runs or an earlier add-video request is still pending.
        boolean handoverOrAddingVideo = isHandover || isAddingVideo;

        // Test calls also need the account-ready flag from the configuration.
        if (currentCall.isTestCall()) {
            return videoEnabled && !handoverOrAddingVideo && isTestCallsAddRemoveVideoEnabled;
        }
        return videoEnabled && !handoverOrAddingVideo;
    }

    public boolean isAddingVideo() {
        return isAddingVideo;
    }

    @Override
    public void endCall() {
        Logger2.debug(TAG, SUB_TAG + "endCall()");
        // The state is set before the hangup request, so events raised during hangup already see
        // the end-requested state.
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        sipCallManager.endCurrentCall();

        if (callEventsListener != null) {
            callEventsListener.onCallStatusEndRequested();
        }
    }

    @Override
    public void endCall(int callId) {
        Logger2.debug(TAG, SUB_TAG + "endCall() " + callId);
        Call currentCall = sipCallManager.getCurrentCall();
        // The current call takes the full end path with state and UI updates; other ids are hung
        // up directly.
        if (currentCall != null && currentCall.getId() == callId) {
            endCall();
        } else {
            sipCallManager.hangUpCall(callId);
        }
    }

    /**
     * Toggle HOLD status for the call
     */
    public void toggleHold() {
        Logger2.debug(TAG, SUB_TAG + "toggleHold()");
        sipCallManager.toggleHold();
    }

    /**
     * Send new invite for video
     */
    public void addVideo() {
        Logger2.debug(TAG, SUB_TAG + "addVideo()");
        // The flag is set before the request; onVideoInviteAnswered or onClearVideoInvite clears
        // it. The request itself goes through rejectCurrentCall on the SIP manager.
        isAddingVideo = true;
        sipCallManager.rejectCurrentCall();
        notifyUpdateCurrentCalls();
    }

    /**
     * @return a call if exists otherwise null
     */
    public Call getConfCall() {
        return sipCallManager.getConferenceCall();
    }

    private void dismissBlockingSpinner() {
        // Posts message 0, so the spinner decision runs on the handler's thread even when called
        // from a worker; while a conference is pending that decision reschedules instead of
        // hiding.
        callOperationSpinnerHandler.sendEmptyMessage(0);
    }

    /**
     * Show spinner for blocking operations, like make call, create conference
     */
    public void showBlockingSpinner(Activity context, int resourceId) {
        ProgressDialogHelper.show(context, resourceId);
        // A 30000 ms fallback hides the spinner if no event dismisses it earlier.
        callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
    }

    /**
     * Remove spinner for blocking operations, like make call, create conference
     */
    public void hideBlockingSpinner() {
        Logger2.debug(TAG, "dismissCallOperationSpinner()");
        // Removing message 0 drops both the 30-second fallback and the 10-second conference poll.
        callOperationSpinnerHandler.removeMessages(0);
        ProgressDialogHelper.dismiss();
    }

    /**
     * Handle direct transfer request on background
     *
     * @param context current activity
     */
    public void startDirectTransfer(final Activity context, final String number) {
        showBlockingSpinner(context, R.string.transferring);
        new Thread() {
            @Override
            public void run() {
                final String displayName = UiUtils.toSipUri(number);
                Logger2.debug(TAG, SUB_TAG + "startDirectTransfer() to " + displayName);
                // The direct transfer is sent as a DTMF string of the SIP URI built from the
                // number.
                sipCallManager.sendDtmfString(displayName);
            }
        }.start();
    }

    /**
     * Handle transfer to the background call on background thread
     *
     * @param context
     */
    public void startTransferToBackgroundCall(Activity context) {
        Logger2.debug(TAG, SUB_TAG + "startTransferToBackgroundCall()");
        showBlockingSpinner(context, R.string.transferring);
        new Thread() {
            @Override
            public void run() {
                // The consult transfer runs on a worker; the spinner stays until an event or its
                // fallback clears it.
                sipCallManager.consultTransfer();
            }
        }.start();
    }

    /**
     * Finalize talk first transfer on background thread
     *
     * @param context
     */
    public void finalizeTransferTalkFirst(Activity context) {
        Logger2.debug(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
        showBlockingSpinner(context, R.string.transferring);
        new Thread() {
            @Override
            public void run() {
                sipCallManager.completeTransfer();
            }
        }.start();
    }

    /**
     * Handle conference create using active and on hold call
     *
     * @param context
     */
    public void mergeCalls(final Activity context) {
        Logger2.debug(TAG, SUB_TAG + "mergeCalls()");
        // The spinner shows before the checks; both a current and a background call are needed.
        showBlockingSpinner(context, R.string.dialing);

        final Call currentCall = sipCallManager.getCurrentCall();
        final Call backgroundCall = getBackgroundCall();
        if (currentCall == null || backgroundCall == null) {
            dismissBlockingSpinner();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                Call conference = sipCallManager.getConferenceCall();
                if (conference != null) {
                    // With a conference present, the non-conference call of the pair is the one
                    // added, and its contact info is attached to the conference first.
                    Call call = currentCall.isConference() ? backgroundCall : currentCall;
                    conference.addRemoteContactInfo(call.getCallContactInfo());

                    // A video call is not merged into an audio conference directly: its video is
                    // removed, and a negative onVideoInviteAnswered with isWaitingForMerge set
                    // finishes the merge.
                    if (call.isVideo() && !conference.isVideo()) {
                        isWaitingForMerge = true;

                        executeRemoveVideo();
                        return;
                    }

                    isWaitingForMerge = false;

                    startAddParticipantWithCallsOnBackground(new int[] {call.getId()});

                } else {
                    // Without a conference, background calls are merged only when the
                    // configuration allows conference; otherwise the spinner stays until its
                    // 30-second fallback.
                    if (isConferenceEnabled) {
                        sipCallManager.conferenceWithBackgroundCalls(isUvsAudioEnabled());
                    }
                }
            }
        }.start();
    }

    /**
     * Will mute / unmute the microphone and update image.
     */
    @Override
    public void executeMute() {
        Logger2.debug(TAG, SUB_TAG + "executeMute()");

        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        // Toggles from the call's mute flag, then reads the flag again for the UI.
        if (currentCall.isMuted()) {
            sipCallManager.unmuteCurrentCall();
        } else {
            sipCallManager.muteCurrentCall();
        }

        if (callEventsListener != null) {
            callEventsListener.updateMuteUIControls(currentCall.isMuted());
        }

        notifyUpdateCurrentCalls();
    }


    /**
     * Start video after the video upgrade was accepted
     */
    public void acceptVideoUpgrade() {
        playVideo();

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    private void playVideo() {
        Logger2.debug(TAG, SUB_TAG + "playVideo()");

        // Without a current call only the spinner is cleared.
        if (sipCallManager.getCurrentCall() == null) {
            dismissBlockingSpinner();
            return;
        }

        if (sipCallManager.hasCalls()) {
            audioController.tuneAudioForVideoCall();
            if (callEventsListener != null) {
                callEventsListener.videoStarted();
            }
        }
    }

    private void sendCallIntent(final int callId) {
        callIntentHelper.sendCallIntent(callId);
    }

    private void sendIncomingCallIntent(Call incoming) {
        // Reads the whole process's lifecycle state; only RESUMED counts as foreground.
        Lifecycle.State lifecycleState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        Logger2.debug(TAG, "app is in state: " + lifecycleState);
        boolean isAppOnForeground = lifecycleState == Lifecycle.State.RESUMED;
        // Foreground apps, and every device at API level 28 or lower, get the call screen intent
        // directly; backgrounded apps on newer versions get a notification instead.
        if (isAppOnForeground || Build.VERSION.SDK_INT <= 28) {
            sendCallIntent(incoming.getId());
        } else {
            notificationManager.showIncomingCallNotification(incoming);
        }
    }

    @Override
    public void onNewIncomingCall(Call incoming) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + incoming.getId());

        // Audio and the Bluetooth listener are prepared before any state changes.
        prepareAudioControllerForCall();

        incomingCall = incoming;

        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        // Auto-decline after 120000 ms, two minutes, unless the call is accepted or declined
        // earlier.
        mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000);

        if (callTonePlayer != null) {
            callTonePlayer.stopTone(-1);
        }

        // Takes a partial wake lock, since the SIP manager now holds a call.
        handleWakeLock();

        sendIncomingCallIntent(incoming);
    }

    /**
     * Stop ringtone and call tones
     */
    public void stopRingtone() {
        Logger2.debug(TAG, "[videocall] stopRingtone");

        // The lock covers both the check and the release, so a concurrent start cannot see a
        // half-released player.
        ringtoneLock.lock();
        try {
            if (isRingtonePlaying()) {
                try {
                    Logger2.debug(TAG, SUB_TAG + "[ringtone] stopRingtone() speaker state " +
                            audioController.getSpeakerOn() + " set to false");

                    // The speaker is turned off with the ringtone, except on models with a
                    // disabled handset.
                    if (!audioController.isHandsetDisabledModel()) {
                        switchSpeakerphone(false);
                    }
                    ringtoneMediaPlayer.stop();
                    ringtoneMediaPlayer.release();
                    // Nulled after release, so isRingtonePlaying and later starts never use the
                    // released player.
                    ringtoneMediaPlayer = null;
                } catch (Exception ex) {
                    Logger2.logException(TAG, "Exception in ringtone stop - should not cause harm", ex);
                }
                // Bluetooth is told the ringtone stopped only when one was playing.
                audioController.notifyBluetoothRingtoneStopped();
            }
            if (callTonePlayer != null) {
                callTonePlayer.stopTone(3);
                callTonePlayer.stopTone(2);
                callTonePlayer.stopTone(0);
            }
        } catch (Exception ex) {
            Logger2.logException(TAG, "stopRingtone - unexpected Exception", ex);
        } finally {
            ringtoneLock.unlock();
        }
    }

    private boolean isRingtonePlaying() {
        try {
            // isPlaying can throw on a player in a bad state; that is logged and treated as not
            // playing.
            return ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying();
        } catch (Exception ex) {
            Logger2.logException(TAG, "Exception when checking ringtone state isPlaying()", ex);
            return false;
        }
    }

    /**
     * Start ringtone and vibration
     */
    public void startRingtoneAndVibration() {

        // No ringing during a native phone call or an XSI call.
        if (isNativeCallInProgress()) {
            return;
        }

        if (xsiCallManager.hasCall()) {
            return;
        }

        // Vibration starts for a video invite or an incoming call before the one-second Bluetooth
        // wait.
        if (sipCallManager.hasVideoInviteCall() || sipCallManager.hasIncomingCall()) {
            vibration.initVibration();
        }

        ringtoneLock.lock();
        try {
            // initialize bluetooth and wait a second before starting the ringtone
            audioController.initBluetooth();
            try {
                // The one-second wait runs while ringtoneLock is held, so a stopRingtone call made
                // meanwhile waits for it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            Logger2.debug(TAG, "[bluetoothDevice] startRingtone");

            // A video invite plays the waiting tone instead of the ringtone.
            if (sipCallManager.hasVideoInviteCall()) {
                if (callTonePlayer == null) {
                    callTonePlayer = new CallTonePlayer(ctx);
                }
                callTonePlayer.playWaitingTone();
            } else if (sipCallManager.hasIncomingCall()) {
                // A ringtone that is already playing is left alone.
                if (!isRingtonePlaying()) {
                    ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);
                    final int ringerMode = audioManager.getRingerMode();
                    boolean bluetoothPlay = isAudioThroughBluetooth() || isWaitingForAudioRouteChange();
                    boolean playNormally = ringerMode == AudioManager.RINGER_MODE_NORMAL;

                    // The route picks the stream. Over Bluetooth the ringtone plays on the
                    // voice-call stream in MODE_IN_COMMUNICATION. With the ringer mode normal it
                    // plays on the ring stream through the speaker. In silent or vibrate mode the
                    // player is released without being started.
                    if (bluetoothPlay) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        try {
                            ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            ringtoneMediaPlayer.prepare();
                            ringtoneMediaPlayer.start();
                        } catch (Exception e) {
                            Logger2.logException(TAG, "Cannot play ringtone", e);
                        }
                    } else if (playNormally) {
                        Logger2.debug(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");

                        // Normal ringer path: Bluetooth is told a ringtone started, and the
                        // speaker is switched on between prepare and start.
                        audioController.notifyBluetoothRingtoneStarted();
                        try {
                            ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            ringtoneMediaPlayer.prepare();
                            Logger2.debug(TAG, SUB_TAG + "[ringtone] startRingtoneAndVibration() speaker state "
                                    + audioController.getSpeakerOn() + " set to true");
                            switchSpeakerphone(true);
                            ringtoneMediaPlayer.start();
                        } catch (Exception e) {
                            Logger2.logException(TAG, "Cannot play ringtone", e);
                        }
                    } else {
                        ringtoneMediaPlayer.release();
                        ringtoneMediaPlayer = null;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "startRingtoneAndVibration:: unexpected exception", e);
        } finally {
            ringtoneLock.unlock();
        }
    }

    /**
     * Start ringback
     */
    public void startRingBack() {
        // The tone player is created on demand if it was dropped.
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playOutgoingTone();
    }

    /**
     * Stop ringback
     */
    public void stopRingBack() {
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.stopTone(2);
    }

    /**
     * @param outgoing
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onNewOutgoingCall(Call outgoing) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + outgoing.getId());

        // Audio and the Bluetooth listener are prepared before anything else, as for incoming
        // calls.
        prepareAudioControllerForCall();

        if (callTonePlayer != null) {
            callTonePlayer.stopTone(-1);
        }

        handleWakeLock();

        // Opens the call screen for the new outgoing call.
        sendCallIntent(outgoing.getId());

        // Models with a disabled handset start outgoing calls on the speaker.
        if (audioController.isHandsetDisabledModel()) {
            switchSpeakerphone(true);
        }
    }

    private void prepareAudioControllerForCall() {
        // A new BluetoothUiListener is handed over for every call.
        audioController.prepareForCall(new BluetoothUiListener());
    }
    /**
     * @param call
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallEstablished(Call call) {

        // Ignored during a native phone call: no state change or UI update happens.
        if (isNativeCallInProgress()) {
            return;
        }

        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());

        // The state is set before the proximity check and UI updates run.
        switchCallState(CALLSTATUS_INCALL);

        Logger2.debug(TAG, "[proximity] CallController::onCallEstablished::handleProximity()");
        handleProximity();

        if (callEventsListener != null && call.isAcceptedOrHandover()) {
            // The second flag is the negation of isHandover, so it is false while a handover is
            // running.
            callEventsListener.onCallStatusIncall(call.isFAC(), !isHandover);
        }

        refreshChatInfoForCall(call);

        updateCurrentCallInfo(call);

        // Video starts only for video calls that are accepted or in early media.
        if (call.isVideo() && call.isAcceptedOrEarlyMedia()) {
            playVideo();
        }

        if (callEventsListener != null && call.isAcceptedOrEarlyMedia()) {
            callEventsListener.callEstablished(call, hasBackgroundCalls());
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        // The ongoing call notification is started for the established call, then the call lists
        // refresh.
        notificationManager.startCallingNotificationService(call);

        notifyUpdateCurrentCalls();
    }

    /**
     * There is new invite for video. Accept/reject
     *
     * @param video
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onVideoInviteAnswered(Call video, boolean positive) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + video.getId() + " " + positive);
        // Any answer, positive or not, ends the pending add-video request.
        isAddingVideo = false;
        if (callEventsListener != null) {
            callEventsListener.updateVideoLayout(video);
        }

        if (positive) {
            // Tablet-specific layouts refresh the chat buttons, other layouts the video buttons.
            if (isTabletSpecific()) {
                CallFunctionManager.getInstance().updateChatButtons(video, hasBackgroundCalls());
            } else {
                CallFunctionManager.getInstance().updateVideoButtons(video, hasBackgroundCalls());
            }

            playVideo();
            if (callEventsListener != null) {
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateAudioSourceUI();
            }

            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }
        } else {
            // A declined invite drops the call's video entry and its accept dialog.
            videoSessions.remove(video.getId());
            if (callEventsListener != null) {
                callEventsListener.removeVideoAcceptDialog();
            }
        }

        notifyUpdateCurrentCalls();

        // A declined invite during a merge adds the now-audio current call to the conference when
        // they differ. Example: conference id 1 and current id 2 adds call 2.
        if (!positive && isWaitingForMerge) {
            isWaitingForMerge = false;
            Call currentCall = sipCallManager.getCurrentCall();
            Call conferencedCall = sipCallManager.getConferenceCall();
            if (conferencedCall != null && currentCall != null &&
                    conferencedCall.getId() != currentCall.getId()) {
                startAddParticipantWithCallsOnBackground(new int[]{currentCall.getId()});
            }
        }
    }

    /**
     * A call was terminated
     *
     * @param rejected
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallTerminated(boolean rejected, Call call) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + call.getId() +
                " isRejected: " + rejected);

        // Call state 2 is handled as the incoming call ending and state 4 as a waiting call
        // ending; other states get no extra handling here.
        if (call.getState() == 2) {
            onIncomingCallTerminated();
        } else if (call.getState() == 4) {
            for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                listener.onWaitingCallTerminated();
            }
            vibration.cancelVibrate();
        }
        dismissBlockingSpinner();
        // Calls completed elsewhere clear the incoming and waiting UI and stop vibration.
        boolean shouldShowMessage = call.isCompletedElsewhere();
        boolean notifyCall = call.isOutgoing() || call.isAccepted();
        boolean isBackground = call.isPendingConference() || call.isPendingParticipant();
        if (shouldShowMessage) {
            for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                listener.onWaitingCallTerminated();
            }
            onIncomingCallTerminated();
            vibration.cancelVibrate();
        }
        // Completed-elsewhere calls, and calls that were neither outgoing nor accepted, only lose
        // the timeout. Others get the toast unless rejected, pending in a conference, during
        // handover, or in a live meeting. Example: an accepted call hung up by the peer shows the
        // toast.
        if (shouldShowMessage || !notifyCall) {
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        } else if (!isBackground && !rejected && showCallTerminatedToast && !isHandover) {
            ToastHelper.show(ctx, ctx.getString(R.string.call_terminated));
        }

        // Closing runs after the listeners were told; the list refresh and the wake lock decision
        // follow.
        closeCalling(call.getId(), rejected);

        notifyUpdateCurrentCalls();
        handleWakeLock();
    }

    /**
     * Early media received for call
     *
     * @param call
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onEarlyMediaReceived(Call call) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
        // Early media is reported only for the current call, compared by identity.
        if (getCurrentCall() == call) {
            if (callEventsListener != null) {
                callEventsListener.onCallStatusEarlyMedia(call);
            }
        }
    }

    /**
     * Call Updated
     *
     * @param call
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallUpdated(Call call) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + call.getId());

        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(call);
        }

        Logger2.debug(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
        // Hold or video changes can alter the audio route, so proximity is re-evaluated.
        handleProximity();
    }

    /**
     * Call Hold
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onExecuteCurrentCallHold() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");

        // Local hold reports hold with onHold false.
        switchCallState(CALLSTATUS_ONHOLD);
        notifyHoldStatus(false);
        notifyUpdateCurrentCalls();
    }

    /**
     * Call Resume
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onExecuteCurrentCallResume() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");

        switchCallState(CALLSTATUS_INCALL);

        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume();
        }

        notifyUpdateCurrentCalls();
    }

    /**
     * Outgoing call to start ringing
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallRinging() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
        // false marks ringing, while startOutgoingCall passes true at dialing time.
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

        Call currentCall = getCurrentCall();
        if (callEventsListener != null && currentCall != null) {
            callEventsListener.onCallStatusCallingOrRinging(false, currentCall);
        }
    }

    /**
     * @param call
     * @param handler
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void askForVideoUpgrade(Call call, VideoUpgradeCallback handler) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
        if (callEventsListener != null) {
            // With no call UI registered, the upgrade request gets no answer from here.
            callEventsListener.createVideoAcceptDialog(call, handler);
        }
    }

    /**
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onDowngradedToAudio() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
        videoSessions.remove(getCurrentCall().getId());
        if (callEventsListener != null) {
            callEventsListener.downgradedToAudio();
        }
    }

    /**
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onRemoteHold() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
        // Remote hold reports hold with onHold true, a different state code from local hold.
        switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
        notifyHoldStatus(true);
        notifyUpdateCurrentCalls();
    }

    /**
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onRemoteResume() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
        switchCallState(CALLSTATUS_INCALL);

        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();
    }

    /**
     * @param call
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallInfoGathered(Call call) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());
        // Chat info, communication listener, call UI, notification and each active-calls listener
        // are refreshed; updateCallsUI gets the SIP manager's isOtherCall result for this call.
        refreshChatInfoForCall(call);

        if (getCurrentCall() != null && communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        if (callEventsListener != null) {
            callEventsListener.updateCallsUI(call, sipCallManager.isOtherCall(call.getId()));
        }

        notificationManager.startCallingNotificationService(call);
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.onCallInfoUpdated(call);
            listener.updateCurrentCalls();
        }
    }

    /**
     * @param backgroundCall
     * @param foregroundCall
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onAcceptWaitingCallSuccess(Call backgroundCall, Call foregroundCall) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " +
                foregroundCall.getId());
        if (callEventsListener != null) {
            callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onAcceptWaitingCallFailed() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
    }

    @Override
    public void onMobileCallEnded() {
        audioController.onMobileCallEnded();
    }

    /**
     * Handle call switch
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallAdded(Call backgroundCall, Call foregroundCall) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " +
                foregroundCall.getId());
        // A call joining brings up the call screen for the foreground call.
        sendCallIntent(foregroundCall.getId());

        if (callEventsListener != null) {
            callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
            callEventsListener.updateCallsUI(foregroundCall,false);
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onSwapFailed() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
    }

    /**
     * Reset screen and UI buttons after calls swap
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " +
                foregroundCall.getId());
        // The clock is reset and the notification switched to the new foreground call.
        updateCurrentCallInfo(foregroundCall);
        notificationManager.startCallingNotificationService(foregroundCall);

        // The state follows the new foreground call's remote hold flag.
        if (foregroundCall.isRemoteHold()) {
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);

            if (callEventsListener != null) {
                callEventsListener.onCallStatusResume();
            }
        }

        if (callEventsListener != null) {
            // The background view is rebuilt only when the previous call still exists.
            if (getCall(backgroundCall.getId()) != null) {
                callEventsListener.rebuildBackgroundCalls(backgroundCall);
                callEventsListener.updateVideoLayout(foregroundCall);
            }
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        notifyUpdateCurrentCalls();
    }

    /**
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onTransferFailed() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
        dismissBlockingSpinner();
        ToastHelper.show(ctx, ctx.getString(R.string.operation_failed));
    }

    /**
     * Update call quality value in UI
     *
     * @param debugText the debug string for call
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onVideoCallChangeDebugText(String debugText) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + debugText);
        // Debug text reaches the UI only when call quality info is enabled in settings.
        if (isCallQualityInfoEnabled()) {
            if (callEventsListener != null) {
                callEventsListener.updateDebugText(debugText);
            }
        }
    }

    /**
     * Successful conference has been created, apply
     * all UI visual changes according to it
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCreateConferenceSuccess() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");

        final Call currentCall = getCurrentCall();
        // Without a current call only the spinner is cleared.
        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
            callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
            callEventsListener.updateVideoLayout(currentCall);
        }

        if (currentCall.isVideo()) {
            playVideo();
        }

        refreshChatInfoForCall(currentCall);
        updateCurrentCallInfo(currentCall);

        // As after a swap, the state follows the current call's remote hold flag.
        if (currentCall.isRemoteHold()) {
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);

            if (callEventsListener != null) {
                callEventsListener.onCallStatusResume();
            }
        }

        // The spinner is dismissed only after the UI and state are updated.
        dismissBlockingSpinner();

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        notifyUpdateCurrentCalls();

        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(currentCall);
        }

        notificationManager.startCallingNotificationService(currentCall);
    }

    /**
     * Unsuccessful conference. Show message
     * and dismiss dialogs for starting conference
     * on background
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCreateConferenceFailed() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
        // The failure toast shows, then the spinner goes.
        ToastHelper.show(ctx, ctx.getString(R.string.cannot_connect_to_conference_bridge));

        dismissBlockingSpinner();
    }

    /**
     * Successful additional conference member.
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onAddConferenceParticipantSuccess() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
        dismissBlockingSpinner();
        notifyUpdateCurrentCalls();
    }

    /**
     * Error adding additional conference member. Show message
     * and let the user participate on the conference
     *
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onAddConferenceParticipantFailed() {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
        ToastHelper.show(ctx, ctx.getString(R.string.cannot_add_participant_to_the_conference));
        dismissBlockingSpinner();
    }

    /**
     * Update call quality in UI
     *
     * @param callQuality call quality level
     * @see com.belrito.android.common.sip.SipEventsListener
     */
    @Override
    public void onCallQualityChanged(int callQuality) {
        Logger2.debug(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + callQuality);

        final Call currentCall = sipCallManager.getCurrentCall();
        // Without a current call only the spinner is cleared.
        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        if (callEventsListener != null) {
            callEventsListener.updateCallQuality(callQuality, currentCall.isVideo());
        }
    }

    @Override
    public void onClearVideoInvite() {
        isAddingVideo = false;
    }

    @Override
    public void onStartHandover() {
        // Flags the handover, plays the handover tone and tells the UI; onHandoverCompleted clears
        // the flag and stops a tone on the same player.
        isHandover = true;
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playHandoverTone();
        if (callEventsListener != null) {
            callEventsListener.onCallStatusHandover();
        }
    }

    @Override
    public void onHandoverCompleted() {
        isHandover = false;
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(4);
        }
    }


    public boolean isDefaultOrientationLandscape() {
        Configuration config = ctx.getResources().getConfiguration();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        // The natural orientation is landscape when the current orientation is landscape at 0 or
        // 180 degrees, or portrait at 90 or 270. Example: rotation 90 with portrait means a
        // landscape-native device.
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public boolean isInHandover() {
        return isHandover;
    }

    @Override
    public boolean hasUCConfiguration() {
        return config != null;
    }

    @Override
    public void setMediaListener(VideoViewsAspectRatioListener mediaListener) {
        sipCallManager.setAspectRatioListener(mediaListener);
    }

    @Override
    public ICallRequestMode getChooserMode() {
        // Returns a new ChooserMode built from the current mode instead of the field itself.
        return new ChooserMode(mode);
    }

    /**
     * The methods from here on mostly pass straight through to the host callbacks.
     */
    public String getApplicationName() {
        return callCallbacks.getApplicationName();
    }

    public void displayProfileImage(String name, String id, ImageView destImageView) {
        callCallbacks.displayProfileImage(name, id, destImageView);
    }

    public void displayImage(String path, String id, ImageView destImageView) {
        callCallbacks.displayImage(path, id, destImageView);
    }

    public Bitmap getCallNotificationDisplayImage(Call incoming) {
        return callCallbacks.getCallNotificationDisplayImage(incoming);
    }

    public void notifyInCall() {
        callCallbacks.notifyInCall();
    }

    public void notifyNoCall() {
        callCallbacks.notifyNoCall();
    }

    public CallAddress getConferenceData(String conferenceId, String locationType, String sipContact) {
        return callCallbacks.getConferenceData(conferenceId, locationType, sipContact);
    }

    public String getRoomCallName(Call call) {
        return callCallbacks.getRoomCallName(call);
    }

    public int getMessageCount() {
        return callCallbacks.getMessageCount();
    }

    public CallAddress getMyRoomInfoData() {
        return callCallbacks.getMyRoomInfoData();
    }

    public void onForceLogout() {
        callCallbacks.onForceLogout();
    }

    public void onPNForceLogout() {
        callCallbacks.onPNForceLogout();
    }

    private void refreshChatInfoForCall(Call call) {
        callCallbacks.refreshChatInfoForCall(call);
    }

    public boolean isOldLoginProcedure() {
        return callCallbacks.isOldLoginProcedure();
    }

    public boolean hasFunctionChat() {
        return callCallbacks.hasFunctionChat();
    }

    public String getCallPushToken() {
        return callCallbacks.getCallPushToken();
    }

    public String getBusinessPhoneNumber() {
        return callCallbacks.getBusinessPhoneNumber();
    }

    public boolean hasXSIRequestManager() {
        return xsiRequestManager != null;
    }

    public boolean areAllHTTPCertificatesAllowed() {
        return callCallbacks.areAllHTTPCertificatesAllowed();
    }

    public boolean toShowNumberOnLogin() {
        return callCallbacks.toShowNumberOnLogin();
    }

    public void clearRestoreInfo() {
        callCallbacks.clearRestoreInfo();
    }

    public void storeRestoreInfo(String cs) {
        // Stores the given string together with the cached call settings, which are null before
        // any fetch.
        callCallbacks.storeRestoreInfo(cs, getCachedCallSettingsData());
    }

    public String getScaIncomingLinePort() {
        return callCallbacks.getScaIncomingLinePort();
    }

    public String getScaOutgoingLinePort() {
        return callCallbacks.getScaOutgoingLinePort();
    }

    public String getOwnLinePort() {
        return callCallbacks.getOwnLinePort();
    }

    public String getShortNameOrder() {
        return callCallbacks.getShortNameOrder();
    }

    public String getNameDisplayOrder() {
        return callCallbacks.getNameDisplayOrder();
    }

    public void onVideoStarted() {
        if (callEventsListener != null) {
            callEventsListener.onVideoStarted();
        }
    }

    public void onVideoStopped() {
        if (callEventsListener != null) {
            callEventsListener.onVideoStopped();
        }
    }

    private ColorProvider colorProvider;

    public ColorProvider getColorProvider() {
        // A default provider is created on first use unless the host set one through
        // setColorProvider.
        if (colorProvider == null) {
            colorProvider = new ColorProvider();
        }
        return colorProvider;
    }

    @Override
    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        // Remote view zoom follows the account's isSipsEnabled flag, with defaults when nothing
        // parsed.
        return getUCConfiguration().isSipsEnabled();
    }

    public void showMissedCallsNotification(final IUri iUri) {
        // Splits the peer URI into user name and display name.
        showMissedCallsNotification(iUri.getUserName(), iUri.getDisplayName());
    }

    public void showMissedCallsNotification(final String fromUri, final String displayName) {
        // The count grows with each missed call. The first one gets a named notification, and from
        // the second on a count notification replaces it. Example: the third missed call shows
        // count 3.
        newMissedCallsCount++;

        if (newMissedCallsCount > 1) {
            getAppNotificationManager().showMissedCallsCountNotification(newMissedCallsCount);
        } else {
            // first show the display name from the peer uri
            getAppNotificationManager().showMissedCallsNotification(displayName);
            // then update it with the name from the call info, if any
            if (!TextUtils.isEmpty(fromUri)) {
                // The lookup uses the user part of the URI, and its callback may replace the name
                // shown.
                this.callInfoLoader.lookup(UiUtils.getUserPart(fromUri), new CallInfoUpdateListener() {
                    @Override
                    public void onCallInfoUpdated(String first, String firstname, String lastname) {
                        // Name precedence: the lookup's full name, then first plus last name, then
                        // either one alone, then the original display name.
                        String fancydName = first;
                        if (TextUtils.isEmpty(fancydName)) {
                            if (!TextUtils.isEmpty(firstname)) {
                                if (!TextUtils.isEmpty(lastname)) {
                                    fancydName = firstname + " " + lastname;
                                } else {
                                    fancydName = firstname;
                                }
                            } else if (!TextUtils.isEmpty(lastname)) {
                                fancydName = lastname;
                            } else {
                                fancydName = displayName;
                            }
                        }
                        // An empty result leaves the notification shown earlier unchanged.
                        if (!TextUtils.isEmpty(fancydName)) {
                            getAppNotificationManager().showMissedCallsNotification(fancydName);
                        }
                    }
                });
            }
        }
    }

    public void notifyEmergencyNumberDial(final String number) {
        callCallbacks.notifyEmergencyNumberDial(number);
    }


}
