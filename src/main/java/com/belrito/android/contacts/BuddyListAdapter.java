/*
 * Supplies a list view with one row per room member and reuses inflated rows through a holder kept
 * in each row's tag. getView takes the member at the position and starts its avatar load. It binds
 * presence from the contact found by the member's jid and highlights the nick against the current
 * filter. It then fills the badge either as a selection row (check box plus an "already in the
 * chat" note) or as a role badge. setBuddies replaces the list and the filter together and
 * redraws, so a filter is always applied to the list it arrived with.
 */
package com.belrito.android.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.view.text.ChatRoomHighlighter;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

/**
 * Holds the list of Group Chat's buddies that will be displayed.
 */
public final class BuddyListAdapter extends BaseAdapter
{

    /**
     * The list is held as given and read directly by getCount and getItem, so it must be non-null
     * before the adapter is shown.
     */
    private List<RoomMember> buddies;
    private ServerAvatarLoader imageLoader;
    private boolean selectable;
    private ChatRoomHighlighter highlighter;
    /**
     * Stays null until setBuddies is called; a null or empty filter shows the plain nick.
     */
    private String filter;
    private LayoutInflater inflater;

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private static final class BuddyHolder
    {
        ImageView avatar;
        TextView statusText;
        TextView name;
        TextView badge;
        CheckBox checkBox;
    }

    /**
     * @param selectable true to turn this adapter's items selectable. It will
     *            show a check box to the side of the view.
     * @param members the members
     */
    public BuddyListAdapter(Context ctx, List<RoomMember> members, boolean selectable)
    {
        this.selectable = selectable;
        this.buddies = members;
        this.imageLoader = ClientCommonApplication.getInstance().getDisplayImageManager();
        this.highlighter = new ChatRoomHighlighter(ctx);
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        BuddyHolder holder;
        View view;

        // A recycled row still carries the previous member's visibility, text and drawables, so
        // every branch below sets them again explicitly.
        if (convertView == null)
        {
            holder = new BuddyHolder();
            view = this.inflater.inflate(R.layout.chatlist_item, parent, false);
            holder.badge = (TextView) view.findViewById(R.id.message_text_view);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.statusText = (TextView) view.findViewById(R.id.status_text);
            holder.name = (TextView) view.findViewById(R.id.contactname);
            holder.checkBox = (CheckBox) view.findViewById(R.id.buddy_selected);

            view.setTag(holder);

        }
        else
        {
            view = convertView;
            holder = (BuddyHolder) convertView.getTag();
        }

        RoomMember buddy = this.buddies.get(position);
        String bid = buddy.getJid();
        holder.avatar.setTag(bid);
        this.imageLoader.display(bid, holder.avatar, DisplayNames.formatParticipantName(buddy));

        // Setting presence
        PresenceUtils.bindPresence(ClientCommonApplication.getInstance().getRingManager().findContact(bid), holder.statusText);

        if (TextUtils.isEmpty(this.filter))
        {
            holder.name.setText(buddy.getNick());
        }
        else
        {
            holder.name.setText(this.highlighter.highlight(buddy.getNick(), this.filter));
        }

        // In selection mode the role badge is not shown; the badge view is reused only for the
        // "already in the chat" note.
        if (this.selectable)
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(buddy.isFlagged());
            // Clears any owner or moderator icon left on a recycled row by the non-selectable
            // branch.
            holder.badge.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (buddy.isDone())
            {
                holder.badge.setText(R.string.already_in_the_chat);
                holder.badge.setVisibility(View.VISIBLE);

            }
            else
            {
                holder.badge.setVisibility(View.GONE);
            }

        }
        else
        {
            // The role id picks the badge in this order: owner, then moderator, then any other
            // non-empty id as a participant badge; a null or empty id hides the badge and its
            // icon.
            String ownerId = buddy.getOwnerId();
            if (GroupChatBean.isOwnerRole(ownerId))
            {
                holder.badge.setText(RoomMember.getRoleLabel(ownerId));
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_owner, 0, 0, 0);

            }
            else if (GroupChatBean.isModeratorRole(ownerId))
            {
                holder.badge.setText(RoomMember.getRoleLabel(ownerId));
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_moderator, 0, 0, 0);

            }
            else if (!TextUtils.isEmpty(ownerId))
            {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(RoomMember.getRoleLabel(ownerId));
                holder.badge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myroom_participant_badge, 0, 0, 0);
            }
            else
            {
                holder.badge.setVisibility(View.GONE);
                holder.badge.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        return view;
    }

    /**
     * Flips only the check box inside the given row view; this method does not update the member
     * flag that getView reads on the next bind.
     */
    public static void toggleChecked(View v)
    {
        CheckBox cb = (CheckBox) v.findViewById(R.id.buddy_selected);
        cb.setChecked(!cb.isChecked());
    }

    /**
     * Both fields change before notifyDataSetChanged, so the redraw sees the new list with its
     * matching filter.
     */
    public final void setBuddies(ArrayList<RoomMember> items, String filter)
    {
        this.buddies = items;
        this.filter = filter;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount()
    {
        return this.buddies.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return this.buddies.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        // Ids are plain positions, so they are not stable when the list is replaced.
        return position;
    }
}
