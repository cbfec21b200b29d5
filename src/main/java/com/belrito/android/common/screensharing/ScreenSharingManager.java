/*
 * Decides which chat's screen-sharing session runs. Before starting one for a chat, it stops the
 * rooms of every chat flagged unread, records them in stoppedRooms and parks the requested chat as
 * pending; the per-chat callbacks start the pending chat once every stop is confirmed. Background
 * work runs on a thread pool, and the stoppedRooms lock guards both that list and pendingChat.
 * Starting a session also marks the matching chat messages as read on a separate thread and
 * updates notifications.
 */
package com.belrito.android.common.screensharing;

import android.text.TextUtils;

import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.support.Logger2;
import com.belrito.uss.IUssCallbacksListener;
import com.belrito.xmpp.android.model.QueryOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingManager {
    private static final String TAG = Logger2.getTag(ScreenSharingManager.class);

    private ScreenSharingListener sharingListener;
    /**
     * 10 core threads, up to 30 in all, and a queue of 10; extra threads die after 1 s idle, and
     * beyond that capacity execute throws RejectedExecutionException under the default policy.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
    /**
     * Chat waiting for every outstanding stop to be confirmed before it starts; read and written
     * under the stoppedRooms lock.
     */
    private ChatBean pendingChat;
    /**
     * Room ids whose stop was requested but not yet confirmed by a state 0, 8 or 9 callback or by
     * an error.
     */
    private ArrayList<String> stoppedRooms = new ArrayList<String>();

    public ScreenSharingManager(ScreenSharingListener sharingListener) {
        this.sharingListener = sharingListener;
    }

    /**
     * Returns false only when it has queued the start work (UC enabled, non-null chat not flagged
     * unread); in every other case it returns true and nothing is started.
     */
    public final boolean handleChatSharing(final ChatBean chat) {
        if (LicenseManager.getInstance().isUcEnabled() && chat != null) {
            Logger2.log(TAG, "[screen-sharing] handleScreenSharingOnCurrentChat " + chat.getDisplayName());
            if (!chat.isUnread()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatManager chatManager = ChatManager.getInstance();
                        synchronized (stoppedRooms) {
                            // Every chat flagged unread has its room stopped, and each stop waits
                            // for a callback before the request can proceed.
                            for (ChatBean activeChat : chatManager.getChats()) {
                                if (activeChat.isUnread()) {
                                    String oldRoomId = activeChat.getShare().getRoomId();
                                    Logger2.logEvent(TAG, "[screen-sharing] stop room: " + oldRoomId);
                                    ClientCommonApplication.getInstance().getScreenSharing().stop(oldRoomId);
                                    stoppedRooms.add(oldRoomId);
                                }
                            }

                            // With nothing outstanding the chat starts at once; otherwise the
                            // callbacks start it after the last stop is confirmed.
                            if (stoppedRooms.isEmpty()) {
                                initSharingForChat(chat);
                                pendingChat = null;
                            } else {
                                pendingChat = chat;
                            }
                        }
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * An invalid share takes the stop path instead. Each start gets its own callbacks object bound
     * to this chat.
     */
    public final void initSharingForChat(final ChatBean chat) {
        if (LicenseManager.getInstance().isUcEnabled()) {
            Logger2.log(TAG, "[screen-sharing] initSharingForChat " + chat.getDisplayName());
            if (!chat.isShareValid()) {
                stopSharingForChat(chat);
            } else {
                ScreenSharingCallbacks sharingCallbacks = new ScreenSharingCallbacks(chat);
                Logger2.log(TAG, "[screen-sharing] registerUssCallback " + sharingCallbacks.hashCode());
                sharingListener.showSharing(sharingCallbacks, chat);
                // Single chats read getChatHistory2 and group chats getChatRecords; any other chat
                // type leaves the list null and nothing is marked.
                new Thread("MarkUssStartedMessagesAsRead") {
                    @Override
                    public void run() {
                        ChatManager chatManager = ChatManager.getInstance();
                        List<QueryOptions> messages = null;
                        if (chat instanceof SingleChatBean) {
                            messages = chatManager.getChatHistory2(chat);
                        } else if (chat instanceof GroupChatBean) {
                            messages = chatManager.getChatRecords(chat);
                        }
                        ArrayList<QueryOptions> unreadMessages = new ArrayList<QueryOptions>();
                        if (messages != null && !messages.isEmpty()) {
                            for (QueryOptions message : messages) {
                                // Each matching message is collected and lowers the chat's unread
                                // count by one.
                                if (message.getOffset() == 4 && message.getCount() != 2) {
                                    unreadMessages.add(message);
                                    chat.decrementUnreadCount();
                                    Logger2.log(TAG, "[screen-sharing] list has USS msg");
                                }
                            }
                            if (!unreadMessages.isEmpty()) {
                                if (chat instanceof SingleChatBean) {
                                    ClientCommonApplication.getInstance().getSipManager().markChatMessagesAsRead(chat.getSessionId(), unreadMessages);
                                } else if (chat instanceof GroupChatBean) {
                                    ClientCommonApplication.getInstance().getSipManager().markGroupChatMessagesAsRead(chat.getSessionId(), unreadMessages);
                                }
                                // At zero unread the pending URI and the message notification are
                                // cleared; otherwise the notification is refreshed with the new
                                // count.
                                if (chat.getUnreadCount() == 0) {
                                    chatManager.removePendingUri(chat.getSessionId());
                                    ClientCommonApplication.getInstance().getNotificationManager().cancelMessageNotification(chat.getSessionId());
                                } else {
                                    ClientCommonApplication.getInstance().getNotificationManager().updateChatNotification(chat);
                                }
                                chatManager.notifyListChanged();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * The room is stopped asynchronously only if the chat is flagged unread and has a non-empty
     * room id, while the view is reset with a null listener at once on the caller's thread.
     */
    public final void stopSharingForChat(final ChatBean chat) {
        Logger2.log(TAG, "[screen-sharing] stopSharingforChat " + chat.getDisplayName());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (chat.isUnread()) {
                    String roomId = chat.getShare().getRoomId();
                    if (!TextUtils.isEmpty(roomId)) {
                        Logger2.logEvent(TAG, "[screen-sharing] stop room: " + roomId);
                        ClientCommonApplication.getInstance().getScreenSharing().stop(roomId);
                    }
                }
            }
        });
        sharingListener.showSharing(null, chat);
    }

    /**
     * Receives the session events for one chat; state changes are handed to the executor and
     * handled under the stoppedRooms lock.
     */
    private final class ScreenSharingCallbacks implements IUssCallbacksListener {

        private ChatBean chat;

        public ScreenSharingCallbacks(ChatBean chat) {
            this.chat = chat;
        }

        @Override
        public final void onStateChanged(final int state, final int error, final String room) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger2.logEvent(TAG, "[screen-sharing] onStateChanged chat: " + chat.getDisplayName() + " room: " + room + " state: " + state + " error: " + error);
                    synchronized (stoppedRooms) {
                        // End state 9 or any error: report the error if there is one, stop and
                        // clear the share, then fall through to the shared cleanup below.
                        if (state == 9 || error != 0) {
                            if (error != 0) {
                                sharingListener.onSharingError(error, chat);
                            }
                            ChatManager.getInstance().stopScreenSharing(chat);
                            chat.clearShare();
                        } else if (state == 6 || state == 1) {
                            if (ChatManager.getInstance().isCurrentChat(chat)) {
                                chat.setUnread(true);
                            } else if (!stoppedRooms.contains(room)) {
                                ClientCommonApplication.getInstance().getScreenSharing().stop(room);
                                stoppedRooms.add(room);
                            }
                            return;
                        } else if (state != 0 && state != 8) {
                            return;
                        }
                        // The room's stop is confirmed. When this empties the list and a chat is
                        // pending, that chat starts; otherwise the current chat's view is reset.
                        stoppedRooms.remove(room);
                        chat.setUnread(false);
                        if (stoppedRooms.isEmpty() && pendingChat != null) {
                            initSharingForChat(pendingChat);
                            pendingChat = null;
                        } else if (ChatManager.getInstance().isCurrentChat(chat)) {
                            sharingListener.showSharing(null, chat);
                        }
                    }
                }
            });
        }

        @Override
        public final void onRatioUpdated(double ratio, String roomId) {
            // Runs directly on the calling thread, not on the executor.
            Logger2.logEvent(TAG, "[screen-sharing] onRatioUpdated  chat: " + chat.getDisplayName() + " room: " + roomId);
            sharingListener.onRatioChanged(ratio);
        }

        @Override
        public final void onSharerInfoUpdate(int offset, String roomId, String msg) {
        }
    }
}
