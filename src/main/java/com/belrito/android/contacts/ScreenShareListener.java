package com.belrito.android.contacts;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.model.ChatDatabase;
import com.belrito.xmpp.android.model.QueryOptions;

import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.a.c.f;
import org.jivesoftware.a.c.g;
import org.jivesoftware.a.c.n;
import org.jivesoftware.smack.c.e;
import org.jivesoftware.smack.m;

import uk.co.hihi.connect.R;

/**
 * The listener for incoming Xmpp packets of a group chat room used for
 * screen sharing.
 *
 */
public class ScreenShareListener implements m {

    /** The LOG */
    private static final String logTag = Logger2.tagOf(ScreenShareListener.class);

    /** The chat object */
    private org.jivesoftware.a.b.e chat;

    /**
     * Instantiates a new screen share listener.
     *
     * @param chat
     *            the chat.
     */
    public ScreenShareListener(final org.jivesoftware.a.b.e chat) {
        this.chat = chat;
    }

    /**
     * Handles a packet received in the room.
     */
    @Override
    public final void a(org.jivesoftware.smack.c.f packet) {
        // Packets that are not of type e are ignored.
        if (!(packet instanceof e)) {
            return;
        }
        final e message = (e) packet;
        
        // STEP 1. Find group chat the share belongs to
        final GroupChatBean chatBean = (GroupChatBean) ChatManager.getInstance().findChatByXmppUri2(chat.a());
        // Nothing is done for a room without a chat bean. The cast above requires the bean found
        // for this room to be a GroupChatBean.
        if (chatBean == null) {
            return;
        }

        // STEP 2. Analyze what kind of share we received
        final String userFrom = ClientCommonApplication.getInstance()
                .getUserConfig().getXmppUsername();
        String share = message.e();
        boolean isBWShare = false;
        boolean isFileShare = false;
        int shareType = 0;

        final boolean isVisible = ClientCommonApplication.getInstance()
                .isAppVisible();

        // STEP 3. Parse what kind of share we have
        if (message.c() == e.b.groupchat) {
            if (TextUtils.isEmpty(share)) {
                n ext = (n) message
                        .r("http://jabber.org/protocol/muc#user");
                // The share is cleared only when the muc#user extension is present and both h()
                // and h().a() are non-null.
                if (ext == null || ext.h() == null || ext.h().a() == null) {
                    return;
                }
                ClientCommonApplication.getInstance().getSipManager().clearRoomShare(chatBean.getSessionId());
                return;
            }

            // Screen share info received
            if (share.startsWith("<uss-share><room-ip>")) {
                // parseShare must run before isShareValid, because the validity check reads the
                // parsed result.
                if (ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().isUcEnabled()) {
                    Logger2.log(logTag, "[screen-sharing] groupChat processPacket tablet");
                    chatBean.parseShare(share);
                    if (!chatBean.isShareValid()) {
                        Logger2.log(logTag, "[screen-sharing] groupChat processPacket tablet skipped");
                        return;
                    }
                    Logger2.log(logTag, "[screen-sharing] groupChat processPacket tablet started");
                    isBWShare = true;
                    shareType = 4;
                    // The raw share markup is replaced by a localized notice, and that notice is
                    // the text stored and sent.
                    share = ClientCommonApplication.getInstance().getString(R.string.share_started);
                    ChatManager.getInstance().notifyScreenSharingInfo(chatBean);
                    // isFileShare decides whether the notification steps run. It is false when the
                    // app is visible and this chat is the current one.
                    if (isVisible && chatBean.equals(ChatManager.getInstance().getCurrentChat())) {
                        isFileShare = false;
                    } else {
                        isFileShare = true;
                    }
                } else {
                    // Sharing cannot be shown here, report an error instead
                    if (share.contains("<room-ip></room-ip>")) {
                        return;
                    }
                    isBWShare = true;
                    shareType = 7;
                    share = ClientCommonApplication.getInstance().getString(R.string.share_error);
                }
            } else if (share.startsWith("<share>")) {
                return;
            } else {
                isFileShare = true;
            }

            // STEP 4. verify if message from ourself or contact in group chat
            boolean isIncoming = false;
            String senderId = message.d_();
            // A sender id equal to our own username, or to the room followed by our username,
            // counts as ourselves. The id is then normalised to that username, and no
            // notification is raised.
            if (senderId.equals(userFrom) || senderId.equals(chat.a() + "/" + userFrom)) {
                // message from ourselves. Our own message should be stored
                // in DB but no notifications are needed
                chatBean.removePendingInvite(share);
                isFileShare = false;
                senderId = userFrom;
            } else {
                // An id equal to chat.a() exactly is treated as the room itself.
                if (senderId.equals(chat.a())) {
                    // Message from the room. Ignore
                    return;
                }
                isIncoming = true;
                if (senderId.contains(chat.a())) {
                    // Drops chat.a() and the one character after it. With chat.a() = "r@c" and
                    // sender "r@c/alice", the result is "alice".
                    senderId = senderId.substring(senderId.indexOf(chat.a())
                            + chat.a().length() + 1);
                }
            }

            // STEP 5. get time delayed stamp
            Date delayStamp = null;
            // The urn:xmpp:delay stamp is preferred over jabber:x:delay. If reading either one
            // fails, the stamp stays null and the message is handled as live.
            try {
                // try to get new stamp first
                f xExt = (f) message.r("urn:xmpp:delay");
                if (xExt != null) {
                    delayStamp = xExt.f();
                } else {
                    // try to get old stamp
                    g exDelay = (g) message
                            .r("jabber:x:delay");
                    if (exDelay != null) {
                        delayStamp = exDelay.f();
                    }
                }
            } catch (Exception ex) {
            }

            // Check the timestamp of the message to determine whether it is
            // before the current chat session or not since the last Out or In
            // message.
            if (delayStamp != null) {
                try {
                    Date chatSessionDate = chatBean.getStartTime();
                    // Delayed messages at or before the chat start time (0 when none is set) or
                    // the retention cutoff are dropped. If this check throws, the message is kept.
                    if ((delayStamp.getTime() <= (chatSessionDate == null ? 0
                            : chatSessionDate.getTime()))
                            || delayStamp.getTime() <= ChatDatabase
                                    .retentionCutoff(ClientCommonApplication.getInstance().getUserConfig().getChatHistoryRetention())) {
                        return;
                    }
                } catch (Exception exception) {
                }
            }

            // STEP 6. create DB chat message object
            QueryOptions dbMessage;
            String participantUri = message.a();
            ClientCommonApplication.getInstance().getSipManager();
            dbMessage = XmppManager.createMessage(share, senderId, isIncoming, delayStamp, participantUri, isBWShare, shareType,
                    false);

            // STEP 7. correct timestamp and send message
            if (delayStamp != null) {
                // The timestamp is overwritten so history uses the original send time rather than
                // the time of arrival.
                dbMessage.setTimestamp(delayStamp.getTime());
            }
            ClientCommonApplication.getInstance()
                    .getSipManager()
                    .sendMessageTo(dbMessage, chat.a());
            Logger2.log(logTag, "[screen-sharing] groupChat processPacket dbMessage " + dbMessage.getPayload());

            // STEP 8. update last message and start time
            if (!isBWShare) {
                // Only non-share messages move the start time. That makes later delayed copies at
                // or before this timestamp fail the check in step 5.
                chatBean.setStartTime(new Date(dbMessage.getTimestamp()));
                chatBean.updateLastMessage(dbMessage);
            }

            // STEP 9. notify UI
            final boolean chatAdded = ClientCommonApplication.getInstance()
                    .getChatInfoManager().isActiveContact(chatBean);
            final boolean isChatInactive = chatBean.isInactive();
            // Messages of type 2 never raise notifications or unread counts.
            final boolean notifyHistory = isFileShare && (dbMessage.getOffset() != 2);
            final boolean notifyUI = isChatInactive || !isVisible;

            final boolean needNotifyUnread = chatAdded || chatBean.isUnread();
            if (notifyHistory) {
                if (notifyUI) {
                    // The count rises at most once: always when notifyUI is set, otherwise only
                    // when the chat was just added or is already unread.
                    chatBean.incrementUnreadCount();
                } else if (needNotifyUnread) {
                    chatBean.incrementUnreadCount();
                }
            }
            Logger2.log(logTag, "[screens-sharing-notify] notifyUI: " + isFileShare);
            if (notifyHistory) {
                if (notifyUI) {
                    if (isBWShare) {
                        ClientCommonApplication.getInstance()
                                .getNotificationManager()
                                .showSystemNotification(chatBean);
                    } else {
                        ClientCommonApplication.getInstance()
                                .getNotificationManager()
                                .showSharingNotification(chatBean);
                    }
                } else if (chatAdded) {
                    if (!ClientCommonApplication.getInstance().isTablet()) {
                        ChatManager.getInstance().addPendingUri(chatBean.getSessionId());
                        ClientCommonApplication.getInstance()
                                .getNotificationManager()
                                .cancelNotifications();
                    } else {
                        ClientCommonApplication.getInstance()
                                .getNotificationManager()
                                .showTabletNotification(chatBean);
                    }
                } else if (ClientCommonApplication.getInstance().isTablet()) {
                    ClientCommonApplication.getInstance()
                            .getNotificationManager()
                            .showTabletNotification(chatBean);
                }
            }
            ChatManager.getInstance().notifyListChanged();
            // Share notices refresh the history without passing a message.
            if (isBWShare) {
                ChatManager.getInstance().notifyChatHistoryChanged2((ChatBean) chatBean, (QueryOptions) null);
            } else {
                ChatManager.getInstance().notifyChatHistoryChanged2(chatBean, dbMessage);
            }
        }
    }

}
