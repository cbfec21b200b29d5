/*
 * Drives a one-to-one chat screen: it binds a ChatBean to the message list, shows the contact's
 * name and presence in the header, sends typed text off the main thread, and sends typing and
 * cancel-typing notices on a timer. bindChat swaps in the new chat, loads its history from
 * ChatManager into a ChatAdapter, then calls refreshMessages to redraw the header. Contact updates
 * arrive through onContactChanged once initData has registered the fragment as a contact listener;
 * clearData removes it again. Sending runs in SendMessageTask, which opens a chat session on
 * demand, cleans the text, sends it, records it through ChatManager and clears the input. Wherever
 * the contact is read, the bound chat is cast to SingleChatBean.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.b_2;
import org.jivesoftware.smack.c_2;
import org.jivesoftware.smack.c.e;

import uk.co.hihi.connect.R;

import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.account.ContextMenuHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listeners.ChatEventListener;
import com.belrito.android.common.view.chat.ChatActivityCallback;
import com.belrito.android.contacts.ChatAddressHelper;
import com.belrito.android.contacts.CanceledTypingExtension;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.HtmlUtils;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.model.QueryOptions;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;
import com.welmelin.android.common.display.SmileyText;

/**
 * Implements ChatEventListener so the ring manager can push contact changes here between initData
 * and clearData.
 */
public class ChatFragment2 extends AbstractChatFragment implements ChatEventListener {
    private static final String logTag = Logger2.getTag(ChatFragment2.class);
    private c_2 chat2 = null;

    /**
     * Only the send button is handled here; every other view falls through to the superclass. A
     * send needs an active SIP profile and non-empty input, otherwise a short toast explains why
     * nothing is sent. Input made only of spaces passes the emptiness check.
     */
    @Override
    public void onClick(View view) {
        if (view == this.sendButton) {
            this.hideSmileys();
            if (!ClientCommonApplication.getInstance().isSipProfileActive()) {
                Toast.makeText(this.appContext, R.string.connectionlost, 0).show();
            } else if (TextUtils.isEmpty(this.messageInput.getText().toString())) {
                Toast.makeText(this.appContext, this.getString(R.string.chat_send_message_null), 0).show();
            } else {
                if (this.chat != null) {
                    ChatFragment2.SendMessageTask task = new ChatFragment2.SendMessageTask(this.chat);
                    // The input is copied into a new SpannableStringBuilder, so the background
                    // task works on a snapshot rather than the live Editable that the user keeps
                    // editing and that onPostExecute clears.
                    Editable[] input = new Editable[]{new SpannableStringBuilder(this.messageInput.getText())};
                    task.execute(input);
                    // The tablet chat tab is refreshed as soon as execute returns, before the
                    // background send has finished.
                    if (ClientCommonApplication.getInstance().isTablet()) {
                        FragmentActivity activity = this.getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).refreshChatTab();
                        }
                    }
                }

            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ContextMenuHelper.prepareMenu(menu, this.chat, false, this.appContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whatever the helper did with the item, the returned value comes from the superclass.
        ContextMenuHelper.handleMenuItemClick(item, this.chat, this.getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void bindChat(ChatBean subject) {
        Logger2.debug(logTag, "setChatBean()#started");
        // chat2 is filled here only when the chat has no session yet and chat2 is still unset;
        // initData also sets it.
        if (subject != null && subject.getChatSession() == null && chat2 == null) {
            chat2 = presenceManager.getConnection();
        }
        // Rebinding the same chat skips the history reload and only redraws the existing adapter.
        // A new chat clears the input, becomes ChatManager's current chat and has its history
        // loaded.
        if (this.chat != subject) {
            this.chat = subject;
            ChatManager.getInstance().setCurrentChat2(this.chat);
            this.messageInput.setText("");

            List<QueryOptions> history = ChatManager.getInstance().getChatHistory2(subject);
            this.markMessagesRead((List) null);
            // The adapter is created once and reused across chats; on reuse it gets the new
            // history and listener, and an empty message with code 0 is posted to uiHandler.
            if (this.chatAdapter != null) {
                this.chatAdapter.setMessages(history, false);
                this.chatAdapter.setListener(this.chat);
                this.chatAdapter.notifyDataSetChanged();
                this.uiHandler.sendEmptyMessage(0);
            } else {
                this.chatAdapter = new ChatAdapter(this.getActivity(), history, false);
                this.chatAdapter.setListener(this.chat);
                this.messageList.setAdapter(this.chatAdapter);
            }

            // Selecting position getCount, one past the last index, aims the list at its end so
            // the newest message shows.
            this.messageList.setSelection(this.chatAdapter.getCount());
            ChatManager.getInstance().notifyListChanged();
        } else {
            if (this.chatAdapter != null) {
                this.chatAdapter.notifyDataSetChanged();
            }
        }

        // The header is refreshed on both paths. The activity is told about the selection only
        // while the fragment is attached to a ChatActivityCallback host.
        this.refreshMessages();
        FragmentActivity activity = this.getActivity();
        if (activity != null && !this.isDetached() && activity instanceof ChatActivityCallback) {
            ((ChatActivityCallback) activity).onChatSelected(subject);
        }
        Logger2.info(logTag, "setChatBean()#finished");
    }

    @Override
    protected final void refreshMessages() {
        Logger2.debug(logTag, "setContactPresenceStatus()#started");
        // 8 is View.GONE; the room icon and role badge stay hidden for this chat type.
        this.roomTypeIcon.setVisibility(8);
        this.roleBadge.setVisibility(8);
        if (this.chat != null) {
            SingleChatBean chatBean = (SingleChatBean) this.chat;
            String contactName = getContactName(chatBean);
            this.displayNameView.setText(contactName);
            XmppContact contact = chatBean.getContact();
            PresenceUtils.bindPresenceIcon(contact, this.presenceView, 1, false);
            FragmentActivity activity = this.getActivity();
            // On tablets the activity header mirrors the chat: contact presence, a badge of -1,
            // the contact name and an empty count.
            if (ClientCommonApplication.getInstance().isTablet() && !this.isDetached() && activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).showHeaderPresence(contact);
                ((MainActivity) activity).setHeaderBadge(-1);
                ((MainActivity) activity).setHeaderTitle(contactName);
                ((MainActivity) activity).setHeaderCount("");
            }
        }
    }

    /**
     * Uses the first roster entry whose URI matches the contact, formatted as a vCard display
     * name; with no roster match the contact key is shown. For example, two roster entries for one
     * URI yield the first one's name.
     */
    private static String getContactName(SingleChatBean chatBean) {
        ArrayList<Contact> rosterContacts = ClientCommonApplication.getInstance().getRingManager().getRoster().getContactsByUri(chatBean.getContact().getUri());
        return rosterContacts != null && !rosterContacts.isEmpty() ? DisplayNames.formatVCardDisplayName(rosterContacts.get(0))
                : chatBean.getContact().getKey();
    }

    @Override
    public final List<QueryOptions> loadChatItems() {
        this.markMessagesRead((List) null);
        // History comes from ChatManager for the currently bound chat, the same source bindChat
        // uses.
        return ChatManager.getInstance().getChatHistory2(this.chat);
    }

    /**
     * Left empty: presence is redrawn only when refreshMessages runs.
     */
    @Override
    public final void onPresenceChanged(Contact contact) {
    }

    @Override
    public final void onContactChanged(XmppContact contact) {
        Logger2.debug(logTag, "onContactChanged()#started   contact=" + contact);
        if (this.chat != null) {
            SingleChatBean chatBean = (SingleChatBean) this.chat;
            XmppContact current = chatBean.getContact();
            // Only an update for the bound contact, matched by URI, is applied; contact must not
            // be null. The new object replaces the old one in the chat bean, and an empty message
            // with code 1 is posted to uiHandler.
            if (contact.getUri().equals(current.getUri())) {
                chatBean.setContact(contact);
                this.uiHandler.sendEmptyMessage(1);
            }
        }
        Logger2.info(logTag, "onContactChanged()#finished");
    }

    @Override
    public final void initData() {
        // Registration comes before super.initData, and clearData removes the same listener, so
        // the two calls must stay paired.
        ClientCommonApplication.getInstance().getRingManager().addContactListener(this);
        super.initData();
        this.chat2 = this.presenceManager.getConnection();
    }

    @Override
    public final void clearData() {
        ClientCommonApplication.getInstance().getRingManager().removeContactListener(this);
        super.clearData();
    }

    @Override
    protected final void onSendTimeout() {
        // Both typing methods do nothing when no chat is bound or typing notices are disabled in
        // the user config.
        if (this.chat != null && ClientCommonApplication.getInstance().getUserConfig().isTypingEnabled()) {
            Logger2.warn(logTag, "sendCanceledNotification");
            // sendPending is cleared before the session check, so it resets even when no notice
            // can be sent.
            this.sendPending = false;
            if (this.chat.getChatSession() != null) {
                // The notice carries the session id, the e.b.chat value and a
                // CanceledTypingExtension. Any exception from the session's a call is swallowed,
                // so a failed notice does not interrupt typing.
                e notification = new e();
                notification.q(this.chat.getSessionId());
                notification.a(e.b.chat);
                notification.a(new CanceledTypingExtension());

                try {
                    this.chat.getChatSession().a(notification);
                } catch (Exception ignored) {
                }

            }
        }
    }

    @Override
    protected final void startSendTimeout() {
        if (this.chat != null && ClientCommonApplication.getInstance().getUserConfig().isTypingEnabled()) {
            Logger2.warn(logTag, "sentTypingNotification");
            this.sendPending = true;
            // The older timer is flagged to stop before a new one replaces it.
            if (this.timeoutThread != null) {
                this.timeoutThread.stopped = true;
            }

            if (this.chat.getChatSession() != null) {
                e notification = new e();
                notification.q(this.chat.getSessionId());
                notification.a(e.b.chat);
                // Same shape as the cancel notice, but with a ChatAddressHelper extension
                // attached.
                notification.a(new ChatAddressHelper());

                try {
                    this.chat.getChatSession().a(notification);
                } catch (Exception ignored) {
                }
            }

            // The timer starts even when no session exists, stamped with the current time.
            this.timeoutThread = new AbstractChatFragment.TimeoutThread(System.currentTimeMillis());
            this.timeoutThread.start();
        }
    }

    @Override
    protected final void showTypingState() {
        // Nothing is shown until a chat session exists. this.chat is read without a null check
        // here, so a chat must already be bound.
        if (this.chat.getChatSession() != null) {
            SingleChatBean chatBean = (SingleChatBean) this.chat;
            String typingText;

            try {
                XmppContact xmppContact = chatBean.getContact();
                ArrayList<Contact> rosterContacts = ClientCommonApplication.getInstance().getRingManager().getRoster()
                        .getContactsByUri(xmppContact.getUri());
                String contact;
                if (rosterContacts != null && !rosterContacts.isEmpty()) {
                    contact = DisplayNames.formatVCardDisplayName(rosterContacts.get(0));
                } else {
                    contact = xmppContact.getKey();
                }

                // The name is resolved the same way as in getContactName. Any exception, for
                // example from the roster lookup, falls back to the string resource without a name
                // argument.
                typingText = this.getString(R.string.contact_is_typing, new Object[]{contact});
            } catch (Exception ex) {
                typingText = this.getString(R.string.contact_is_typing);
            }

            // The text is wrapped in <i> tags so Html.fromHtml renders the typing line in italics;
            // the same text is then announced for accessibility.
            this.typingView.setText(Html.fromHtml(new StringBuilder().append("<i>").append(typingText).append("</i>").toString()));
            this.typingView.setVisibility(0);
            FragmentActivity activity = this.getActivity();
            TextView typing = this.typingView;
            AccessibilityAnnouncer.announce(activity, typing, typing.getText());
        }
    }

    @Override
    protected final void refreshChatState() {
        // refreshChatState and handleDataChanged both redraw the header; handleDataChanged does it
        // before handing the data to the superclass.
        this.refreshMessages();
    }

    @Override
    public final void handleDataChanged(QueryOptions data) {
        this.refreshMessages();
        super.handleDataChanged(data);
    }

    /**
     * Runs one send. onPreExecute disables the send button, doInBackground sends and records the
     * message, and onPostExecute clears the input. The chat is captured when the task is created,
     * so switching chats mid-send still records the message on the original chat.
     */
    private final class SendMessageTask extends AsyncTask<Editable, Void, QueryOptions> {
        private SingleChatBean chatBean;

        public SendMessageTask(ChatBean chat) {
            this.chatBean = (SingleChatBean) chat;
        }

        private QueryOptions sendMessage(Editable... editables) {
            Logger2.debug(logTag, "XMPPSendMessageTask.doInBackground()#started");
            b_2 chatSession;
            // A session is created on the first send and stored on the chat bean for later sends.
            // If creation returns null, the task returns null and nothing is sent or recorded.
            if (this.chatBean.getChatSession() == null) {
                XmppManager manager = ChatFragment2.this.presenceManager;
                String uri = this.chatBean.getContact().getUri();
                org.jivesoftware.smack.i messageListener = ChatFragment2.this.connection;
                chatSession = manager.getConnection().a(uri, messageListener);
                if (chatSession == null) {
                    Logger2.error(logTag, "Cannot create chat");
                    return null;
                }
                this.chatBean.setChatSession(chatSession);
            } else {
                chatSession = this.chatBean.getChatSession();
            }

            Editable messageText = editables[0];
            String body;

            try {
                // The text goes to HTML and back: Html.toHtml, SmileyText.filterHtml2,
                // HtmlUtils.normalize, trim, then Html.fromHtml. Clearing the spans leaves plain
                // text, and any exception falls back to the raw input text.
                SpannableStringBuilder builder = SpannableStringBuilder.valueOf(Html.fromHtml(
                        HtmlUtils.normalize(SmileyText.filterHtml2(Html.toHtml(messageText))).trim()));
                builder.clearSpans();
                body = builder.toString();
            } catch (Exception ex) {
                body = messageText.toString();
            }

            // The same random UUID is used as the id of the sent packet and of the local record.
            String packetId = UUID.randomUUID().toString();

            try {
                // send the message to the other user
                e message = new e();
                message.d(body);
                message.b(packetId);
                chatSession.a(message);
            } catch (Exception ex) {
                // A send error is only logged; the message is still recorded locally below.
                Logger2.error(Logger2.getTag(this.getClass()), "", ex);
            }

            String sessionId = this.chatBean.getSessionId();
            boolean isReceived = false;
            Logger2.debug(logTag, "addChatRecordNoNotify()#started isReceived=false");
            ChatManager.getInstance();
            // The record is stored with isReceived false, and the other arguments are fixed
            // literals. It then becomes the chat's last message, and both the chat list and the
            // history listeners are notified.
            QueryOptions chatEntry = ChatManager.addChatRecord(sessionId, isReceived, body, packetId, false, null, 0, true);
            this.chatBean.updateLastMessage(chatEntry);
            ChatManager.getInstance().notifyListChanged();
            ChatManager chatManager = ChatManager.getInstance();
            chatManager.notifyChatHistoryChanged2(this.chatBean, chatEntry);
            return chatEntry;
        }

        @Override
        protected final QueryOptions doInBackground(Editable... editables) {
            return this.sendMessage(editables);
        }

        @Override
        protected final void onPreExecute() {
            ChatFragment2.this.sendButton.setEnabled(false);
        }

        @Override
        protected final void onPostExecute(QueryOptions record) {
            String tag = ChatFragment2.logTag;
            Logger2.debug(tag, "XMPPSendMessageTask.onPostExecute()#started");
            // Runs on the UI thread and clears the input whatever record is, including null.
            ChatFragment2.this.messageInput.setText("");
            Logger2.info(ChatFragment2.logTag, "XMPPSendMessageTask.onPostExecute()#finished");
        }
    }
}
