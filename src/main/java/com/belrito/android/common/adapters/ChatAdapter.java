/*
 * Binds a list of chat message records to Android list rows, drawing system notices, incoming
 * balloons and outgoing balloons with three row layouts. The list is sorted by timestamp, and
 * updateGrouping and markTimeGap then write a limit on each record (1 starts a block by one
 * sender, 2 is inside it, 3 ends it) and a pinned flag on each record that begins a new time
 * block. getView reads those values back to pick balloon shapes, dividers, avatars, names and time
 * separators. Tapping a row shows or hides its time through selectedPosition, and long-pressing a
 * message copies its text to the clipboard.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.view.html.HtmlImageGetter;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.model.QueryOptions;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.SmileyText;

import uk.co.hihi.connect.R;

/**
 * Callers must call notifyDataSetChanged after setMessages or addMessage, because neither method
 * does so itself.
 */
public final class ChatAdapter extends BaseAdapter
{
    /**
     * Held while the message list is replaced, appended to or sorted. getCount and getView read
     * the list without taking it.
     */
    private final Object lock = new Object();

    private final Context context;
    /**
     * This is the caller's own list reference. It is sorted in place, and its records get their
     * limit and pinned values rewritten.
     */
    private List<QueryOptions> messages;
    private LayoutInflater inflater;
    /**
     * Adapter position whose time label is expanded, or -1 when none is. getView compares each
     * position with it, so at most one row shows its time.
     */
    private int selectedPosition = -1;
    /**
     * When true, the first incoming message of each block shows the participant name, and unknown
     * guest senders can be named from the group listener.
     */
    private boolean showSenderName;
    /**
     * Set by a long-press copy and cleared on the next touch-down, so the finger lift that ends
     * the long press does not also count as a tap.
     */
    private boolean justCopied = false;

    /**
     * Only used when it is a GroupChatBean, to name and draw initials for guest senders who are
     * not in the roster.
     */
    private ChatBean listener;

    /* Image getter shared by all message bodies. */
    private final HtmlImageGetter imageGetter;

    /**
     * Sorting here also runs updateGrouping and announces the newest message, so the records'
     * grouping fields are set before the first getView.
     */
    public ChatAdapter(Context context, List<QueryOptions> messages, boolean chatHasMultipleSenders)
    {
        this.context = context;
        this.showSenderName = chatHasMultipleSenders;

        imageGetter = new HtmlImageGetter(context);

        synchronized (lock)
        {
            this.messages = messages;
            sortMessages();
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sits on each message text view to suppress the tap that would otherwise follow a long-press
     * copy.
     */
    private View.OnTouchListener messageTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            // Swallowing the lift and clearing pressed state keeps the click handler, and so the
            // time toggle, from running after a copy.
            if (event.getAction() == MotionEvent.ACTION_UP && justCopied)
            {
                justCopied = false;
                v.setPressed(false);
                return true;
            }

            // A new gesture starts, so an earlier copy must no longer block its tap.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                justCopied = false;
            }

            // Hands every other event to the view's normal handling, which is what still fires its
            // click and long-click listeners.
            return v.onTouchEvent(event);
        }
    };

    /**
     * The text view's tag holds the raw message label, set in getView, so the copied text is the
     * original label rather than the rendered HTML.
     */
    private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            if (view instanceof TextView)
            {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText((String) view.getTag());

                Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();

                justCopied = true;
            }

            // Returns true even for non-TextView views, so the long press is always consumed.
            return true;
        }
    };

    /**
     * Three types keep recycled rows apart: 0 system, 1 outgoing, 2 incoming. A convertView of one
     * layout is therefore never handed to another.
     */
    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    /**
     * Hidden records are treated as system notices. Active records are incoming messages, and
     * every other record is outgoing.
     */
    @Override
    public int getItemViewType(int position)
    {
        QueryOptions message = messages.get(position);

        if (message.isHidden())
        {
            return 0;
        }
        else if (message.isActive())
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Set on the whole message row, whose tag is its MessageHolder. It toggles the time label and
     * moves selectedPosition to match.
     */
    private final View.OnClickListener toggleTimeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MessageHolder holder = (MessageHolder) v.getTag();

            if (holder.timeView.getVisibility() != View.VISIBLE)
            {
                holder.timeView.setVisibility(View.VISIBLE);
                selectedPosition = holder.position;
            }
            else
            {
                holder.timeView.setVisibility(View.GONE);
                selectedPosition = -1;
            }

            // Rebinding every visible row is needed because the row that was selected before keeps
            // its time label until getView sees the new selectedPosition.
            notifyDataSetChanged();

            // Scrolling happens only after a new selection, and only when the row's direct parent
            // is a ListView.
            if (selectedPosition != -1 && v.getParent() instanceof ListView)
            {
                ((ListView) v.getParent()).smoothScrollToPosition(selectedPosition);
            }
        }
    };

    /**
     * Stored for later getView calls. A null value turns off guest name lookup.
     */
    public void setListener(ChatBean listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int index)
    {
        return messages.get(index);
    }

    /**
     * Ids are just positions, so they are not stable across sorting or insertion.
     */
    @Override
    public long getItemId(int index)
    {
        return index;
    }

    /**
     * The convertView passed in always matches getItemViewType(position), so its tag can be cast
     * to that type's holder without checks.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MessageHolder holder;
        QueryOptions m = (QueryOptions) getItem(position);

        int type = getItemViewType(position);

        // System notice row. Its text comes either from the record's label or from a string
        // resource chosen by the record's offset.
        if (type == 0)
        {
            SystemMessageHolder systemMessageHolder;

            // A new row is inflated and its views looked up once. A recycled row reuses the holder
            // kept in its tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.chat_system_message_item, parent, false);
                systemMessageHolder = new SystemMessageHolder();
                systemMessageHolder.text = (TextView) convertView.findViewById(R.id.system_message_view);
                systemMessageHolder.icon = (ImageView) convertView.findViewById(R.id.system_sharing_icon);

                convertView.setTag(systemMessageHolder);
            }
            else
            {
                systemMessageHolder = (SystemMessageHolder) convertView.getTag();
            }

            systemMessageHolder.text.setVisibility(View.VISIBLE);

            // The offset chooses the kind of notice. For offsets 1 to 3 the label is a template in
            // which every "%s" is replaced by the localized phrase.
            int offset = m.getOffset();
            String name = m.getLabel();
            String messageToDisplay = "";
            switch (offset)
            {
                case 1:
                    messageToDisplay = name.replace("%s", context.getString(R.string.joined_chat));
                    break;
                case 2:
                    messageToDisplay = name.replace("%s", context.getString(R.string.left_chat));
                    break;
                case 3:
                    messageToDisplay = name.replace("%s", context.getString(R.string.in_chat_with));
                    break;
                case 4:
                    messageToDisplay = context.getString(R.string.share_started);
                    break;
                case 5:
                    messageToDisplay = context.getString(R.string.share_stopped);
                    break;
                case 6:
                    // The label holds the sharing error code
                    int errorCode = Integer.parseInt(name);
                    int messageRes;
                    // Codes 1, 2 and 3 map to their own strings, and any other number gets the
                    // generic error. A label that is not a number makes Integer.parseInt throw
                    // NumberFormatException.
                    switch (errorCode)
                    {
                        case 1:
                            messageRes = R.string.uss_error_404;
                            break;
                        case 2:
                            messageRes = R.string.uss_error_409_already_joined;
                            break;
                        case 3:
                            messageRes = R.string.uss_error_503;
                            break;
                        default:
                            messageRes = R.string.uss_error_generic;
                            break;
                    }

                    messageToDisplay = context.getString(messageRes);
                    break;
                case 7:
                    messageToDisplay = context.getString(R.string.share_error);
                    break;
                // Offsets 0 and anything above 7 show the label itself, which is then read as
                // HTML.
                default:
                    messageToDisplay = name;
                    break;
            }

            systemMessageHolder.text.setText(Html.fromHtml(messageToDisplay));

            // Sharing-related system messages (4 to 7) show the sharing icon
            boolean showIcon = offset == 4
                    || offset == 5
                    || offset == 6
                    || offset == 7;

            // Visibility is set in both branches because recycled rows may still hold the other
            // state.
            if (showIcon)
            {
                systemMessageHolder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                systemMessageHolder.icon.setVisibility(View.GONE);
            }
        }
        else
        {
            // Type 2 gets the incoming layout and type 1 the outgoing one. Type 0 never reaches
            // this branch.
            if (convertView == null)
            {
                if (2 == type)
                {
                    convertView = inflater.inflate(R.layout.chat_incoming_message_item, parent, false);
                }
                else if (1 == type)
                {
                    convertView = inflater.inflate(R.layout.chat_outgoing_message_item, parent, false);
                }

                holder = new MessageHolder();

                holder.timeSeparator = ((TextView) convertView.findViewById(R.id.timeSepartorView));
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.participantName = ((TextView) convertView.findViewById(R.id.chat_participant_name));
                holder.timeView = ((TextView) convertView.findViewById(R.id.chat_messageitem_time));
                holder.messageView = ((TextView) convertView.findViewById(R.id.chatMessage));
                // A tap on the text is passed on to the whole row by PerformClickListener, so
                // tapping the balloon toggles the time just as tapping the row does. Long-press
                // copies the text.
                holder.messageView.setOnTouchListener(messageTouchListener);
                holder.messageView.setOnClickListener(new PerformClickListener(convertView));
                holder.messageView.setOnLongClickListener(copyLongClickListener);
                holder.messageView.setSoundEffectsEnabled(false);
                holder.divider = convertView.findViewById(R.id.chatItemDivider);

                convertView.setTag(holder);
                convertView.setOnClickListener(toggleTimeClickListener);
            }
            else
            {
                holder = (MessageHolder) convertView.getTag();
            }

            // Recorded on every bind because toggleTimeClickListener reads the position from the
            // holder, and recycled rows change position.
            holder.position = position;

            Logger2.e("XMPPChatHistory", "initChatView()");

            String message = m.getLabel();
            // The label is turned into HTML for smileys. Non-breaking space entities are made
            // plain spaces before parsing, and imageGetter supplies the inline images.
            String spanString = SmileyText.strToHtml2(message);
            spanString = spanString.replace("&nbsp;", " ");
            Spanned s = Html.fromHtml(spanString, imageGetter, null);

            // Set message content
            holder.messageView.setText(s);
            // The copy listener reads this tag.
            holder.messageView.setTag(message);

            // Screen readers hear a received or sent prefix followed by the plain text taken from
            // the rendered span.
            String msgText = SmileyText.convertToStr2(context, s);
            String accessoryDesc;

            if (m.isActive())
            {
                accessoryDesc = context.getString(R.string.accessibility_received_message_label) + " " + msgText;
            }
            else
            {
                accessoryDesc = context.getString(R.string.accessibility_sent_message_label) + " " + msgText;
            }

            holder.messageView.setContentDescription(accessoryDesc);

            String dateStr = "";

            // Build the date text when this item is selected or starts a new time block
            if (selectedPosition == position || m.isPinned())
            {
                // The date text is built only for rows that will show it, either as a time
                // separator (pinned) or as the expanded time (selected).
                long timestamp = m.getTimestamp();

                Date messageDate = new Date(timestamp);

                // Check if the message is from today
                boolean isToday = DateUtils.isToday(timestamp);

                // Check if the message is from yesterday
                boolean isYesterday = !isToday && DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS);

                // Check if we are at a message that is less than one week old but not today or yesterday
                boolean isWithinWeek = false;

                if (!isToday && !isYesterday)
                {
                    long now = System.currentTimeMillis();

                    // Only timestamps strictly between one week ago and now count, so a future
                    // timestamp that is not today falls through to the full date format.
                    isWithinWeek = timestamp < now && timestamp > now - DateUtils.WEEK_IN_MILLIS;
                }

                SimpleDateFormat dateFormat;

                // The pattern depends on age and the system 12/24-hour setting. In 24-hour mode a
                // message from today at 14:05 gives the today string followed by ", 14:05". A
                // message from three days ago gives the weekday name and ", 14:05", and an older
                // one gives the day number, full month name and ", 14:05".
                if (isToday || isYesterday)
                {
                    if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance()))
                    {
                        dateFormat = new SimpleDateFormat(", HH:mm");
                    }
                    else
                    {
                        dateFormat = new SimpleDateFormat(", hh:mm a");
                    }
                }
                else
                {
                    if (isWithinWeek)
                    {
                        if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance()))
                        {
                            dateFormat = new SimpleDateFormat("EEEE, HH:mm");
                        }
                        else
                        {
                            dateFormat = new SimpleDateFormat("EEEE, hh:mm a");
                        }
                    }
                    else
                    {
                        if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance()))
                        {
                            dateFormat = new SimpleDateFormat("d MMMM, HH:mm");
                        }
                        else
                        {
                            dateFormat = new SimpleDateFormat("d MMMM, hh:mm a");
                        }
                    }
                }

                // The today and yesterday patterns start with a comma, so the localized word and
                // the time are joined without extra spacing.
                if (isToday)
                {
                    dateStr = context.getString(R.string.string_today) + dateFormat.format(messageDate);
                }
                else if (isYesterday)
                {
                    dateStr = context.getString(R.string.string_yesterday) + dateFormat.format(messageDate);
                }
                else
                {
                    dateStr = dateFormat.format(messageDate);
                }
            }

            // The separator appears only on pinned rows, which start a time block. It uses the
            // dateStr built above.
            if (m.isPinned())
            {
                holder.timeSeparator.setText(dateStr);
                holder.timeSeparator.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.timeSeparator.setVisibility(View.GONE);
            }

            // The expanded time belongs only to the selected row. Every other recycled row has it
            // hidden again.
            if (selectedPosition == position)
            {
                holder.timeView.setText(dateStr);
                holder.timeView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.timeView.setVisibility(View.GONE);
            }

            /* Handling avatars and participant names. */

            boolean showAvatar = false;

            // Outgoing message. Outgoing records all share the empty sender name, so consecutive
            // outgoing messages form one block.
            if (!m.isActive())
            {
                // Outgoing message; limit 1 = first, 2 = middle, otherwise last of a block
                if (m.getLimit() == 1)
                {
                    holder.messageView.setBackgroundResource(R.drawable.outgoing_chat_start_balloon);

                    // The divider marks the start of a sender block, but a pinned row already
                    // shows a time separator, so the divider is hidden there.
                    if (m.isPinned())
                    {
                        holder.divider.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                }
                else if (m.getLimit() == 2)
                {
                    holder.messageView.setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                    holder.divider.setVisibility(View.GONE);
                }
                else
                {
                    holder.messageView.setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                    holder.divider.setVisibility(View.GONE);
                }
            }
            else
            {
                // Incoming message
                String senderJid = m.getName();

                // Incoming start of block. Only here are the avatar and, for multi-sender chats,
                // the participant name shown.
                if (m.getLimit() == 1)
                {
                    showAvatar = true;
                    if (showSenderName)
                    {
                        holder.participantName.setVisibility(View.VISIBLE);
                    }
                    holder.messageView.setBackgroundResource(R.drawable.incoming_chat_start_balloon);
                    if (m.isPinned())
                    {
                        holder.divider.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                }
                else if (m.getLimit() == 2)
                {
                    holder.messageView.setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
                    holder.participantName.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }
                else
                {
                    holder.messageView.setBackgroundResource(R.drawable.incoming_chat_end_balloon);
                    holder.participantName.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }

                // The sender id is looked up among the known contacts. Known contacts get a stored
                // avatar, and unknown ones get a name and an initials or blank avatar.
                if (showAvatar)
                {
                    holder.avatar.setVisibility(View.VISIBLE);
                    ClientCommonApplication ccApp = ClientCommonApplication.getInstance();
                    XmppContactManager presenceManager = ccApp.getRingManager();
                    XmppContact xmppContact = presenceManager.getContact(senderJid);

                    if (xmppContact != null)
                    {
                        holder.avatar.setTag(senderJid);

                        Contact vcardContact = null;

                        String name = "";

                        // The first vCard entry, if any, supplies the display name. Otherwise the
                        // contact's key is used.
                        ArrayList<Contact> contacts = presenceManager.getRoster().getVCardContacts(senderJid);

                        if (contacts != null && !contacts.isEmpty())
                        {
                            vcardContact = contacts.get(0);

                            name = DisplayNames.formatVCardDisplayName(vcardContact);
                        }
                        else
                        {
                            name = xmppContact.getKey();
                        }

                        holder.participantName.setText(name);

                        // vcardContact may still be null here when no vCard was found. The caller
                        // name is then built from the contact alone.
                        String pffn = DisplayNames.formatCallerName(vcardContact, xmppContact);

                        ccApp.getDisplayImageManager().displayAvatar(senderJid, holder.avatar, pffn);
                    }
                    else
                    {
                        String name = "";
                        // A guest occupant of a group chat is named from the listener's stored
                        // guest info, but only when sender names are shown.
                        if (showSenderName && (listener != null) && (listener instanceof GroupChatBean) &&
                            (GroupChatBean.isGuestJid(senderJid)) && ((GroupChatBean)listener).hasGuestInfo(senderJid))
                        {
                            name = DisplayNames.joinNameParts(((GroupChatBean) listener).getGuestOccupant(senderJid));
                            holder.participantName.setText(name);
                            AvatarUtils.setAlternateAvatar(holder.avatar, UiUtils.getInitialsFromName(name));
                            // Returns early, which skips the plain-id naming below. The result is
                            // the same convertView the method would return anyway.
                            return convertView;
                        }
                        // Neither a contact nor guest info is known, so the raw sender id is shown
                        // with a blank initials avatar.
                        holder.participantName.setText(senderJid + " ");
                        AvatarUtils.setAlternateAvatar(holder.avatar, "");
                    }
                }
                else
                {
                    // INVISIBLE rather than GONE keeps the avatar's layout space on rows inside a
                    // block.
                    holder.avatar.setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * Replaces the whole list, clears any expanded time, and re-sorts, which regroups and
     * announces the newest message. Both flags are updated before the list.
     */
    public void setMessages(List<QueryOptions> messages, boolean showSenderName)
    {
        this.showSenderName = showSenderName;
        selectedPosition = -1;

        synchronized (lock)
        {
            this.messages = messages;
            sortMessages();
        }
    }

    /**
     * A message newer than the current last one is appended and only the last two records are
     * regrouped. Any other message, including one with an equal timestamp or one added to an empty
     * list, triggers a full sort and regroup.
     */
    public void addMessage(QueryOptions m)
    {
        synchronized (lock)
        {
            if (!messages.isEmpty())
            {
                QueryOptions lastMessage = messages.get(messages.size() - 1);

                // Strictly newer is required for the fast path, so two messages with the same
                // timestamp go through the full sort.
                if (lastMessage.getTimestamp() < m.getTimestamp())
                {
                    messages.add(m);

                    // markTimeGap also writes m's pinned flag. On a gap of over an hour, m starts
                    // a new block with limit 1 and nothing else below runs.
                    if (!markTimeGap(lastMessage, m))
                    {
                        int lastMessageLimit = lastMessage.getLimit();

                        String sender = getSenderName(m);

                        // Same sender example: the last message from sender A has limit 3 and m
                        // from A arrives five minutes later. The last message becomes 2 (middle)
                        // and m becomes 3 (end). A last message with limit 1 keeps it, so the pair
                        // reads start then end.
                        if (sender.equalsIgnoreCase(getSenderName(lastMessage)))
                        {
                            if (lastMessageLimit == 3)
                            {
                                lastMessage.setLimit(2);
                            }

                            m.setLimit(3);
                        }
                        else
                        {
                            // A different sender closes the previous block: a middle (2) becomes
                            // an end (3), and m opens a new block.
                            if (lastMessageLimit == 2)
                            {
                                lastMessage.setLimit(3);
                            }

                            m.setLimit(1);
                        }
                    }

                    // Only the fast path announces here. The other path announces through
                    // sortMessages.
                    String msgText = m.getLabel();
                    String msgHtml = SmileyText.strToHtml2(m.isActive() ?
                            context.getString(R.string.accessibility_received_message_label) + " " + msgText :
                            context.getString(R.string.accessibility_sent_message_label) + " " + msgText);
                    Spanned msgSpan = Html.fromHtml(msgHtml, imageGetter, null);

                    AccessibilityAnnouncer.announce(context, new View(context), SmileyText.convertToStr2(context, msgSpan));
                    return;
                }
            }

            messages.add(m);
            sortMessages();
        }
    }

    /**
     * Orders messages by ascending timestamp, regroups the whole list, then announces the newest
     * message to accessibility services.
     */
    private void sortMessages()
    {
        Collections.sort(messages, new Comparator<QueryOptions>()
        {
            public int compare(QueryOptions qo1, QueryOptions qo2)
            {
                if (qo1 == null || qo2 == null)
                {
                    return -1;
                }

                if (qo1.getTimestamp() > qo2.getTimestamp())
                {
                    return 1;
                }
                else if (qo1.getTimestamp() < qo2.getTimestamp())
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });

        // Grouping must follow the sort, because it compares each record with its neighbours in
        // list order.
        updateGrouping();

        if (messages.size() > 0)
        {
            QueryOptions lastMessage = messages.get(messages.size() - 1);

            String msgText = lastMessage.getLabel();
            String msgHtml = SmileyText.strToHtml2(lastMessage.isActive() ?
                    context.getString(R.string.accessibility_received_message_label) + " " + msgText :
                    context.getString(R.string.accessibility_sent_message_label) + " " + msgText);
            Spanned msgSpan = Html.fromHtml(msgHtml, imageGetter, null);

            AccessibilityAnnouncer.announce(context, new View(context), SmileyText.convertToStr2(context, msgSpan));
        }
    }

    /**
     * Makes a full pass that sets limit and pinned on every record from its neighbours. A worked
     * case is three incoming messages from sender A one minute apart, which get 1, 2 and 3 and so
     * draw start, middle and end balloons.
     */
    private void updateGrouping()
    {
        if (messages != null && messages.size() > 0)
        {
            QueryOptions firstMessage = messages.get(0);
            // The first message always starts both a time block and a sender block.
            firstMessage.setPinned(true);
            firstMessage.setLimit(1);

            int count = messages.size();
            if (count == 1)
            {
                return;
            }

            // Interior records look at both neighbours. The last record is handled after the loop
            // because it has no next message.
            for (int i = 1; i < count - 1; i++)
            {
                QueryOptions message = messages.get(i);
                QueryOptions previousMessage = messages.get(i - 1);

                /* Previous message sender. */
                String previousSender = getSenderName(previousMessage);

                /* This message sender. */
                String thisSender = getSenderName(message);

                String incSender = getSenderName(messages.get(i + 1));

                // A gap of over an hour makes this record a pinned block start. markTimeGap also
                // turns a previous middle into an end.
                if (markTimeGap(previousMessage, message))
                {
                    continue;
                }

                // A record that continues the previous sender's block is a middle when the next
                // record has the same sender, and an end otherwise. Otherwise it starts a block.
                if (previousSender.equalsIgnoreCase(thisSender))
                {
                    if (incSender.equalsIgnoreCase(thisSender))
                    {
                        message.setLimit(2);
                    }
                    else
                    {
                        message.setLimit(3);
                    }
                }
                else
                {
                    message.setLimit(1);
                }
            }

            // The final record can only end the current block (3) or start a new one (1).
            int offset = count - 2;

            QueryOptions previousMessage = messages.get(offset);
            String previousSender = getSenderName(previousMessage);

            QueryOptions message = messages.get(count - 1);
            String thisSender = getSenderName(message);

            if (markTimeGap(previousMessage, message))
            {
                return;
            }

            if (previousSender.equalsIgnoreCase(thisSender))
            {
                message.setLimit(3);
            }
            else
            {
                message.setLimit(1);
            }
        }
    }

    /**
     * Returns whether more than one hour, 3,600,000 ms, passed since previousMessage. It always
     * overwrites m's pinned flag and, on a gap, makes m a block start and closes the previous
     * block.
     */
    private static boolean markTimeGap(QueryOptions previousMessage, QueryOptions m)
    {
        // The gap must be strictly greater: a message exactly one hour later is still in the same
        // time block.
        boolean current = m.getTimestamp() - previousMessage.getTimestamp() > (60 * 60 * 1000);
        m.setPinned(current);

        if (current)
        {
            m.setLimit(1);
            // A previous record left as a middle would otherwise have no end balloon, so it is
            // turned into an end.
            if (previousMessage.getLimit() == 2)
            {
                previousMessage.setLimit(3);
            }
        }

        return current;
    }

    /**
     * Incoming records use their name and outgoing records use the empty string. Grouping compares
     * these values ignoring case.
     */
    private static String getSenderName(QueryOptions message)
    {
        return message.isActive() ? message.getName() : "";
    }

    /**
     * Cached child views of a message row, kept in the row's tag so recycled rows skip
     * findViewById.
     */
    static final class MessageHolder
    {
        /**
         * Adapter position currently bound to this row. The time toggle reads it.
         */
        int position;

        TextView timeSeparator;
        TextView participantName;
        TextView timeView;
        TextView messageView;
        ImageView avatar;
        View divider;
    }

    /**
     * Cached views of a system notice row.
     */
    static final class SystemMessageHolder
    {
        TextView text;
        ImageView icon;
    }

    /**
     * Forwards a click from the message text to the row it was built with, so the row's own click
     * listener handles it.
     */
    private final class PerformClickListener implements View.OnClickListener
    {
        private View view;

        public PerformClickListener(View view)
        {
            this.view = view;
        }

        @Override
        public void onClick(View v)
        {
            view.performClick();
        }
    }
}
