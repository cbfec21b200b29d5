/*
 * Merges two sources into one list: pending guest invitations come first, then the room members.
 * getCount adds the two sizes, and getItem maps a position to an invitation index or to a member
 * index shifted by the invitation count. getView binds a member row with avatar, optional
 * presence, nick and participant badge. A guest row instead gets an initials avatar and accept and
 * decline buttons that queue the answer through the sip manager. setInvitations replaces the stack
 * and redraws, while the member list is fixed at construction.
 */
package com.belrito.android.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Stack;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.helpers.UiUtils;
import com.belrito.xmpp.android.conference.GuestQueryExtension;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

/**
 * Holds the lists of Group Chat's buddies that will be displayed.
 */
public final class ChatListAdapter extends BaseAdapter
{
    private List<RoomMember> items;
    /**
     * Null until setInvitations is called; null and empty are treated alike in getCount and
     * getItem.
     */
    private Stack<GuestQueryExtension> invitations;
    private LayoutInflater inflater;

    private ServerAvatarLoader imageLoader;

    /**
     * Cached child views for one row, stored as the row's tag and shared by member and guest rows.
     */
    private static final class ChatHolder
    {
        ImageView avatar;
        TextView statusText;
        TextView contactName;
        TextView messageText;
        View guestButtons;
        View acceptButton;
        View declineButton;
    }

    /**
     * @param participants the participants
     */
    public ChatListAdapter(Context ctx, List<RoomMember> participants)
    {
        this.items = participants;
        this.imageLoader = ClientCommonApplication.getInstance().getDisplayImageManager();
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // The item is read first because its runtime type decides which of the two bindings runs.
        Object item = getItem(position);

        // Both new and recycled rows then read the holder back from the tag.
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.chatlist_item, parent, false);
            ChatHolder holder = new ChatHolder();
            holder.messageText = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            holder.contactName = (TextView) convertView.findViewById(R.id.contactname);
            holder.guestButtons = convertView.findViewById(R.id.guest_buttons);
            holder.acceptButton = convertView.findViewById(R.id.guest_accept);
            holder.declineButton = convertView.findViewById(R.id.guest_decline);
            convertView.setTag(holder);
        }

        ChatHolder holder = (ChatHolder) convertView.getTag();

        if (item instanceof RoomMember)
        {
            RoomMember member = (RoomMember) item;
            String jid = member.getJid();
            holder.avatar.setTag(jid);
            this.imageLoader.display(jid, holder.avatar, DisplayNames.formatParticipantName(member));

            // Members without a contact hide the status view, because a recycled row may still
            // show another member's presence.
            if (member.hasContact())
            {
                PresenceUtils.bindPresence(member.getContact(), holder.statusText);

            }
            else
            {
                holder.statusText.setVisibility(View.GONE);
            }

            holder.contactName.setText(member.getNick());

            // Hides the accept and decline buttons that a recycled guest row may still show.
            holder.guestButtons.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(R.string.participant);
            holder.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myroom_participant_badge, 0, 0, 0);

        }
        else if (item instanceof GuestQueryExtension)
        {
            final GuestQueryExtension guest = (GuestQueryExtension) item;

            // Guests get an initials avatar set directly, with no server avatar load.
            AvatarUtils.setAvatar(holder.avatar, UiUtils.getInitialsFromName(guest.getDisplayName()));

            holder.statusText.setVisibility(View.GONE);
            holder.contactName.setText(guest.getDisplayName());

            holder.guestButtons.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.GONE);

            // The listeners are replaced on every bind, so each button acts on the guest now shown
            // in the row and not on an earlier one.
            holder.acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ClientCommonApplication.getInstance().getSipManager().queueAccept(guest);
                }
            });

            holder.declineButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ClientCommonApplication.getInstance().getSipManager().queueReject(guest);
                }
            });

            // Accessibility labels combine the localized action word, a space and the guest's
            // display name.
            holder.acceptButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accept) + " "
                                                      + guest.getDisplayName());
            holder.declineButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.decline) + " "
                                                       + guest.getDisplayName());
        }

        return convertView;
    }

    public final void setInvitations(Stack<GuestQueryExtension> invis)
    {
        this.invitations = invis;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount()
    {

        // Example: 3 members and 2 invitations give a count of 5.
        int count = this.items.size();

        if (this.invitations != null && !this.invitations.empty())
        {
            count += this.invitations.size();
        }

        return count;
    }

    @Override
    public final Object getItem(int position)
    {
        Object item;

        // Example with 2 invitations: position 1 returns invitations.get(1), and position 3
        // returns items.get(1). Stack.get(0) is the earliest pushed element, so invitations are
        // listed from the oldest.
        if (this.invitations == null || this.invitations.empty())
        {
            item = this.items.get(position);

        }
        else if (position < this.invitations.size())
        {
            item = this.invitations.get(position);

        }
        else
        {
            item = this.items.get(position - this.invitations.size());
        }

        return item;
    }

    @Override
    public final long getItemId(int position)
    {
        // Ids are positions, so they shift when invitations are added or removed.
        return position;
    }
}
