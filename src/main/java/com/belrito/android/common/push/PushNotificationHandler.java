/*
 * Queues call-related pushes whose registration id matches the saved one and works through them
 * against the call controller. enqueueNotification adds a typed notification, sets a two-minute
 * deadline and drains at once only after the controller's init completes; start drains later on a
 * background thread. Voicemail, ring splash and deregistration are handled without SIP. Call
 * pushes wait for a SIP connection: this handler registers as a listener, asks for a reconnect,
 * and onSipQuickLoginCompleted resumes or gives up after the deadline. All paths share the queue
 * under its own lock.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;

import org.belrito.client.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class handle the functionality of the push notifications.
 */

public class PushNotificationHandler implements SipConnectionListener {
    private static final String TAG = Logger2.getTag(PushNotificationHandler.class);

    private final ArrayList<PushNotification> notificationQueue =
                   new ArrayList<>();

    /**
     * Epoch milliseconds after which a failed SIP reconnect drops the queue; it is -1 until the
     * first expected push, so any check before then counts as past the deadline.
     */
    private long notificationDeadline = -1;

    public PushNotificationHandler() {
    }

    /**
     * Called once the call controller is configured: notifications queued before then are
     * processed now.
     */
    public final void start() {
        // Emptiness is read under the lock, but the drain starts after the lock is released, on a
        // new thread.
        boolean pending;
        synchronized (notificationQueue) {
            pending = !notificationQueue.isEmpty();
        }
        if (pending) {
            processNotificationsInBackground();
        }
    }

    /**
     * This method called when we get a new push notification
     *
     * @param pnData the push notification data
     */
    public final boolean enqueueNotification(HashMap<String, String> pnData) {
        Logger2.debug(TAG, "[TESTING] onNewPushNotification");
        final String savedRegistrationId = PushPreferences.getPushRegistrationId();
        final String pnRegistrationId = pnData.get("registrationId");
        // Pushes are accepted only when a registration id is saved and the payload's
        // registrationId equals it; otherwise false is returned and nothing is queued.
        if (TextUtils.isEmpty(savedRegistrationId) || !savedRegistrationId.equals(pnRegistrationId)) {
            return false;
        }

        // Unknown types leave this false: nothing is queued, the deadline is unchanged and the
        // caller gets false.
        boolean expectedMessage = false;
        String type = pnData.get("type");
        synchronized (notificationQueue) {
        if (PushNotification.newCallType.equals(type)) {
            expectedMessage = true;
            final NewCallNotification notification = new NewCallNotification();
            notification.populate(pnData);
            notificationQueue.add(notification);
        } else if (PushNotification.deregisterType.equals(type)) {
            expectedMessage = true;
            final DeregisterNotification notification = new DeregisterNotification();
            notification.populate(pnData);
            notificationQueue.add(notification);
        } else if (PushNotification.callUpdateType.equals(type)) {
            expectedMessage = true;
            final UccNotification notification = new UccNotification();
            // Call updates keep the whole payload; they are queued as UccNotification, whose type
            // is UCC, and are dispatched under that type.
            notification.setData(pnData);
            notificationQueue.add(notification);
        } else if (PushNotification.voiceMailType.equals(type)) {
            expectedMessage = true;
            VoiceMailNotification notification = new VoiceMailNotification();
            notification.populate(pnData);
            notificationQueue.add(notification);
        } else if (PushNotification.ringSplashType.equals(type)) {
            expectedMessage = true;
            RingSplashNotification notification = new RingSplashNotification();
            notification.populate(pnData);
            notificationQueue.add(notification);
        }
        }

        if (expectedMessage) {
            // 2 * 60 * 1000 = 120000 ms, so the deadline is two minutes after this push; each
            // expected push moves it forward.
            notificationDeadline = System.currentTimeMillis() + 2 * 60 * 1000;

            CallController callController = CallController.getInstance();
            // Before init completes the item only waits in the queue, to be drained by start.
            if (callController.isInitCompleted()) {
                processNextNotification();
            }
        }

        return expectedMessage;
    }

    /**
     * This method called to handle the push notification functionality in the background
     */
    public final void processNotificationsInBackground() {
        (new Thread() {
            @Override
            public final void run() {
                processNextNotification();
            }
        }).start();
    }

    /**
     * This method called to handle the push notification functionality
     */
    private void processNextNotification() {
        // The size is read without the lock, only for logging.
        Logger2.debug(TAG, "[TESTING] processNextNotification size: " + notificationQueue.size());

        // check network state
        final CallController callController = CallController.getInstance();
        final SipConnectionManager connectionManager = callController.getSipConnectionManager();
        // Connectivity is refreshed before every step, including each recursive one.
        connectionManager.onConnectivityChanged();

        synchronized (notificationQueue) {
            if (notificationQueue.isEmpty()) {
                return;
            }

            // The head is read, not removed, so call pushes stay queued until SIP is connected and
            // a reconnect resumes at the same item.
            PushNotification notification = notificationQueue.get(0);

            final Context context = callController.getContext();

            Logger2.debug(TAG, "[TESTING] processNextNotification type: " + notification.getType());

            if (PushNotification.deregisterType.equalsIgnoreCase(notification.getType())) {
                notificationQueue.remove(notification);
                String reason = ((DeregisterNotification) notification).getReason();

                // On a device token limit the user is shown a message and every other queued push
                // is dropped. Without a UC configuration the restore data, push token and
                // registration id are wiped; with one, a forced logout runs.
                if ("DeviceTokenLimitExceeded".equals(reason)) {
                    ToastHelper.show(context, context.getString(R.string.push_notification_deregister));

                    notificationQueue.clear();

                    if (!callController.hasUCConfiguration()) {
                        callController.clearRestoreInfo();
                        PushPreferences.setPushToken(null);
                        PushPreferences.setPushRegistrationId(null);
                    } else {
                        callController.onPNForceLogout();
                    }
                } else if ("RegistrationFailed".equals(reason)) {
                    PushPreferences.setPushToken(null);
                    PushPreferences.setPushRegistrationId(null);

                    if (!callController.hasUCConfiguration()) {
                        callController.clearRestoreInfo();
                    } else {
                        callController.refreshPushToken();
                    }
                }
            } else if (PushNotification.voiceMailType.equals(notification.getType())) {
                notificationQueue.remove(notification);
                // Only the new-message count from the push is passed on.
                callController.notifyVoiceMailMessageCountChanged(((VoiceMailNotification) notification).getNewCount());
                processNextNotification();
            } else if (PushNotification.ringSplashType.equals(notification.getType())) {
                notificationQueue.remove(notification);
                callController.notifyRingSplash((RingSplashNotification) notification);
                processNextNotification();
            } else {
                // Call pushes need SIP enabled. When SIP is connected, each one is removed and
                // passed on, then the next item is taken.
                if (callController.isSipActive()) {
                    if (connectionManager.isSipConnected()) {
                        Logger2.info(TAG, "[reconnectSip] handle notification");
                        notificationQueue.remove(notification);

                        // NewCall hands its extras to the SIP call manager and then notifies the
                        // controller; UCC hands over its raw payload.
                        if (PushNotification.newCallType.equalsIgnoreCase(notification.getType())) {
                            callController.getSipCallManager().handlePushNotification(((NewCallNotification) notification).getExtras());
                            callController.onNewCallPushNotification();
                        } else if (PushNotification.uccType.equals(notification.getType())) {
                            callController.getSipCallManager().handlePushNotification(((UccNotification) notification).getData());
                        }
                        processNextNotification();
                    } else {
                        // Not connected: with a cached UC configuration this handler listens for
                        // the SIP login and asks for a reconnect, leaving the item at the head;
                        // without one the whole queue is dropped.
                        if (callController.hasUCConfiguration()) {
                            Logger2.info(TAG, "[reconnectSip] initSIPFromPush ");

                            // Added before reconnectFromPush is called, so a completion reported
                            // during that call still reaches this handler.
                            connectionManager.addListener(this);
                            connectionManager.reconnectFromPush();
                        } else {
                            Logger2.warn(TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
                            notificationQueue.clear();
                        }
                    }
                } else {
                    Logger2.warn(TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
                    // With SIP disabled, a new-call push becomes a missed-call notification built
                    // from its calling number and sender, and the whole queue is dropped.
                    if (PushNotification.newCallType.equalsIgnoreCase(notification.getType())) {
                        String sender = ((NewCallNotification) notification).getSender();
                        callController.showMissedCallsNotification(((NewCallNotification) notification).getCallingNumber(), sender);
                    }
                    notificationQueue.clear();
                }
            }
        }
    }

    /*
     * SipConnectionListener overrides
     */

    @Override
    public void onSipLoginCompleted() {
        Logger2.info(TAG, "[reconnectSip] onSipLoginCompleted");
        onSipQuickLoginCompleted();
    }

    @Override
    public void onSipQuickLoginCompleted() {
        Logger2.info(TAG, "[reconnectSip] onSipQuickLoginCompleted");

        final SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
        // Removed at once; if processNextNotification finds SIP still disconnected, it adds the
        // listener again.
        connectionManager.removeListener(this);

        // Still not connected: before the deadline the drain is retried, which starts another
        // reconnect; at or after it the queue is dropped. For example, a push at t=0 sets the
        // deadline to 120000, so a failure at t=130000 clears the queue.
        if (!connectionManager.isSipConnected()) {
            if (System.currentTimeMillis() >= notificationDeadline) {
                Logger2.warn(TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
                synchronized (notificationQueue) {
                    notificationQueue.clear();
                }
                return;
            }
        }

        (new Thread() {
            @Override
            public final void run() {
                processNextNotification();
            }
        }).start();
    }

    @Override
    public void onSipLogoutCompleted() {
        Logger2.info(TAG, "[reconnectSip] onSipLogoutCompleted");

        CallController.getInstance().getSipConnectionManager().removeListener(this);
        // A SIP logout clears the restore data and leaves the queue as it is.
        CallController.getInstance().clearRestoreInfo();
    }

    @Override
    public void onCallFunctionalityAvailable() {
        Logger2.info(TAG, "[reconnectSip] onCallFunctionalityAvailable");
    }

    @Override
    public void onCallFunctionalityUnavailable() {
        Logger2.info(TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    }
}
