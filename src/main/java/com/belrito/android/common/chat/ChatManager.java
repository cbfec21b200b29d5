package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.common.conference.ConferenceController;
import com.belrito.android.common.listeners.ChangeLogCallback;
import com.belrito.android.common.listeners.ChatHistoryListener;
import com.belrito.android.common.listeners.ChatListListener;
import com.belrito.android.common.listeners.ChatStateListener;
import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.conference.RoomDetails;
import com.belrito.xmpp.android.model.QueryOptions;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The app's chat facade: the open chats (one-to-one and group), the current chat, unread state,
 * the own room, group screen sharing, and the listeners of the chat screens. Messages are stored
 * through XmppManager (one-to-one) and AccountManager2 (rooms).
 */
public final class ChatManager {
    private static final ChatManager instance = new ChatManager();

    private final ArrayList<ChatBean> chats = new ArrayList<ChatBean>();
    private final ArrayList<GroupChatBean> pendingGroupChats = new ArrayList<GroupChatBean>();
    private final HashSet<String> pendingUris = new HashSet<String>();
    private final HashSet<String> notifiedSessions = new HashSet<String>();
    private final ArrayList<ChatListListener> listListeners = new ArrayList<ChatListListener>();
    private final ArrayList<ChatHistoryListener> historyListeners = new ArrayList<ChatHistoryListener>();
    private final ArrayList<ChatStateListener> stateListeners = new ArrayList<ChatStateListener>();
    private final ArrayList<PresenceListener> sharingListeners = new ArrayList<PresenceListener>();
    private final ArrayList<PresenceListener> unreadListeners = new ArrayList<PresenceListener>();
    private final ArrayList<ChangeLogCallback> changeLogCallbacks = new ArrayList<ChangeLogCallback>();

    private ChatBean currentChat;
    private CallAddress myRoomAddress = new CallAddress();
    private String myRoomChatGroupId = "";
    private GroupChatBean sharingChat;
    private String sharingOccupant;
    private boolean changeLogPending;

    private ChatManager() {
    }

    public static ChatManager getInstance() {
        return instance;
    }

    private static XmppManager xmpp() {
        return ClientCommonApplication.getInstance().getSipManager();
    }

    private static AccountManager2 service() {
        return AccountManager2.getInstance(ClientCommonApplication.getInstance());
    }

    private static String login() {
        return service().getAccount().getLogin();
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash > 0 ? jid.substring(0, slash) : jid;
    }

    // ---- messages ----

    /** Stores a one-to-one message and puts it at the top of its chat. */
    public static QueryOptions addChatRecord(String jid, boolean incoming, String body, String messageId, boolean share,
                                             Date date, int type, boolean read) {
        QueryOptions message = XmppManager.createMessage(bare(jid), body, incoming, date, messageId, read, type, false);
        xmpp().saveMessage(message);
        ChatBean chat = getInstance().findChatByXmppUri2(jid);
        if (chat != null) {
            chat.updateLastMessage(message);
            if (share) {
                chat.parseShare(body);
            }
            if (incoming && !read && !chat.equals(getInstance().getCurrentChat())) {
                chat.setUnread(true);
                chat.incrementUnreadCount();
            }
            // the caller tells the history listeners (ChatFragment2's send, "addChatRecordNoNotify",
            // does once the record is its chat's last message): told here too, the chat screen
            // listed each sent message twice
        }
        return message;
    }

    /**
     * Stores a message of a one-to-one chat (MessageProcessor's received ones, SingleChatBean's
     * notices) where the chat screen reads them, and tells the chat's screen. MessageProcessor
     * counts the received ones as unread.
     */
    public QueryOptions recordGroupMessage(String roomId, boolean incoming, String body, String messageId, boolean share,
                                           Date date, int type, boolean read) {
        QueryOptions message = XmppManager.createMessage(bare(roomId), body, incoming, date, messageId, read, type, false);
        xmpp().saveMessage(message);
        ChatBean chat = findChatByXmppUri2(roomId);
        if (chat != null) {
            chat.updateLastMessage(message);
            if (share) {
                chat.parseShare(body);
            }
            if (incoming && !read && !chat.equals(currentChat)) {
                chat.setUnread(true);
            }
            notifyChatHistoryChanged2(chat, message);
        }
        return message;
    }

    public List<QueryOptions> getChatRecords(ChatBean chat) {
        if (chat.getType() == 2) {
            return service().getArchivedRoomMessages(login(), chat.getSessionId());
        }
        return xmpp().getChatHistory(chat.getSessionId());
    }

    public List<QueryOptions> getChatHistory2(ChatBean chat) {
        return getChatRecords(chat);
    }

    public List<QueryOptions> getChatMessages(ChatBean chat) {
        return getChatRecords(chat);
    }

    /** Marks the given messages (all when null) read and clears the chat's unread state. */
    public void markChatRead(ChatBean chat, List<QueryOptions> messages) {
        if (chat.getType() == 2) {
            service().markRoomMessagesRead(login(), chat.getSessionId(), messages);
        } else {
            xmpp().markAsRead(chat.getSessionId(), messages);
        }
        chat.resetUnreadCount();
        chat.setUnread(false);
        notifyUnreadChanged();
    }

    public void markAllRead() {
        for (ChatBean chat : getChats()) {
            markChatRead(chat, null);
        }
        notifyListChanged();
    }

    /** A message was read on another device. */
    public void deleteChatRecord(String messageId) {
        service().markMessageRead(login(), messageId);
        resetReadState();
    }

    /** Recounts the unread incoming messages of every chat from the database. */
    public void resetReadState() {
        for (ChatBean chat : getChats()) {
            chat.resetUnreadCount();
            for (QueryOptions message : getChatRecords(chat)) {
                // active = received, count 2 = read (see ChatDatabase)
                if (message.isActive() && message.getCount() != 2) {
                    chat.incrementUnreadCount();
                }
            }
            chat.setUnread(chat.getUnreadCount() > 0);
        }
        notifyUnreadChanged();
        notifyListChanged();
    }

    public void clearHistory2(String jid) {
        xmpp().clearHistory(bare(jid));
        ChatBean chat = findChatByXmppUri2(jid);
        if (chat != null) {
            chat.resetUnreadCount();
            chat.setUnread(false);
            notifyChatHistoryChanged2(chat, null);
        }
        notifyListChanged();
    }

    // ---- chats ----

    public synchronized ArrayList<ChatBean> getChats() {
        ArrayList<ChatBean> copy = new ArrayList<ChatBean>(chats);
        Collections.sort(copy);
        return copy;
    }

    /**
     * The group chats waiting for their room again (addPendingGroupChat): MainActivity takes a room
     * made for one of them as known and sends its pending invites; any other room is a new chat.
     */
    public synchronized ArrayList<GroupChatBean> getGroupChats() {
        return new ArrayList<GroupChatBean>(pendingGroupChats);
    }

    private synchronized ArrayList<GroupChatBean> allGroupChats() {
        ArrayList<GroupChatBean> groups = new ArrayList<GroupChatBean>();
        for (ChatBean chat : chats) {
            if (chat instanceof GroupChatBean) {
                groups.add((GroupChatBean) chat);
            }
        }
        return groups;
    }

    public synchronized ChatBean findChat(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        for (ChatBean chat : chats) {
            if (sessionId.equals(chat.getSessionId())) {
                return chat;
            }
        }
        return null;
    }

    /** Finds a chat by address; the resource and the case are ignored. */
    public synchronized ChatBean findChatByXmppUri2(String uri) {
        String address = bare(uri);
        if (address == null) {
            return null;
        }
        for (ChatBean chat : chats) {
            if (address.equalsIgnoreCase(bare(chat.getSessionId()))) {
                return chat;
            }
        }
        return null;
    }

    public ChatBean findChatByXmppUri(String uri) {
        return findChatByXmppUri2(uri);
    }

    public synchronized ChatBean getOrCreateChat(XmppContact contact) {
        ChatBean chat = findChatByXmppUri2(contact.getUri());
        if (chat == null) {
            chat = new SingleChatBean(bare(contact.getUri()), contact);
            chats.add(chat);
            notifyListChanged();
        }
        return chat;
    }

    public synchronized ChatBean createContactChat(XmppContact contact, org.jivesoftware.smack.b_2 session) {
        ChatBean chat = getOrCreateChat(contact);
        chat.setChatSession(session);
        return chat;
    }

    public synchronized GroupChatBean getOrCreateGroupChat(RoomDetails room) {
        ChatBean chat = findChatByXmppUri2(room.getRoomName());
        if (chat instanceof GroupChatBean) {
            ((GroupChatBean) chat).setRoom(room);
            return (GroupChatBean) chat;
        }
        GroupChatBean group = new GroupChatBean(room, service().getRoomGuests(login(), room.getRoomName()));
        chats.add(group);
        // the room's presences (occupants joining and leaving) reach the new chat
        if (room.getRoom() != null) {
            group.attachListeners();
        }
        notifyListChanged();
        return group;
    }

    /** Opens a chat for every conversation with stored messages. */
    public void reloadChats() {
        for (QueryOptions message : xmpp().getAllMessages()) {
            String jid = message.getName();
            ChatBean chat = findChatByXmppUri2(jid);
            if (chat == null) {
                chat = getOrCreateChat(XmppContactManager.createContactByJid(jid));
            }
            if (chat.getTimestamp() == null || chat.getTimestamp().getTime() < message.getTimestamp()) {
                chat.updateLastMessage(message);
            }
        }
        notifyListChanged();
    }

    public synchronized void removeChat(ChatBean chat) {
        chats.remove(chat);
        if (chat.equals(currentChat)) {
            currentChat = null;
        }
        notifyListChanged();
    }

    /** Drops the chat and its stored history. */
    public void deleteChat(ChatBean chat) {
        if (chat.getType() == 2) {
            service().deleteRoom(login(), chat.getSessionId());
        } else {
            xmpp().clearHistory(chat.getSessionId());
        }
        removeChat(chat);
    }

    public synchronized void closeChat2(ChatBean chat) {
        if (chat != null && chat.equals(currentChat)) {
            currentChat = null;
        }
    }

    public synchronized ChatBean getCurrentChat() {
        return currentChat;
    }

    public synchronized boolean isCurrentChat(ChatBean chat) {
        return chat != null && chat.equals(currentChat);
    }

    public void setCurrentChat(ChatBean chat) {
        synchronized (this) {
            currentChat = chat;
        }
        if (chat != null) {
            chat.resetUnreadCount();
            chat.setUnread(false);
            notifyUnreadChanged();
        }
    }

    public void setCurrentChat2(ChatBean chat) {
        setCurrentChat(chat);
    }

    public synchronized int getPendingCount() {
        int count = 0;
        for (ChatBean chat : chats) {
            if (chat.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public synchronized boolean hasActiveGroupChat() {
        for (ChatBean chat : chats) {
            if (chat instanceof GroupChatBean && ((GroupChatBean) chat).getRoom().getRoom() != null) {
                return true;
            }
        }
        return false;
    }

    // ---- connection life cycle ----

    public void leaveGroupRooms() {
        for (GroupChatBean group : allGroupChats()) {
            if (group.getRoom().getRoom() != null) {
                group.leaveRoom();
            }
        }
    }

    public void pauseGroupChats() {
        for (GroupChatBean group : allGroupChats()) {
            group.detachListeners();
        }
    }

    public void resume() {
        for (GroupChatBean group : allGroupChats()) {
            if (group.getRoom().getRoom() != null) {
                group.attachListeners();
            }
        }
        notifyListChanged();
    }

    /** The XMPP chats end with the session; the entries stay. */
    public synchronized void resetAllChats() {
        for (ChatBean chat : chats) {
            chat.setChatSession(null);
        }
    }

    public synchronized void clearAll() {
        chats.clear();
        pendingGroupChats.clear();
        pendingUris.clear();
        notifiedSessions.clear();
        currentChat = null;
        sharingChat = null;
        sharingOccupant = null;
    }

    public synchronized void addPendingGroupChat(GroupChatBean chat) {
        if (!pendingGroupChats.contains(chat)) {
            pendingGroupChats.add(chat);
        }
    }

    public synchronized void clearPendingGroupChats() {
        pendingGroupChats.clear();
    }

    public synchronized void addPendingUri(String uri) {
        pendingUris.add(uri);
    }

    public synchronized void removePendingUri(String uri) {
        pendingUris.remove(uri);
    }

    /** A message arrived for a chat that is not shown: it counts as pending. */
    public void addPendingChat(String sessionId) {
        ChatBean chat = findChat(sessionId);
        if (chat != null) {
            chat.setUnread(true);
            notifyUnreadChanged();
        }
    }

    public synchronized void addNotifiedSession(String sessionId) {
        notifiedSessions.add(sessionId);
    }

    /** Pulls the stored contacts and chats again; waiting callbacks run when done. */
    public void syncChangeLog() {
        synchronized (this) {
            changeLogPending = true;
        }
        xmpp().receivePending();
        reloadChats();
        ArrayList<ChangeLogCallback> callbacks;
        synchronized (this) {
            changeLogPending = false;
            callbacks = new ArrayList<ChangeLogCallback>(changeLogCallbacks);
            changeLogCallbacks.clear();
        }
        for (ChangeLogCallback callback : callbacks) {
            callback.onComplete();
        }
    }

    public void awaitChangeLog(ChangeLogCallback callback) {
        synchronized (this) {
            if (changeLogPending) {
                changeLogCallbacks.add(callback);
                return;
            }
        }
        callback.onComplete();
    }

    // ---- own room ----

    public synchronized void setMyRoomAddress(CallAddress address) {
        myRoomAddress = address;
    }

    public synchronized CallAddress getMyRoomAddress() {
        return myRoomAddress;
    }

    public synchronized void setMyRoomChatGroupId(String groupId) {
        myRoomChatGroupId = groupId;
    }

    /** The own room's chat group id (room jid). */
    public synchronized String getMyRoomChatGroupId() {
        return myRoomChatGroupId;
    }

    public boolean isMyRoomJoined() {
        ChatBean chat = findChatByXmppUri2(getMyRoomChatGroupId());
        return chat instanceof GroupChatBean && ((GroupChatBean) chat).getRoom().getRoom() != null;
    }

    public void notifyMyRoomChanged() {
        for (ChatStateListener listener : new ArrayList<ChatStateListener>(stateListeners)) {
            listener.onRefresh();
        }
    }

    // ---- rooms search ----

    public ArrayList<org.jivesoftware.a.b.b> searchContacts(String name) {
        ArrayList<org.jivesoftware.a.b.b> found = new ArrayList<org.jivesoftware.a.b.b>();
        for (org.jivesoftware.a.b.b room : ConferenceController.getInstance().getRooms()) {
            if (TextUtils.isEmpty(name) || (room.b() != null && room.b().toLowerCase().contains(name.toLowerCase()))) {
                found.add(room);
            }
        }
        return found;
    }

    public boolean isContactsStale() {
        return ConferenceController.getInstance().getRooms().isEmpty();
    }

    // ---- screen sharing ----

    public synchronized void onGroupSharingStarted(GroupChatBean chat, String occupantJid) {
        sharingChat = chat;
        sharingOccupant = occupantJid;
        notifySharingChanged();
        // the own room's occupants changed: the room screens (ChatStateListener) show the room
        for (ChatStateListener listener : snapshot(stateListeners)) {
            listener.onPresenceUpdate(chat);
        }
    }

    public synchronized void onGroupSharingStopped(String occupantJid) {
        if (sharingOccupant != null && sharingOccupant.equals(occupantJid)) {
            sharingChat = null;
            sharingOccupant = null;
            notifySharingChanged();
        }
    }

    public synchronized boolean isGroupSharing() {
        return sharingChat != null;
    }

    public synchronized boolean isGroupChatSharing(ChatBean chat) {
        return chat != null && chat.equals(sharingChat);
    }

    public void stopScreenSharing(ChatBean chat) {
        chat.clearShare();
        synchronized (this) {
            if (chat.equals(sharingChat)) {
                sharingChat = null;
                sharingOccupant = null;
            }
        }
        notifyScreenSharingInfo(chat);
        notifySharingChanged();
    }

    public void notifyScreenSharingInfo(ChatBean chat) {
        for (ChatListListener listener : new ArrayList<ChatListListener>(listListeners)) {
            listener.onChatBeanUpdated(chat);
        }
    }

    // ---- listeners ----

    public synchronized void addListener(ChatListListener listener) {
        if (!listListeners.contains(listener)) {
            listListeners.add(listener);
        }
    }

    public synchronized void removeListener(ChatListListener listener) {
        listListeners.remove(listener);
    }

    public synchronized void addChatHistoryListener(ChatHistoryListener listener) {
        if (!historyListeners.contains(listener)) {
            historyListeners.add(listener);
        }
    }

    public synchronized void removeChatHistoryListener(ChatHistoryListener listener) {
        historyListeners.remove(listener);
    }

    public synchronized void addChatStateListener(ChatStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public synchronized void removeChatStateListener(ChatStateListener listener) {
        stateListeners.remove(listener);
    }

    public synchronized void addScreenSharingListener(PresenceListener listener) {
        if (!sharingListeners.contains(listener)) {
            sharingListeners.add(listener);
        }
    }

    public synchronized void removeScreenSharingListener(PresenceListener listener) {
        sharingListeners.remove(listener);
    }

    public synchronized void addUnreadListener(PresenceListener listener) {
        if (!unreadListeners.contains(listener)) {
            unreadListeners.add(listener);
        }
    }

    public synchronized void removeUnreadListener(PresenceListener listener) {
        unreadListeners.remove(listener);
    }

    public void notifyListChanged() {
        for (ChatListListener listener : snapshot(listListeners)) {
            listener.onChatListChanged();
            // the chat tab's list shows a chat added or removed (on the main thread, as below)
            new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::onChatUpdated);
        }
    }

    public void notifyChatHistoryChanged2(ChatBean chat, QueryOptions message) {
        for (ChatHistoryListener listener : snapshot(historyListeners)) {
            listener.onChatHistoryChanged2(chat, message);
        }
        for (ChatListListener listener : snapshot(listListeners)) {
            // on the main thread: the main screen redraws its chat list in it, and messages are
            // recorded on threads of their own (MessageProcessor)
            new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::onChatUpdated);
        }
    }

    private void notifyUnreadChanged() {
        for (PresenceListener listener : snapshot(unreadListeners)) {
            listener.onRoomStateChanged();
        }
    }

    /** The server's room list arrived (XmppManager.onRoomChanged): the room search shows it. */
    public void notifySearchFinished() {
        for (PresenceListener listener : snapshot(unreadListeners)) {
            listener.onSearchFinished();
        }
    }

    private void notifySharingChanged() {
        for (PresenceListener listener : snapshot(sharingListeners)) {
            listener.onRoomStateChanged();
        }
    }

    private synchronized <T> ArrayList<T> snapshot(ArrayList<T> list) {
        return new ArrayList<T>(list);
    }
}
