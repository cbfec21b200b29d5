/*
 * Shows one conversation and mostly handles group chats. It binds a ChatBean, loads its records
 * into a ChatAdapter, sends typed text to the group room, and shows participants in a dialog.
 * bindChat swaps the shown chat only when the session id changes; it then marks messages read and
 * registers the chat as current with ChatManager. refreshConversation and the participants menu
 * item query the room on new threads and return to the UI thread with runOnUiThread before
 * touching views or the adapter. The inherited chat field is the shared state; leaving a
 * conversation sets it to null, so worker code reads it into a local first.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.account.ContextMenuHelper;
import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapters.ChatAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listeners.ContactActionHandler;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.view.chat.ChatActivityCallback;
import com.belrito.android.contacts.BuddyListAdapter;
import com.belrito.android.contacts.RoomMember;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.support.HtmlUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.model.QueryOptions;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.SmileyText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Fills the hooks of AbstractChatFragment for the chat screen; the typing-state and send-timeout
 * hooks are left empty, so this screen keeps neither.
 */
public class ChatFragment extends AbstractChatFragment
{

    /**
     * Log tag built by Logger2 and passed to every log call in this class.
     */
    static final String TAG = Logger2.tagFor(ChatFragment.class);

    /**
     * Signed-in user's JID. It is used to skip the user in occupant lists, to check owner and
     * moderator roles, and as the sender on room packets. It is set only in onCreate, so the
     * methods that read it depend on onCreate having run first.
     */
    String currentUserJid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read once when the fragment is created, so later reads of the field do not see a change
        // in settings; postMemberNotice still reads the settings directly.
        currentUserJid = ClientCommonApplication.getInstance().getSettings().getUserJid();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Repaints the group header each time the fragment returns to the foreground, so role or
        // room-type changes made while it was hidden show up.
        refreshChatState();
    }

    /**
     * Refreshes conversation.
     */
    public final void refreshConversation()
    {
        // The header is refreshed first, so it updates even when the connection check below fails.
        refreshChatState();

        // While the SIP profile is inactive, only a toast is shown and no member notice is
        // attempted; refreshMessages still runs after either branch.
        if (!ClientCommonApplication.getInstance().isSipProfileActive())
        {
            ToastHelper.show(appContext, getString(R.string.connectionlost));
        }
        else
        {
            // The room queries in postMemberNotice run off the UI thread; that method posts its
            // adapter update back with runOnUiThread.
            Thread t = new Thread()
            {
                public void run()
                {
                    postMemberNotice();
                }
            };
            t.start();
        }

        // In this class refreshMessages only hides the presence view.
        refreshMessages();
    }

    /**
     * Makes chatBean the shown conversation. When offline it returns before binding, so the
     * activity is not notified either. If the session id matches the current chat, only the
     * adapter is redrawn. Otherwise the field is replaced, input cleared, records loaded, messages
     * marked read, the adapter refilled or created, the list scrolled to its end and ChatManager
     * told of the new current chat. In both cases an attached ChatActivityCallback activity then
     * gets onChatSelected.
     */
    @Override
    protected final void bindChat(final ChatBean chatBean)
    {
        Logger2.debug(TAG, "setChatBean()#started");

        if (!ClientCommonApplication.getInstance().isSipProfileActive())
        {
            Toast.makeText(appContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            return;
        }

        ChatManager chatManager = ChatManager.getInstance();
        // Compares session ids rather than objects, so a new ChatBean for the same session neither
        // reloads history nor clears typed text. chatBean must not be null, because getSessionId
        // is called on it.
        if (chat != null && chat.getSessionId().equals(chatBean.getSessionId()))
        {
            // skip chat load if it's the same chat
            if (chatAdapter != null)
            {
                chatAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            // The field is assigned before getChatRecords, markMessagesRead and setListener, which
            // all work from it.
            this.chat = chatBean;
            // Clears any draft so text typed for the previous chat does not carry over to this
            // one.
            messageInput.setText("");

            List<QueryOptions> lst = ChatManager.getInstance().getChatRecords(chat);

            markMessagesRead(null);

            // An existing adapter is reused: it is given the new list, pointed at the new chat as
            // listener, redrawn, and an empty message 0 is sent to uiHandler.
            if (chatAdapter != null)
            {
                chatAdapter.setMessages(lst, true);
                chatAdapter.setListener(chat);
                chatAdapter.notifyDataSetChanged();
                uiHandler.sendEmptyMessage(0);
            }
            else
            {
                // On the first bind the adapter is created and attached to the message list.
                chatAdapter = new ChatAdapter(getActivity(), lst, true);
                chatAdapter.setListener(chat);
                messageList.setAdapter(chatAdapter);
            }

            // The item count is one past the last index, e.g. 20 records give setSelection(20),
            // which aims the list at its newest end.
            int previousItemCount = chatAdapter.getCount();
            messageList.setSelection(previousItemCount);

            // ChatManager learns the current chat before its listeners are notified, so they see
            // the new chat when the list changes.
            chatManager.setCurrentChat2(chat);

            chatManager.notifyListChanged();
        }

        FragmentActivity fa = getActivity();
        // Runs on both branches; the cast is guarded, so activities that do not implement
        // ChatActivityCallback are simply skipped.
        if (fa != null && !isDetached() && fa instanceof ChatActivityCallback)
        {
            ChatActivityCallback c = (ChatActivityCallback) fa;
            c.onChatSelected(chatBean);
        }

        Logger2.info(TAG, "setChatBean()#finished");
    }

    /**
     * Called on a worker thread from refreshConversation, under the fragment's own monitor so two
     * runs do not interleave. For a group chat it copies room occupants into the GroupChatBean
     * through addParticipant. The first time per chat (while isJoinRequested is false) it builds
     * an HTML notice naming the other occupants, saves it as a message and appends it to the
     * adapter on the UI thread. It does nothing when detached, without an activity, or for a
     * non-group chat.
     */
    final void postMemberNotice()
    {
        synchronized (this)
        {
            final Activity activity = getActivity();
            if (!isDetached() && activity != null)
            {
                // The field is read once into a local, so the type check and the cast below use
                // the same object.
                final ChatBean current = chat;
                if (!(current instanceof GroupChatBean))
                {
                    return;
                }

                final GroupChatBean groupChat = (GroupChatBean) current;

                // Both room queries below swallow their exceptions and leave null, which lets the
                // branches that follow fall back from the occupant info list to the name iterator.
                org.jivesoftware.a.b.e room = groupChat.getRoom().getMultiUserChat();
                Collection<org.jivesoftware.a.b.f> occupantInfo = null;
                Iterator<String> occupants = null;
                try
                {
                    occupantInfo = room.f();
                }
                catch (Exception e1)
                {
                }

                try
                {
                    occupants = room.e();
                }
                catch (Exception e1)
                {
                }

                // The occupant info list is used if it has entries; the name iterator is used only
                // when that list is null or empty.
                if (occupantInfo != null && !occupantInfo.isEmpty())
                {
                    for (org.jivesoftware.a.b.f info : occupantInfo)
                    {
                        addParticipant(groupChat, room, info.a());
                    }
                }
                else if (occupants != null)
                {
                    // if occupant info wasn't successfully retrieved use occupants list
                    for (Iterator<String> it = room.e(); it.hasNext(); )
                    {
                        String occupant = it.next();
                        addParticipant(groupChat, room, occupant);
                    }
                }

                // isJoinRequested together with markJoinRequested below limits the notice to one
                // attempt per GroupChatBean.
                if (!groupChat.isJoinRequested())
                {
                    // The field is checked again here rather than the local; if chat was cleared
                    // in the meantime, no notice is built and markJoinRequested is not reached.
                    if (chat == null || !(chat instanceof GroupChatBean))
                    {
                        return;
                    }

                    StringBuilder sb = new StringBuilder();
                    // The notice starts with a literal %s followed by an opening bold tag, and
                    // each name goes inside the bold part.
                    sb.append("%s <b>");
                    // Stays true until at least one occupant other than the user is appended, so a
                    // room holding only the user gets no notice.
                    boolean single = true;
                    ArrayList<String> lst = groupChat.getOccupants();

                    for (int i = 0; i < lst.size(); i++)
                    {
                        String jid = lst.get(i);

                        // The user's own JID is skipped, so only other people are named.
                        if (!ClientCommonApplication.getInstance().getSettings().getUserJid().equals(jid))
                        {
                            XmppContact contact = ClientCommonApplication.getInstance().getRingManager().getContact(jid);
                            String displayName = jid;

                            // The name is resolved in this order: first directory match, then the
                            // ring manager contact's key, then the stored guest name parts for
                            // guest JIDs, otherwise the raw JID.
                            ArrayList<Contact> foundContacts = ClientCommonApplication.getInstance().getRingManager().getDirectory()
                                    .findContacts(jid);

                            if (foundContacts != null && !foundContacts.isEmpty())
                            {
                                displayName = DisplayNames.getDisplayName(foundContacts.get(0));
                            }
                            else if (contact != null)
                            {
                                displayName = contact.getKey();
                            }
                            else if (GroupChatBean.isGuestJid(jid) && groupChat.hasGuestInfo(jid))
                            {
                                displayName = DisplayNames.joinNameParts(groupChat.getGuestOccupant(jid));
                            }

                            sb.append(displayName);
                            sb.append(", ");
                            single = false;
                        }
                    }
                    // Marked before the single check, so a chat whose room held only the user
                    // never gets a notice on later calls either.
                    groupChat.markJoinRequested();

                    if (!single)
                    {
                        // Drops the trailing separator: for Ann and Bob, "%s <b>Ann, Bob, "
                        // becomes "%s <b>Ann, Bob" and is then closed with the end tag.
                        sb.delete(sb.length() - 2, sb.length());
                        sb.append("</b>");
                        // A new packet is created here only so that its a() value can be passed to
                        // createMessage.
                        org.jivesoftware.smack.c.e packet = new org.jivesoftware.smack.c.e();
                        String threadId = groupChat.getSessionId();
                        ClientCommonApplication.getInstance().getSipManager();
                        final QueryOptions message = XmppManager.createMessage(sb.toString(), threadId, true, null, packet.a(),
                                true, 3, false);
                        // The notice is saved through the SIP manager before it is shown, so it is
                        // stored whether or not the UI post below runs.
                        ClientCommonApplication.getInstance().getSipManager().saveMessage(message);

                        // The adapter is changed only on the UI thread, because this method runs
                        // on a worker thread.
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                chatAdapter.addMessage(message);
                                chatAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds one occupant string to the GroupChatBean unless it contains the user's JID. If the
     * string contains room.a(), everything up to one character past that value is cut off. For
     * room.a() "team@conf" and occupant "team@conf/ann", index is 0 + 9 + 1 = 10, leaving "ann".
     * Each added occupant also triggers refreshChatState, which posts a header repaint to the UI
     * thread.
     */
    private void addParticipant(GroupChatBean groupChat, org.jivesoftware.a.b.e room, String occupant)
    {
        // contains rather than equals, so any occupant string that includes the user's JID, such
        // as one with a suffix, is skipped.
        if (!occupant.contains(currentUserJid))
        {
            if (occupant.contains(room.a()))
            {
                int index = occupant.indexOf(room.a()) + room.a().length() + 1;
                occupant = occupant.substring(index);
            }

            groupChat.addOccupant(occupant);
            refreshChatState();
        }
    }

    /**
     * Marks unread messages read, then returns the current records for chat from ChatManager.
     */
    @Override
    public final List<QueryOptions> loadChatItems()
    {
        // Mark unread as read
        markMessagesRead(null);

        List<QueryOptions> lst = ChatManager.getInstance().getChatRecords(chat);
        return lst;
    }

    /**
     * The send button sends text only for group chats, after checking the connection and rejecting
     * empty input; any other view goes to the base class.
     */
    @Override
    public void onClick(View v)
    {
        if (v == sendButton)
        {
            // Smileys are hidden first, so the panel closes even when the send is refused below.
            hideSmileys();

            // When offline it returns before reading the input, so the typed text stays in place.
            if (!ClientCommonApplication.getInstance().isSipProfileActive())
            {
                Toast.makeText(appContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                return;
            }

            Editable text = messageInput.getText();
            String message = text.toString();

            // The empty check runs on the raw input, before the HTML cleanup below.
            if (TextUtils.isEmpty(message)) {
                String chatSendEmptyMessageStr = getString(R.string.chat_send_message_null);
                Toast.makeText(appContext, chatSendEmptyMessageStr, Toast.LENGTH_SHORT).show();
                return;
            }
            // The input goes to HTML, has its smiley HTML filtered and cleaned, is trimmed, then
            // is parsed back with all spans cleared to give plain text. If any step throws,
            // message keeps the raw input text.
            try
            {
                String msg = Html.toHtml(text);
                msg = SmileyText.filterHtml2(msg);
                msg = HtmlUtils.cleanHtml(msg);
                msg = msg.trim();

                SpannableStringBuilder sb = SpannableStringBuilder.valueOf(Html.fromHtml(msg));
                sb.clearSpans();
                message = sb.toString();
            }
            catch (Exception e)
            {
            }

            // Only the GroupChatBean case has code here; for any other chat, or when chat is null,
            // nothing is sent and the input is kept.
            if (chat != null)
            {
                if (chat instanceof GroupChatBean)
                {
                    // The input is cleared before sending, so the text is gone even if the send
                    // below throws.
                    messageInput.setText("");

                    try
                    {
                        GroupChatBean chatInstance = (GroupChatBean) chat;

                        org.jivesoftware.a.b.e room = chatInstance.getRoom().getMultiUserChat();

                        // With no room object yet, the chat is queued with ChatManager, the text
                        // is kept as a pending invite, the chat is closed, and presenceManager is
                        // asked for the group chat by its session id.
                        if (room == null)
                        {
                            // queue invitation
                            ChatManager.getInstance().addPendingGroupChat(
                                    (GroupChatBean) chat);
                            ((GroupChatBean) chat).addPendingInvite(message);
                            ChatManager.getInstance().closeChat2(chat);
                            presenceManager.requestGroupChat(((GroupChatBean) chat).getSessionId());
                        }
                        else
                        {
                            // Send message directly to the room
                            ((GroupChatBean) chat).addPendingInvite(message);
                            // With a room, the text is also recorded through addPendingInvite. A
                            // groupchat-type packet is then built from room.a(), given the text
                            // and the user's JID, and passed to room.a(packet).
                            org.jivesoftware.smack.c.e packet = new org.jivesoftware.smack.c.e(
                                    room.a(),
                                    org.jivesoftware.smack.c.e.b.groupchat);
                            packet.d(message);
                            packet.a_(org.jivesoftware.smack.f.g.a(currentUserJid));
                            room.a(packet);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure in either branch is logged with an empty message and the
                        // send is dropped.
                        Logger2.logError(TAG, "", e);
                    }
                }
            }
        }
        else
        {
            // Other clickable views are left to the base class.
            super.onClick(v);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Menu items are set up from the current chat each time the menu is prepared, so they
        // follow chat switches.
        ContextMenuHelper.prepareMenu(menu, chat, false, appContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ContextMenuHelper gets the item first; only items it does not handle reach the leave and
        // participants branches.
        if (!ContextMenuHelper.handleMenuItem(item, chat, getActivity()))
        {
            if (item.getItemId() == R.id.leave_conversation)
            {
                Logger2.warn(TAG, "onOptionsItemSelected# leave_conversation");

                // The chat is closed and passed to the listener before the field is cleared,
                // because the listener needs the bean.
                ChatManager.getInstance().closeChat2(chat);

                FragmentActivity fa = getActivity();

                if (fa instanceof ContactActionListener && chat instanceof GroupChatBean)
                {
                    ContactActionListener listener = (ContactActionListener) fa;
                    listener.onLeaveGroupChat((GroupChatBean) chat);
                }
                // From here on, refreshChatState and worker threads find chat null and do nothing.
                chat = null;
                return true;
            }
            else if (item.getItemId() == R.id.action_participants_view)
            {
                // The room queries run on a worker thread; the dialog is built back on the UI
                // thread.
                Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        // Runs on a worker thread and reads the chat field once, because the leave
                        // action sets it to null on the UI thread.
                        final ChatBean chat = ChatFragment.this.chat;
                        if (chat != null && chat instanceof GroupChatBean)
                        {
                            org.jivesoftware.a.b.e room = ((GroupChatBean) chat).getRoom().getMultiUserChat();
                            Collection<org.jivesoftware.a.b.f> occupants = null;
                            Iterator<String> occupantNames = null;

                            // Full occupant info is requested only when the user owns the room;
                            // otherwise the name iterator or the stored occupants are used.
                            if (((GroupChatBean) chat).isOwner(currentUserJid))
                            {
                                try
                                {
                                    occupants = room.f();
                                }
                                catch (Exception e)
                                {
                                    Logger2.logError(TAG, "", e);
                                }
                            }

                            try
                            {
                                occupantNames = room.e();
                            }
                            catch (Exception e)
                            {
                                Logger2.logError(TAG, "", e);
                            }
                            final ArrayList<RoomMember> members = new ArrayList<RoomMember>();

                            // Three sources in order: non-empty occupant info, then the name
                            // iterator with self skipped and the room prefix stripped as in
                            // addParticipant, then the occupants stored on the bean.
                            if (occupants != null && !occupants.isEmpty())
                            {
                                for (Iterator<org.jivesoftware.a.b.f> i = occupants.iterator(); i.hasNext(); )
                                {
                                    org.jivesoftware.a.b.f occupant = i.next();
                                    DisplayNames.addParticipant((GroupChatBean) chat, members,
                                            occupant.a());
                                }
                            }
                            else if (occupantNames != null)
                            {
                                // if occupant info wasn't successfully retrieved use occupants list
                                for (Iterator<String> it = room.e(); it.hasNext(); )
                                {
                                    String occupant = it.next();

                                    if (!occupant.contains(currentUserJid))
                                    {
                                        if (occupant.contains(room.a()))
                                        {
                                            int index = occupant.indexOf(room.a()) + room.a().length() + 1;
                                            occupant = occupant.substring(index);
                                        }
                                        DisplayNames.addParticipant((GroupChatBean) chat, members, occupant);
                                    }
                                }
                            }
                            else
                            {
                                for (String occupant : ((GroupChatBean) chat).getOccupants())
                                {
                                    DisplayNames.addParticipant((GroupChatBean) chat, members, occupant);
                                }
                            }

                            // Members are sorted before the adapter is built, and the click
                            // handler indexes the same list.
                            DisplayNames.sortParticipants(members);

                            FragmentActivity fa = getActivity();
                            // The attach check comes after the slow queries, since the fragment
                            // may have been detached while they ran.
                            if (fa != null && !isDetached())
                            {
                                final Activity activity = fa;
                                activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        final BuddyListAdapter adapter = new BuddyListAdapter(activity, members, false);

                                        FrameLayout layout = new FrameLayout(activity);

                                        final ListView view = new ListView(activity);
                                        view.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                                        view.setDividerHeight(1);
                                        view.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                                        view.setAdapter(adapter);

                                        // The "no participants" text sits in the same FrameLayout;
                                        // setEmptyView below makes the list show it when members
                                        // is empty.
                                        final TextView emptyView = new TextView(activity);
                                        emptyView.setTextAppearance(activity, R.style.TextAppearance_DialogMessage);
                                        emptyView.setText(R.string.no_participants);

                                        layout.addView(view);

                                        int offset = CommonUtils.getDimensionPixelSize(activity, R.dimen.viewOffsetMedium);
                                        emptyView.setPadding(offset, offset, offset, offset);

                                        layout.addView(emptyView);

                                        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
                                        builder.setTitle(R.string.btn_manage_conference_value).setCustomView(layout).setPositiveButton(R.string.call_ok, null);

                                        final CustomDialog dialog = builder.create();

                                        view.setEmptyView(emptyView);

                                        view.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
                                            {
                                                // position indexes members, the list the adapter
                                                // shows, so it picks the tapped participant.
                                                final String jid = members.get(position).getJid();

                                                ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
                                                final ArrayList<Integer> actionIds = new ArrayList<Integer>();

                                                // Dismiss is offered to the room owner, or to a
                                                // moderator when the target is not an owner. Action
                                                // ids are 0 for dismiss and 1 for profile.
                                                if (((GroupChatBean) chat).isOwner(currentUserJid)
                                                        || (((GroupChatBean) chat).isModerator(currentUserJid) && !((GroupChatBean) chat)
                                                        .isOwner(jid)))
                                                {
                                                    actionList.add(new ActionItem(getString(R.string.group_chat_participant_dismiss), 0));
                                                    actionIds.add(0);
                                                }
                                                // Profile is not offered for guest JIDs; a
                                                // non-moderator tapping a guest gets no actions, and
                                                // so no dialog.
                                                if (!GroupChatBean.isGuestJid(jid))
                                                {
                                                    actionList.add(new ActionItem(getString(R.string.view_profile), 1));
                                                    actionIds.add(1);
                                                }

                                                if (actionList.size() > 0)
                                                {
                                                    ActionItem[] actions = new ActionItem[actionList.size()];
                                                    for (int a = 0; a < actions.length; a++)
                                                    {
                                                        actions[a] = actionList.get(a);
                                                    }

                                                    ItemListAdapter actionListAdapter = new ItemListAdapter(activity, actionList);

                                                    ListView actionView = new ListView(activity);
                                                    actionView.setDivider(ContextCompat
                                                            .getDrawable(activity,
                                                                    R.color.Separators));
                                                    actionView.setDividerHeight(1);
                                                    actionView.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));

                                                    actionView.setAdapter(actionListAdapter);

                                                    CustomDialog.DialogBuilder optionsBuilder = new CustomDialog.DialogBuilder(activity);
                                                    optionsBuilder.setTitle(
                                                            R.string.group_chat_participant_options)
                                                            .setNegativeButton(R.string.call_cancel,
                                                                    null)
                                                            .setCustomView(actionView)
                                                            .setCancelable(true)
                                                            .setCanceledOnTouchOutside();

                                                    final CustomDialog optionsDialog = optionsBuilder
                                                            .create();

                                                    actionView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                                    {
                                                        @Override
                                                        public void onItemClick(
                                                                AdapterView<?> parent,
                                                                View v, int actionPosition, long id)
                                                        {
                                                            // Rows vary, so actionIds maps a row to its action:
                                                            // with only the profile offered, row 0 maps to id 1.
                                                            final int action = actionIds.get(actionPosition);
                                                            if (action == 0)
                                                            {
                                                                try
                                                                {
                                                                    // dismiss participant
                                                                    ((GroupChatBean) chat).getRoom().getMultiUserChat()
                                                                            .b(jid, "kicked");
                                                                    // The row is removed locally only after the kick
                                                                    // call returns; if it throws, the error is logged
                                                                    // and the list is kept.
                                                                    members.remove(position);
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    Logger2.logError(TAG, "", e);
                                                                }
                                                            }
                                                            else if (action == 1)
                                                            {
                                                                // go to profile
                                                                XmppContact contact = ClientCommonApplication.getInstance().getRingManager().getContact(jid);
                                                                // A contact not known to the ring manager is made
                                                                // from the JID, so the profile can still open.
                                                                if (contact == null)
                                                                {
                                                                    ClientCommonApplication.getInstance().getRingManager();
                                                                    contact = XmppContactManager.createContactByJid(jid);
                                                                }
                                                                if (activity instanceof ContactActionHandler)
                                                                {
                                                                    ContactActionHandler listener = (ContactActionHandler) activity;
                                                                    listener.showProfile(contact);
                                                                }
                                                                // Opening a profile also closes the participants
                                                                // dialog; a dismiss leaves it open for further
                                                                // actions.
                                                                dialog.dismiss();
                                                            }
                                                            // The options dialog is closed after either action.
                                                            optionsDialog.dismiss();
                                                        }
                                                    });

                                                    optionsDialog.show();
                                                }
                                            }
                                        });
                                        // Showing a dialog on a finishing activity is skipped.
                                        if (!activity.isFinishing())
                                        {
                                            dialog.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                };

                t.start();
            }
        }

        // The leave path returns true; the participants path starts its thread and then falls
        // through to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only hides the presence view; messages reach the list through the adapter.
     */
    @Override
    protected final void refreshMessages()
    {
        if (presenceView != null)
        {
            presenceView.setVisibility(View.GONE);
        }
    }

    /**
     * Repaints the group header: display name, role badge, room-type icon and, on tablets, the
     * MainActivity header. It does nothing for a null or non-group chat or when detached. Work is
     * posted with runOnUiThread, so it can be called from worker threads such as
     * postMemberNotice's.
     */
    @Override
    protected final void refreshChatState()
    {
        if (chat != null && chat instanceof GroupChatBean)
        {
            final GroupChatBean groupChat = (GroupChatBean) chat;
            final FragmentActivity fa = getActivity();
            if (!isDetached() && fa != null)
            {
                fa.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        String displayName = groupChat.getDisplayName();
                        displayNameView.setText(displayName);

                        // An owner badge is shown only when the room is not the user's own room, a
                        // moderator badge otherwise, and none for other users; -1 means no image
                        // is set and is passed as-is to the tablet header.
                        int badgeId = -1;
                        if (groupChat.isOwner(currentUserJid) && !groupChat.isOwnRoom())
                        {
                            badgeId = R.drawable.badge_owner;
                            roleBadge.setVisibility(View.VISIBLE);
                        }
                        else if (groupChat.isModerator(currentUserJid))
                        {
                            badgeId = R.drawable.badge_moderator;
                            roleBadge.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            roleBadge.setVisibility(View.GONE);
                        }

                        if (badgeId != -1)
                        {
                            roleBadge.setImageResource(badgeId);
                        }

                        // Icon order: ad hoc rooms get the group icon, then own rooms get the user
                        // icon, then persistent rooms the public icon, otherwise the group icon.
                        // The own-room case also hides the role badge.
                        int roomTypeIconId = -1;
                        if (groupChat.isAdHoc())
                        {
                            roomTypeIconId = R.drawable.room_type_group;
                        }
                        else if (groupChat.isOwnRoom())
                        {
                            roomTypeIconId = R.drawable.room_type_user;
                            roleBadge.setVisibility(View.GONE);
                        }
                        else if (groupChat.isPersistent())
                        {
                            roomTypeIconId = R.drawable.room_type_public;
                        }
                        else
                        {
                            roomTypeIconId = R.drawable.room_type_group;
                        }

                        roomTypeIcon.setVisibility(View.VISIBLE);
                        roomTypeIcon.setImageResource(roomTypeIconId);

                        // On a tablet layout inside MainActivity, the header also gets the title
                        // and badge, with presence and count cleared.
                        if (ClientCommonApplication.getInstance().isTabletLayout() && fa instanceof MainActivity)
                        {
                            ((MainActivity) fa).showHeaderPresence((XmppContact) null);
                            ((MainActivity) fa).setHeaderBadge(badgeId);
                            ((MainActivity) fa).setHeaderTitle(displayName);
                            ((MainActivity) fa).setHeaderCount("");
                        }

                        // The display name view is invalidated and relaid out so the new text and
                        // any resize take effect.
                        displayNameView.invalidate();
                        displayNameView.requestLayout();
                    }
                });
            }
        }
    }

    /**
     * This fragment shows no typing state.
     */
    @Override
    protected final void showTypingState()
    {
    }

    /**
     * No send-timeout handling is done here.
     */
    @Override
    protected final void onSendTimeout()
    {
    }

    /**
     * Send timeouts are not started by this fragment.
     */
    @Override
    protected final void startSendTimeout()
    {
    }
}
