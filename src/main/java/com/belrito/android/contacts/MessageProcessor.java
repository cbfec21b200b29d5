/*
 * Receives incoming chat messages through a listener callback and turns each one into a stored
 * chat record, an unread count change and, when needed, a notification. The callback only queues
 * work. processMessage2 then waits briefly if the application is not ready, drops error messages
 * (first restarting a shared group chat on a 403 or 404), keeps only chat and group types, and
 * reports typing state. For messages with a body it finds or creates the sender's contact and
 * single chat, rewrites screen-share invitations, reads any delayed-delivery time, records the
 * message and picks the notification path. State is shared through the singleton instance and the
 * ChatManager and application singletons.
 */
package com.belrito.android.contacts;

import android.os.Handler;
import android.text.TextUtils;

import java.util.Date;

import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.model.QueryOptions;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.a.c.f;
import org.jivesoftware.a.c.g;
import org.jivesoftware.smack.b_2;
import org.jivesoftware.smack.i;
import org.jivesoftware.smack.c.e;

import uk.co.hihi.connect.R;

/**
 * Singleton listener for incoming messages. The callbacks are handled on a thread of its own, in
 * the order they come, and processMessage2 is synchronized, so messages are processed one at a time.
 */
public class MessageProcessor implements i {

    private final String logTag = Logger2.getTag(MessageProcessor.class);

    /**
     * Volatile so a thread that reads instance outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile MessageProcessor instance;
    private final static Object lock = new Object();

    private MessageProcessor() {
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * check under the lock stops two racing callers from each creating one.
     */
    public static MessageProcessor getInstance() {

        if (instance != null) {
            return instance;
        }

        synchronized (lock) {
            if (instance != null) {
                return instance;
            }

            if (instance == null) {
                instance = new MessageProcessor();
            }
        }

        return instance;
    }

    /** Processes the messages one at a time, in the order they come. */
    private final java.util.concurrent.Executor arrivals = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Passes request.a() as from and silent as false; the executor runs the work after this
     * returns, so exceptions thrown there do not reach the caller.
     */
    @Override
    public final void a(final b_2 request, final e message) {
        // A thread of its own lets the callback return at once, and takes the messages in
        // arrival order.
        arrivals.execute(new Runnable() {
            @Override
            public final void run() {
                MessageProcessor.this.processMessage2(request, request.a(), message, false);
            };
        });
    }

    /**
     * from is the sender address and may carry a part after a slash. request may be null, in which
     * case there is no startup wait and no new session can be flagged. silent keeps the message
     * from raising the unread count or showing notifications. Because the method is synchronized,
     * any wait here also holds back every later message.
     */
    public final synchronized void processMessage2(final b_2 request, String from, final e message, boolean silent) {

        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // If the application is not ready and a request is given, the method sleeps once for 2000
        // ms and then goes on without checking readiness again.
        if (app.isReady() != true) {
            if (request != null) {
                try {
                    long WAIT_TIME_DELAY = 2000;
                    Thread.sleep(WAIT_TIME_DELAY);
                } catch (InterruptedException e1) {
                    // ignored
                }
            }
        }

        XmppManager xmppManager = app.getXmppManager();

        // Messages for which isRosterMember returns true end here with nothing recorded.
        if (xmppManager.isRosterMember(message.a()) == true) {
            return;
        }

        e.b theMsgType = message.c();

        // Every error message returns below; only a 403 or 404 on a chat that ChatManager reports
        // as group-chat sharing triggers a restart of that room.
        if (theMsgType == org.jivesoftware.smack.c.e.b.error) {
            int errCode = message.s().a();
            if (errCode == 403 || errCode == 404) {
                final String errorJid = message.d_();
                ChatBean errorChat = ChatManager.getInstance().findChatByXmppUri2(errorJid);
                if (ChatManager.getInstance().isGroupChatSharing(errorChat)) {
                    // group chat error on screen share is detected
                    ChatManager.getInstance().addPendingGroupChat((GroupChatBean) errorChat);
                    // closing the old session
                    ((GroupChatBean) errorChat).closeRoom();
                    // reseting the session after a brief pause
                    new Thread() {
                        @Override
                        public final void run() {
                            try {
                                // The one-second pause runs on its own thread, so the synchronized
                                // processor is not held while the room reconnects.
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException ex) {
                                // ignored
                            }

                            ClientCommonApplication.getInstance().getXmppManager().connectWith(errorJid);
                        }
                    }.start();
                }
            }
            return;
        }

        // Any type other than these four is ignored.
        if (theMsgType != org.jivesoftware.smack.c.e.b.chat &&
                theMsgType != org.jivesoftware.smack.c.e.b.groupalias &&
                theMsgType != org.jivesoftware.smack.c.e.b.groupbroadcast &&
                theMsgType != org.jivesoftware.smack.c.e.b.groupalert) {
            return;
        }

        MessageListener controller = xmppManager.getController();

        // Typing callbacks get the full from value, slash part included, and run before the body
        // check so bodyless typing messages still reach the controller.
        if (controller != null && ClientCommonApplication.getInstance().getSettings().isTypingNotificationEnabled()) {
            if (message.p().contains(new ChatAddressHelper().getExtension())) {
                controller.onTyping(from);
            }
            else if (message.p().contains(new CanceledTypingExtension().getExtension())) {
                controller.onTypingCanceled(from);
            }
        }

        // TextUtils.isEmpty is true for a null body as well as an empty one, so both stop here.
        if (TextUtils.isEmpty(message.e())) {
            return;
        }

        String sender = from;
        // Only the part before the first slash is kept, so a from of the form name/part becomes
        // name; a from with no slash is used as it is.
        if (from.contains("/")) {
            String[] parts = from.split("/");
            sender = parts[0];
        }

        Logger2.verbose(logTag, "processMessage()#started");

        app = ClientCommonApplication.getInstance();
        xmppManager = app.getXmppManager();

        boolean chatCreated = false;

        // maybe this is a new sender, try to create or get from contacts
        // manager
        XmppContact contact = app.getRingManager().findContactByUri(sender);
        // An unknown sender gets a contact built from the participant; if that fails the message
        // is dropped, otherwise chatCreated records that the contact is new.
        if (contact == null) {
            Logger2.info(logTag, String.format("processMessage# there is no contact in a contacts list with uri = %s, "
                    + "try to create contact from chat participant ...", sender));
            contact = XmppContactManager.createContactFromParticipant(sender);
            if (contact == null) {
                Logger2.info(logTag, String.format("processMessage# create contact from participant with uri = %s failed ...",
                        sender));
                Logger2.debug(logTag, "processMessage()#finished");
                return;
            }
            chatCreated = true;
        }

        // Check if a chat session exists, if not, we create it here
        boolean newSession = ChatManager.getInstance().findChatByXmppUri2(sender) == null && request != null
                && (xmppManager.hasContact(request) || chatCreated);

        // The chat is looked up by the contact's URI rather than by sender, and any chat that is
        // not a SingleChatBean, such as a group chat, counts as no chat.
        ChatBean chat = ChatManager.getInstance().findChatByXmppUri2(contact.getUri());
        if (!(chat instanceof SingleChatBean)) {
            chat = null;
        }

        // newSession is true only when no chat exists for the bare sender, a request was given,
        // and either xmppManager.hasContact(request) holds or the contact was just created; in
        // that case the request is cancelled.
        if (newSession) {
            xmppManager.cancelRequest(request);
        }

        // A missing chat is created. The chat session is requested only for contacts that existed
        // before, and both paths post refreshConversation to the main thread.
        if (newSession || chat == null || chat.getChatSession() == null) {
            if (chat == null)
                chat = ChatManager.getInstance().createContactChat(contact, request);
            if (chatCreated) {
                refreshConversation(contact, silent);
            }
            else {
                xmppManager.getChatSession(contact.getUri());
                refreshConversation(contact, silent);
            }
        }

        boolean isActivityVisible = ClientCommonApplication.getInstance().isAppVisible();

        String message_text = message.e();

        String messageId = message.a();

        // whether the message may raise the unread count and a notification
        boolean shouldNotify = true;
        boolean isShare = false;
        // messageType stays 0 for plain text, becomes 4 for a valid share started on a tablet and
        // 7 when the share is replaced by the error text; it is passed to the record call below.
        int messageType = 0;
        // Share invitations are parsed into the chat only on tablets with UC enabled. There the
        // text becomes the share_started string, and notification is suppressed when the app is
        // visible with this chat current. Other devices drop an invitation with an empty room-ip
        // and otherwise store the share_error text without notifying.
        if (message_text.startsWith("<uss-share><room-ip>")) {
            if (ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().isUcEnabled()) {
                // the conference session invitation for screen share detected
                if (chat != null) chat.parseShare(message_text);
                if (chat == null || !chat.isShareValid()) {
                    // no chat will be opened on this device
                    Logger2.info(logTag, "[screen-sharing] groupChat processPacket tablet skipped");

                    Logger2.debug(logTag, "processMessage()#finished");
                    return;
                }
                // screen share is valid - chat with this group will be opened
                Logger2.info(logTag, "[screen-sharing] groupChat processPacket tablet started");

                message_text = ClientCommonApplication.getInstance().getString(R.string.share_started);

                ChatManager.getInstance().notifyScreenSharingInfo(chat);

                isShare = true;
                messageType = 4;
                if (isActivityVisible && chat.equals(ChatManager.getInstance().getCurrentChat())) {
                    // chat is opened and on top of stack
                    shouldNotify = false;
                }
                else {
                    shouldNotify = true;
                }
            }
            else {
                // send url is ignored on devices that do not support screen
                // sharing
                if (message_text.contains("<room-ip></room-ip>")) {
                    Logger2.debug(logTag, "processMessage()#finished");
                    return;
                }
                // substitute this message with error message instead
                message_text = ClientCommonApplication.getInstance().getString(R.string.share_error);
                shouldNotify = false;
                isShare = true;
                messageType = 7;
            }
        }
        else if (message_text.startsWith("<share>")) {
            Logger2.debug(logTag, "processMessage()#finished");
            return;
        }

        // Delayed delivery time: XEP-0203 first, then the legacy XEP-0091 format
        Date x_delay = null;
        // Any exception here, including a failed cast, leaves x_delay null, so the message is
        // stored without a delayed time.
        try {
            f xExt = (f) message.r("urn:xmpp:delay");
            if (xExt != null)
                x_delay = xExt.f();
            else {
                g gExt = (g) message.r("jabber:x:delay");
                if (gExt != null) {
                    x_delay = gExt.f();
                }
            }
        } catch (Exception e) {
            // Ignore ...
        }

        if (chat != null) {

            SingleChatBean currentChat = null;
            if (ChatManager.getInstance().getCurrentChat() instanceof SingleChatBean) {
                currentChat = (SingleChatBean) ChatManager.getInstance().getCurrentChat();
            }

            // True when the current single chat is the contact of the current call.
            boolean cc = currentChat != null && ClientCommonApplication.getInstance().getChatInfoManager().isActiveContact(currentChat);

            boolean isInactive = chat.isInactive();

            // A silent message, or a share shown in the open chat, makes shouldIncUnreadCount
            // false, so there is no count change and no notification. shouldSkipNotification is
            // true when the chat is not inactive and the app is visible.
            boolean shouldIncUnreadCount = shouldNotify && !silent;
            boolean shouldSkipNotification = !isInactive && isActivityVisible;
            // Append the chat message

            QueryOptions qo = ChatManager.getInstance().recordGroupMessage(contact.getUri(),
                    true, message_text, messageId,
                    isShare, x_delay, messageType, silent);

            // Share messages are recorded but do not replace the chat's last message.
            if (!isShare)
            {
                chat.updateLastMessage(qo);
            }

            if (shouldIncUnreadCount) {
                // The count is raised unless the app is visible, the chat is not inactive, the
                // current chat is not the call contact and the chat was not already unread. For
                // example, a visible, active, already-read chat with no call keeps its count.
                if (shouldSkipNotification == false || cc == true || chat.isUnread()) {
                    chat.incrementUnreadCount();
                }
            }

            // Listeners are told of the change for every message that has a chat, silent ones
            // included.
            ChatManager.getInstance().notifyListChanged();

            if (shouldIncUnreadCount) {

                // With a single chat on screen and the app visible, a phone adds a pending URI
                // only when that chat is the call contact, a tablet updates the chat notification,
                // and a phone shows nothing in any other case. Otherwise a share or message
                // notification is shown.
                if (currentChat != null && shouldSkipNotification == true) {

                    if (cc == true && !ClientCommonApplication.getInstance().isTablet()) {

                        ChatManager.getInstance().addPendingUri(currentChat.getSessionId());
                        ClientCommonApplication.getInstance().getNotificationManager().updatePendingNotification();
                    }
                    else if (ClientCommonApplication.getInstance().isTablet()) {
                        ClientCommonApplication.getInstance().getNotificationManager().updateChatNotification(chat);
                    }
                }
                else {
                    if (isShare) {
                        ClientCommonApplication.getInstance().getNotificationManager().showShareNotification(chat);
                    }
                    else {
                        ClientCommonApplication.getInstance().getNotificationManager().showMessageNotification(chat);
                    }
                }
            }
        }
        else {
            // no chat to add, only the record is stored
            if (app.isReady()) {
                // Without a chat, the message is stored only when the application is ready;
                // otherwise it is not kept.
                ChatManager.getInstance();
                ChatManager.addChatRecord(contact.getUri(), true, message_text, messageId, isShare, x_delay,
                        messageType, silent);
            }
        }

        Logger2.debug(logTag, "processMessage()#finished");
    }

    /**
     * Posts to the main looper, so the lookup runs after the current processing; a notification is
     * shown only when the chat then exists, the app is in the background and the message was not
     * silent.
     */
    private void refreshConversation(final XmppContact contact, final boolean silent) {
        new Handler(ClientCommonApplication.getInstance().getMainLooper()).post(new Runnable() {

            @Override
            public final void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();

                ChatBean chatBean = ChatManager.getInstance().findChatByXmppUri2(contact.getUri());

                if (chatBean != null && app.isInBackground() && !silent)
                {
                    // Show new message notification if activity is in background.
                    app.getNotificationManager().showMessageNotification(chatBean);
                }
            }
        });
    }
}
