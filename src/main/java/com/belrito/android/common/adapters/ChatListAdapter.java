package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.view.html.HtmlImageGetter;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DateUtils2;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;
import com.welmelin.android.common.display.SmileyText;

public class ChatListAdapter extends BaseAdapter {

    private static final String logTag = Logger2.getTag(ChatListAdapter.class);

    private ChatBean selectedItem;

    private final HtmlImageGetter imageGetter;

    private Context context;

    private List<ChatBean> items;

    private LayoutInflater inflater;

    private ServerAvatarLoader imageLoader;

    /**
     * Constructor
     * 
     * @param context
     *            The context of class
     * @param items
     *            List of chats
     */
    public ChatListAdapter(Context context, List<ChatBean> items) {
        this.context = context;
        this.items = items;
        this.imageGetter = new HtmlImageGetter(context);
        // The image loader is shared through the application instance.
        this.imageLoader =
            ClientCommonApplication.getInstance().getDisplayImageManager();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger2.debug(logTag, "getView()"
            + " convertView=" + convertView
            + "   position=" + position);
        ChatBean chatBean = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
            ChatListViewHolder viewHolder = new ChatListViewHolder();
            viewHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            viewHolder.statusText = (TextView)convertView.findViewById(R.id.status_text);
            viewHolder.contactName = (TextView)convertView.findViewById(R.id.contactname);
            viewHolder.participantCount =
                (TextView)convertView.findViewById(R.id.participant_count);
            viewHolder.messageText = (TextView)convertView.findViewById(R.id.message_text_view);
            viewHolder.lastMessageTime =
                (TextView)convertView.findViewById(R.id.lastmessage_time);
            viewHolder.ussIcon = (ImageView)convertView.findViewById(R.id.uss_icon);
            viewHolder.msgBadge = (TextView)convertView.findViewById(R.id.msg_badge);
            convertView.setTag(viewHolder);
        }
        ChatListViewHolder holder = (ChatListViewHolder)convertView.getTag();
        initViewData(holder, chatBean);
        // With no selection, selectedItem is null and no row matches.
        if (chatBean.equals(selectedItem)) {
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }
        return convertView;
    }

    /**
     * Reloads the list from ChatManager on every refresh. The list given to the constructor is
     * used only until the first call, and setSelectedItem and clearSelection reload too.
     */
    public void notifyDataSetChanged() {
        items = ChatManager.getInstance().getChats();
        super.notifyDataSetChanged();
    }

    private void initViewData(final ChatListViewHolder holder, final ChatBean chatBean) {

        Logger2.info(logTag, "[simple] initViewData");
        // With a null bean, the recycled row keeps its old content.
        if (chatBean != null) {
            int unreadCount = chatBean.getUnreadCount();
            if (unreadCount > 0) {
                // The shadow is set here and cleared again before this branch ends.
                holder.msgBadge.setShadowLayer(5.0f, 0.0f, 0.0f, 0);
                holder.msgBadge.setVisibility(View.VISIBLE);
                holder.msgBadge.setText(String.valueOf(unreadCount));

                String message = "";
                if (unreadCount > 0) {
                    message += "\n";
                    message +=
                        context.getString(R.string.accessibility_count_new_items, unreadCount,
                            unreadCount == 1 ? context
                                .getString(R.string.accessibility_message) : context
                                .getString(R.string.accessibility_messages));
                }
                holder.msgBadge.setContentDescription(message);
                holder.msgBadge.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            } else {
                holder.msgBadge.setVisibility(View.INVISIBLE);
                holder.msgBadge.setText("");
                holder.msgBadge.setContentDescription("");
            }

            if (chatBean.isShareValid()) {
                holder.ussIcon.setVisibility(View.VISIBLE);
                holder.ussIcon.setContentDescription(context.getString(R.string.share_started));
            } else {
                holder.ussIcon.setVisibility(View.GONE);
                holder.ussIcon.setContentDescription("");
            }

            // 1 is a single chat, 2 is a group chat
            int type = chatBean.getType();
            // For any other type, only the badge and share icon are updated. The rest of the row
            // keeps its recycled content.
            if (1 == type) {
                bindMessageInfo(holder, chatBean);

                Contact vCard = null;
                // Type 1 is expected to be a SingleChatBean; any other class here throws
                // ClassCastException.
                XmppContact contact = ((SingleChatBean)chatBean).getContact();
                ArrayList<Contact> vCards =
                    ClientCommonApplication.getInstance().getRingManager().getVCardManager()
                        .findContactsByJid(contact.getUri());
                // Only the first vCard is used. Without one, the name falls back to the contact
                // key.
                if (vCards != null && !vCards.isEmpty()) {
                    vCard = vCards.get(0);
                } else {
                    vCard = null;
                }
                if (null != vCard) {
                    holder.contactName.setText(DisplayNames.formatVCardDisplayName(vCard));
                } else {
                    holder.contactName.setText(contact.getKey());
                }
                PresenceUtils.bindPresence(contact, holder.statusText);
                String iconUri = contact.getUri();
                // The avatar tag holds the URI being displayed. Group rows clear it or replace it.
                holder.avatar.setTag(iconUri);
                imageLoader.display(iconUri, holder.avatar,
                    DisplayNames.formatCallerName(vCard, contact));
                holder.participantCount.setVisibility(View.GONE);
            } else if (2 == type) {
                bindMessageInfo(holder, chatBean);
                GroupChatBean groupChat = (GroupChatBean)chatBean;
                holder.statusText.setText("");
                holder.contactName.setText(groupChat.getDisplayName());
                holder.avatar.setTag(null);
                if (groupChat.isAdHoc()) {
                    final int primaryColor = R.color.PrimaryButton;
                    holder.avatar.setImageDrawable(PresenceUtils.getPresenceDrawable(
                        R.drawable.avatar_group, primaryColor));
                    final int participants = groupChat.getOccupants().size();
                    // The count is shown only when the room has occupants.
                    if (participants > 0) {
                        holder.participantCount.setText("(" + participants + ")");
                        holder.participantCount.setContentDescription(participants
                            + " "
                            + (participants == 1 ? context
                                .getString(R.string.accessibility_participant) : context
                                .getString(R.string.accessibility_participants)));
                        holder.participantCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.participantCount.setVisibility(View.GONE);
                    }
                } else if (groupChat.isContact()) {
                    String sessionId = groupChat.getSessionId();
                    XmppContact contact =
                        ClientCommonApplication.getInstance().getRingManager()
                            .getContact(sessionId);
                    String iconUri = contact.getUri();
                    holder.avatar.setTag(iconUri);
                    Contact vCard = null;

                    ArrayList<Contact> vCards =
                        ClientCommonApplication.getInstance().getRingManager()
                            .getVCardManager().findContactsByJid(contact.getUri());
                    if (vCards != null && !vCards.isEmpty()) {
                        vCard = vCards.get(0);
                    } else {
                        vCard = null;
                    }
                    imageLoader.display(iconUri, holder.avatar,
                        DisplayNames.formatCallerName(vCard, contact));
                    holder.participantCount.setVisibility(View.GONE);
                } else if (groupChat.isOwnRoom()) {
                    ClientCommonApplication.getInstance().getDataManager()
                        .applyNormal(holder.avatar);
                } else if (groupChat.isPersistent()) {
                    final int primaryColor = R.color.PrimaryButton;
                    holder.avatar.setImageDrawable(PresenceUtils.getPresenceDrawable(
                        R.drawable.avatar_room_public, primaryColor));
                    holder.participantCount.setVisibility(View.GONE);
                }
                // The joined mark is shown only when the room has a multi-user chat that is joined
                // and the SIP profile is active. INVISIBLE keeps the row layout steady.
                if (groupChat.getRoom().getMultiUserChat() != null
                    && groupChat.getRoom().getMultiUserChat().b()
                    && ClientCommonApplication.getInstance().isSipProfileActive()) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        PresenceUtils.getPresenceDrawable(R.drawable.chat_room_joined,
                            R.color.SymbolicGreen), null);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else {
                    holder.statusText.setVisibility(View.INVISIBLE);
                }
            }

        }

    }

    private void bindMessageInfo(ChatListViewHolder holder, ChatBean chatBean) {
        String lastMessageText = chatBean.getLastMessage();
        // An empty or null last message also hides the time.
        if (TextUtils.isEmpty(lastMessageText)) {
            holder.messageText.setText("");
            holder.messageText.setContentDescription("");
            holder.lastMessageTime.setVisibility(View.GONE);
            holder.lastMessageTime.setText("");
        } else {
            // check if a message contains html markup
            String processedText = SmileyText.strToHtml2(lastMessageText);
            // The same HTML is parsed twice: once for display, once for the spoken description
            // built by convertToStr2.
            holder.messageText.setText(Html.fromHtml(processedText, imageGetter, null));
            processedText =
                SmileyText.convertToStr2(context,
                    Html.fromHtml(processedText, imageGetter, null));
            // The "last message" prefix is added only when there is spoken text.
            if (!TextUtils.isEmpty(processedText)) {
                processedText =
                    context.getString(R.string.accessibility_lastmessage) + " " + processedText;
            }
            holder.messageText.setContentDescription(processedText);

            Date timestamp = chatBean.getTimestamp();
            if (timestamp != null) {
                long daysSpentFromLastMessage = DateUtils2.daysSince(timestamp);
                StringBuilder dateTimeText = new StringBuilder();
                // Messages from 0 days ago show a short time; older ones show a short date, in the
                // default locale.
                if (daysSpentFromLastMessage == 0) {
                    dateTimeText
                        .append(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                            timestamp));
                } else {
                    dateTimeText
                        .append(DateFormat.getDateInstance(DateFormat.SHORT).format(
                            timestamp));
                }
                holder.lastMessageTime.setVisibility(View.VISIBLE);
                holder.lastMessageTime.setText(dateTimeText.toString());
            } else {
                holder.lastMessageTime.setVisibility(View.GONE);
                holder.lastMessageTime.setText("");
            }
        }
    }

    /**
     * Sets selected items
     * 
     * @param chat
     *            Selected chat
     */
    public final void setSelectedItem(ChatBean chat) {
        selectedItem = chat;
        notifyDataSetChanged();
    }

    /**
     * Clears selection
     */
    public final void clearSelection() {
        selectedItem = null;
        notifyDataSetChanged();
    }

    /**
     * Private class that stores view items for each list item
     * 
     */
    static final class ChatListViewHolder {
        ImageView avatar;

        TextView statusText;

        TextView contactName;

        TextView participantCount;

        TextView messageText;

        TextView lastMessageTime;

        ImageView ussIcon;

        TextView msgBadge;
    }
}
