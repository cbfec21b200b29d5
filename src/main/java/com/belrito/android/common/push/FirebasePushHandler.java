/*
 * Receives Firebase chat pushes, queues the known chat types and replays them against the chat
 * layer once the app is logged in. onMessageReceived first offers the payload to the call
 * controller, and if the controller takes it, only the login check runs. Otherwise a typed
 * notification is added to pendingMessages, and deferIfNotReady either waits for a login or lets
 * the queue drain at once. onLoginSuccess and initialize later drain the queue on new threads. The
 * class also owns a lazily built UmsClient, guarded by a class-level lock; resetRestClient
 * releases and rebuilds it, and clearRestClient only detaches it.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.SecurityConfig;
import com.belrito.android.common.connection.ConnectionManager2;
import com.belrito.android.common.listeners.LoginCallback;
import com.belrito.android.contacts.MessageProcessor;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.Logger2;
import com.belrito.rest.Settings;
import com.belrito.ums.UmsClient;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

/**
* FirebasePushHandler handles all incoming push notifications and its related operations.
* This class uses Firebase Cloud Messaging(FCM) as its provider.
*/

public class FirebasePushHandler implements LoginCallback {
    private static final String TAG = Logger2.getTag(FirebasePushHandler.class);

    /**
     * Queue of chat notifications in arrival order. onMessageReceived fills it, and it is drained
     * both on the caller's thread and on threads started by onLoginSuccess and initialize, so
     * every access locks on the list itself.
     */
    private final ArrayList<PushNotification> pendingMessages =
                   new ArrayList<>();
    private ClientCommonApplication application;

    public FirebasePushHandler(ClientCommonApplication application) {
        this.application = application;
    }

    // This method gets invoked when message is received.
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Copied into a HashMap because the populate methods of the notification types take a
        // HashMap.
        HashMap<String, String> pushData = new HashMap<>(remoteMessage.getData());

        String type = pushData.get("type");
        // String.valueOf logs "null" when the payload has no type key.
        Logger2.debug(TAG, "[PUSH-NOTIFICATION] type=" + String.valueOf(type));

        // With neither a configuration nor saved restore data there is no account to deliver to,
        // so the push token is unregistered and the message is dropped without being queued.
        if (!application.hasUcConfiguration() && !AppPreferences.hasRestoreInfo()) {
            application.getCallController().unregisterPushToken();
            return;
        }

        application.getConnectionManager().checkConnectivity();

        // Sampled before anything is queued; deferIfNotReady decides from this snapshot rather
        // than from a fresh read.
        boolean wasLoggedIn = application.isLoggedIn();

        // call related notifications are handled by the call controller
        if (application.getCallController().onNewPushNotification(pushData)) {
            // Call pushes are not queued here, but the login check still runs so that a logged-out
            // app joins or starts a login; the result is ignored because this method returns
            // either way.
            deferIfNotReady(wasLoggedIn);
            return;
        }

        // Types other than these four are not queued, yet they still reach the drain below, which
        // then handles any older queued messages.
        if (PushNotification.newTextType.equals(type)) {
            NewTextNotification textNotification = new NewTextNotification();
            textNotification.populate(pushData);
            synchronized (pendingMessages) { pendingMessages.add(textNotification); }
        } else if (PushNotification.mucInviteType.equals(type)) {
            // isSipProfileActive becomes the invite's notifyOnly flag; when it is true, the drain
            // does not notify the chat.
            MucInviteNotification inviteNotification = new MucInviteNotification(application.isSipProfileActive());
            inviteNotification.populate(pushData);
            synchronized (pendingMessages) { pendingMessages.add(inviteNotification); }
        } else if (PushNotification.gcJoinType.equals(type)) {
            // isSipProfileActive becomes alertEnabled; when it is true, the drain does not report
            // a waiting guest.
            GroupChatJoinNotification joinNotification = new GroupChatJoinNotification(application.isSipProfileActive());
            joinNotification.populate(pushData);
            synchronized (pendingMessages) { pendingMessages.add(joinNotification); }
        } else if (PushNotification.msgReadType.equals(type)) {
            MsgReadNotification readNotification = new MsgReadNotification();
            readNotification.populate(pushData);
            synchronized (pendingMessages) { pendingMessages.add(readNotification); }
        }

        if (deferIfNotReady(wasLoggedIn)) {
            return;
        }

        processNextPendingMessage();
    }

    /**
     * Returns true when draining must wait. If a login is already running, this handler is added
     * as a listener so that onLoginSuccess drains the queue later. If a stored configuration
     * exists, a new login is started and the queue waits for a later drain such as initialize.
     * When logged in it returns false. When logged out with neither, the queue is emptied and
     * false is returned, so the caller's drain finds nothing.
     */
    private boolean deferIfNotReady(boolean wasLoggedIn) {
        if (!wasLoggedIn) {
            final ConnectionManager2 connManager = application.getConnectionManager();
            if (connManager.isLoggingIn()) {
                connManager.addConnectionListener(this);
                return true;
            } else if (application.hasUcConfiguration()) {
                connManager.startLogin();
                return true;
            } else {
                // no previous login data: drop the pending messages
                synchronized (pendingMessages) { pendingMessages.clear(); }
            }
        }

        return false;
    }

    // Processes the queued messages one by one until the queue is empty.
    private void processNextPendingMessage() {
        // The whole drain runs under the queue lock, and each step recurses into this method while
        // still holding it (Java monitors are reentrant), so the recursion depth grows with the
        // number of queued messages.
        synchronized (pendingMessages) {
            if (pendingMessages.isEmpty()) {
                return;
            }

            // The head is taken and removed first, which keeps arrival order.
            PushNotification notification = pendingMessages.get(0);
            pendingMessages.remove(notification);

            // Silent alerts are consumed with no chat update.
            if ((notification instanceof NewTextNotification) &&
                    ((NewTextNotification) notification).isSilentAlert()) {
                // no update
                processNextPendingMessage();
                return;
            }

            // Without an active SIP profile the whole chat change log is synced. With one, only
            // the chat whose XMPP URI matches the notification's jid gets the shared
            // MessageProcessor, and only if that chat has a session.
            if (PushNotification.newTextType.equals(notification.getType())) {
                if (!application.isSipProfileActive()) {
                    ChatManager.getInstance().syncChangeLog();
                } else {
                    ChatBean chat = ChatManager.getInstance().findChatByXmppUri2(((NewTextNotification) notification).getJid());
                    if (chat != null && chat.getChatSession() != null) {
                        chat.getChatSession().setMessageProcessor(MessageProcessor.getInstance());
                    }
                }
            } else if (PushNotification.msgReadType.equals(notification.getType())) {
                MsgReadNotification messageRead = (MsgReadNotification) notification;
                // A missing or "0" msgId resets all read state, cancels every message notification
                // and reports the chat list as changed; otherwise only the record with that id is
                // deleted.
                if (messageRead.isInvalidMsgId()) {
                    ChatManager.getInstance().resetReadState();
                    application.getNotificationManager().cancelAllMessageNotifications();
                    ChatManager.getInstance().notifyListChanged();
                } else {
                    ChatManager.getInstance().deleteChatRecord(messageRead.getMsgId());
                }
            } else if (PushNotification.mucInviteType.equals(notification.getType())) {
                MucInviteNotification mucInvitation = (MucInviteNotification) notification;
                // Invites built with notifyOnly true are consumed without calling
                // XmppManager.notifyChat.
                if (!mucInvitation.getNotifyOnly()) {
                    application.getSipManager();
                    XmppManager.notifyChat(mucInvitation.getJid(), mucInvitation.getInviterJid(), mucInvitation.getInviter(), "");
                }
            } else if (PushNotification.gcJoinType.equals(notification.getType())) {
                GroupChatJoinNotification groupChatJoin = (GroupChatJoinNotification) notification;
                // The guest is reported waiting only when alertEnabled was false at construction.
                if (!groupChatJoin.getAlertEnabled()) {
                    application.getSipManager().onGuestWaiting(groupChatJoin.getRoom());
                }
            }

            // Every consumed item, of whatever type, leads to the next one.
            processNextPendingMessage();
        }
    }

    @Override
    public final void onLoginSuccess() {
        // The listener is removed first so a later login does not drain again through this
        // handler; the drain then runs on a new thread, off the login callback.
        application.getConnectionManager().removeConnectionListener(this);
        (new Thread() {
            @Override
            public final void run() {
                processNextPendingMessage();
            }
        }).start();
    }

    @Override
    public final void onLoginProgress(String msg) {
    }

    @Override
    public final void onLoginCancelled() {
    }

    @Override
    public final void onLoginFailed() {
        // A failed login discards the restore info, so the next push without a UC configuration
        // takes the early return in onMessageReceived and unregisters the token. Queued messages
        // are left in place.
        application.getConnectionManager().removeConnectionListener(this);

        AppPreferences.clearRestoreInfo();
    }

    @Override
    public final void onLoginTimeout() {
    }

    @Override
    public final void onLogoutSuccess() {
    }

    @Override
    public final void onLogoutFailed() {
    }

    /**
     * Volatile so the unlocked first check in getRestClient sees a fully built client.
     */
    private volatile UmsClient restClient;

    // Lazily creates the shared UMS client; stays null while no server is configured.
    public final UmsClient getRestClient() throws Exception {
        // Double-checked locking on the class object: the lock is shared by all instances and also
        // guards clearRestClient and resetRestClient, so only one client is built at a time.
        if (restClient == null) {
            synchronized (FirebasePushHandler.class) {
                if (restClient == null) {
                    ClientCommonApplication application = ClientCommonApplication.getInstance();
                    Settings settings = new Settings();
                    AccountSettings config = application.getUserConfig();
                    // The client is built only when a bridge code is set; otherwise the field
                    // stays null and every later call tries the build again.
                    if (!TextUtils.isEmpty(config.getBridgeCode())) {
                        settings.setDomain(config.getBridgeCode());
                        settings.setUserName(config.getImAddress());
                        settings.setPassword(config.getImDomain());
                        settings.setUserAgent(AppInfo.getUserAgent(application));
                        settings.setIgnoreSslErrors(SecurityConfig.ignoreSslErrors);
                        settings.setSslEnabled(config.isBridgeActive());
                        settings.setSslVerificationName(config.getBridgeName());

                        // An empty service gives discovery type 0; otherwise type 1 is used and
                        // the service is suffixed, so "abc" becomes "abc._tcp.".
                        String service = config.getBridgeNumber();
                        if (TextUtils.isEmpty(service)) {
                            settings.setServiceDiscoveryType(0);
                        } else {
                            settings.setServiceDiscoveryType(1);
                            settings.setServices(service + "._tcp.");
                        }

                        settings.setRequestTimeout(30 * 1000);

                        restClient = new UmsClient(settings);
                    }
                }
            }
        }

        return restClient;
    }

    /**
     * Called when a login has finished: builds the UMS client for the new account (push
     * registration and message read reports go through it) and drains messages that arrived
     * before the login.
     */
    public final void initialize() {
        // The old client is released and a new one is built from the current account before the
        // drain thread starts.
        resetRestClient();
        (new Thread() {
            @Override
            public final void run() {
                processNextPendingMessage();
            }
        }).start();
    }

    /** The shared UMS client (see getRestClient). */
    public final UmsClient getUmsClient() throws Exception {
        return getRestClient();
    }

    /** The shared UMS client, as used by the presence manager (see getRestClient). */
    public final UmsClient getEmergencyListener() throws Exception {
        return getRestClient();
    }

    /** See clearRestClient. */
    public final void clearUmsClient() {
        clearRestClient();
    }

    /**
     * Only drops the reference, under the same lock as the builder. The old client is not released
     * here, so whoever took it must release it, as sendDeregistrationIfRegisteredAsync does.
     */
    public final void clearRestClient() {
        synchronized (FirebasePushHandler.class) {
            restClient = null;
        }
    }

    public final void resetRestClient() {
        synchronized (FirebasePushHandler.class) {
            // release the current client before creating a new one
            if (restClient != null) {
                restClient.release();
            }
            restClient = null;
        }

        // Build failures are logged and swallowed; the field is assigned only on success, so it
        // stays null and getRestClient tries again on the next use.
        try {
            getRestClient();
        } catch (Exception e) {
            Logger2.error(TAG, "", e);
        }
    }
}
