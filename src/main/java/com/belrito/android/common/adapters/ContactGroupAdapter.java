/*
 * Feeds an expandable list of contact groups: an optional favourites group first, then the
 * caller's groups, then a synthetic all-contacts group holding the flat contact list. Group
 * headers show the name and member count and expand or collapse through the ContactGroupListener;
 * on tablets they also offer an overflow popup. Child rows are either a placeholder for an empty
 * group or a contact row. A contact row is bound from an XmppContact directly, or from a Contact
 * resolved to one through its first JID. getChildType keeps the two row layouts apart when views
 * are recycled, setData rebuilds the groups, and selectContact or clearSelection move the
 * highlighted row.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.fragments.GroupPopupMenuFragment;
import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.view.text.TextHighlighter;
import com.belrito.android.contacts.LocationInfo;
import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class ContactGroupAdapter extends BaseExpandableListAdapter {

    // Id given to the synthetic "all contacts" group.
    private static final int INVALID_GROUP = -100;
    /**
     * Receives expand, collapse, child click and context menu requests; the adapter itself never
     * expands or collapses a group.
     */
    ContactGroupListener listener;
    /**
     * Flat contact list used as the members of the all-contacts group.
     */
    private List<SortableItem> contacts;
    private ContactGroup favoritesGroup;
    private ServerAvatarLoader imageLoader;
    private Context context;
    private LayoutInflater inflater;
    private TextHighlighter textHighlighter;
    private String filter;
    /**
     * Item drawn with the selected background, compared by equals; null clears the highlight.
     */
    private SortableItem selectedContact;
    /**
     * Group list built by buildGroups; it is the same list object the caller passed in, after
     * insertions.
     */
    private List<ContactGroup> groups;

    public ContactGroupAdapter(final Context context,
                               final List<SortableItem> contacts,
                               final ContactGroup favoritesGroup,
                               final List<ContactGroup> groups,
                               final ContactGroupListener listener) {
        // The public constructor starts with an empty filter.
        this(context, contacts, favoritesGroup, "", groups, listener);
    }

    private ContactGroupAdapter(final Context context,
                                final List<SortableItem> contacts,
                                final ContactGroup favoritesGroup,
                                final String filter,
                                final List<ContactGroup> contactGroups,
                                final ContactGroupListener listener) {
        this.contacts = contacts;
        this.context = context;
        this.favoritesGroup = favoritesGroup;
        this.filter = filter;
        imageLoader = ClientCommonApplication.getInstance().getDisplayImageManager();
        textHighlighter = new TextHighlighter(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        buildGroups(contactGroups);
    }

    /**
     * Modifies the caller's list in place and keeps it as groups. A non-empty favourites group is
     * renamed and inserted at index 0. When contacts is non-empty, a new all-contacts group with
     * the INVALID_GROUP id is appended. For example, groups Work and Family, favourites with 2
     * members and 10 contacts give Favorites, Work, Family, All contacts; with no favourite
     * members and no contacts, only Work and Family remain.
     */
    private void buildGroups(final List<ContactGroup> favorites) {
        if (favoritesGroup != null && favoritesGroup.getMembers().size() > 0) {
            favoritesGroup.setName(context.getString(R.string.favorites));
            favorites.add(0, favoritesGroup);
        }
        if (!contacts.isEmpty()) {
            final ContactGroup allGroup = new ContactGroup();
            allGroup.setName(context.getString(R.string.all_contacts));
            allGroup.setMembers(contacts);
            allGroup.setId(INVALID_GROUP);
            favorites.add(allGroup);
        }
        this.groups = favorites;
    }

    public void selectContact(final SortableItem contact) {
        selectedContact = contact;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedContact = null;
        notifyDataSetChanged();
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * An empty group gets one placeholder row when it is the all-contacts group or an unassigned
     * group, and no rows otherwise. A non-empty group has one row per member. So an empty Work
     * group shows nothing, while an empty unassigned group shows one row.
     */
    public int getChildrenCount(final int groupPosition) {
        final ContactGroup contactGroup = groups.get(groupPosition);
        final List<SortableItem> contacts = contactGroup.getMembers();
        if (contacts.isEmpty()) {
            if (contactGroup.getId() == INVALID_GROUP || contactGroup.isUnassigned()) {
                return 1;
            }
            return 0;
        } else {
            return contacts.size();
        }
    }

    public Object getGroup(final int groupPosition) {
        return groups.get(groupPosition);
    }

    public Object getChild(final int groupPosition, final int childPosition) {
        return groups.get(groupPosition).getMembers().get(childPosition);
    }

    public long getGroupId(final int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    /**
     * Non-empty rows use the item's own position value as their id, not the row index;
     * hasStableIds reports these ids as stable.
     */
    public long getChildId(final int groupPosition, final int childPosition) {
        final List<SortableItem> contacts = groups.get(groupPosition).getMembers();
        if (contacts.isEmpty()) {
            // Id of the placeholder row shown for an empty group.
            return -1000;
        }
        return contacts.get(childPosition).getPosition();
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getGroupView(final int groupPosition,
                             final boolean isExpanded,
                             final View _convertView,
                             final ViewGroup parent) {
        View convertView = _convertView;
        GroupViewHolder holder;
        // Header views are looked up once at inflation. The overflow icon is built from the
        // regular drawable and button colour here, so recycled headers keep it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.addressbook_item_title, parent, false);
            holder = new GroupViewHolder();
            holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.title_layout);
            holder.titleText = (TextView) convertView.findViewById(androidx.appcompat.R.id.title);
            holder.favoriteIndicator = (ImageView) convertView.findViewById(R.id.favorite_indicator);
            holder.groupIndicator = (TintableImageView) convertView.findViewById(R.id.group_indicator);
            holder.overflowButton = (ImageView) convertView.findViewById(R.id.group_overflow);
            final Drawable d = PresenceUtils.getPresenceDrawable(
                    R.drawable.group_overflow_regular, R.color.PrimaryButton);
            holder.overflowButton.setImageDrawable(d);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        final ContactGroup contactGroup = groups.get(groupPosition);
        // The title is the name followed by the member count; for example, Work with 3 members
        // gives "Work (3)". A placeholder row is not a member, so an empty group shows (0).
        final StringBuffer sb = new StringBuffer(contactGroup.getName()).append(" (")
                .append(contactGroup.getMembers().size()).append(')');

        holder.titleText.setText(sb.toString());

        // The star shows only for the favourites group, found by equals.
        if (contactGroup.equals(favoritesGroup)) {
            holder.favoriteIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIndicator.setVisibility(View.GONE);
        }
        if (isExpanded) {
            holder.groupIndicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
        } else {
            holder.groupIndicator.setImageResource(R.drawable.group_indicator_arrow);
        }

        // The overflow menu is offered only on tablets, and only for real groups rather than the
        // unassigned or all-contacts group.
        if (!contactGroup.isUnassigned() && contactGroup.getId() != INVALID_GROUP &&
                ClientCommonApplication.getInstance().isTablet()) {
            holder.overflowButton.setVisibility(View.VISIBLE);
        } else {
            holder.overflowButton.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind because they capture this header's position and
        // expanded state. Without this, a recycled view would act for the group it showed before.
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Assumes the adapter's context is a MainActivity; any other context fails this
                // cast.
                final FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                final GroupPopupMenuFragment groupOverflowFragment =
                        new GroupPopupMenuFragment();
                // The popup gets the button's bounds in window coordinates. For example, a 48 by
                // 48 pixel button at 100,200 gives left 100, top 200, right 148 and bottom 248.
                final int[] loc = new int[2];
                v.getLocationInWindow(loc);
                final Bundle arguments = new Bundle();
                arguments.putInt("LOC_LEFT", loc[0]);
                arguments.putInt("LOC_TOP", loc[1]);
                arguments.putInt("LOC_RIGHT", loc[0] + v
                        .getMeasuredWidth());
                arguments.putInt("LOC_BOTTOM", loc[1] + v
                        .getMeasuredHeight());
                groupOverflowFragment.setArguments(arguments);
                groupOverflowFragment.setSelectedGroup(contactGroup);
                groupOverflowFragment.show(fragmentManager, "GROUP_OVERFLOW_FRAGMENT_TAG");
            }
        });

        holder.titleLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // The listener is asked to toggle based on the state this view was bound with, so
                // the next click toggles back only after the header is bound again.
                if (isExpanded) {
                    listener.onGroupCollapsed(groupPosition);
                } else {
                    listener.onGroupExpanded(groupPosition);
                }
            }
        });

        holder.titleLayout.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Center, Enter and Space act on key release. Their key down is also consumed so
                // the press is not handled elsewhere, while other keys return false and fall
                // through.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_SPACE)) {
                    if (isExpanded) {
                        listener.onGroupCollapsed(groupPosition);
                    } else {
                        listener.onGroupExpanded(groupPosition);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_SPACE)) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The content description reads the title, a new line, then the expanded or collapsed
        // string; for example "Work (3)" followed by the collapsed text.
        final StringBuilder item = new StringBuilder().append(holder.titleText.getText()).append("\n");
        if (isExpanded) {
            item.append(context.getString(R.string.accessibility_expanded));
        } else {
            item.append(context.getString(R.string.accessibility_collapsed));
        }
        convertView.setContentDescription(item.toString());

        return convertView;
    }

    public View getChildView(final int groupPosition,
                             final int childPosition,
                             final boolean isLastChild,
                             final View _convertView,
                             final ViewGroup parent) {
        View convertView = _convertView;
        final ContactGroup contactGroup = groups.get(groupPosition);
        final List<SortableItem> contacts = contactGroup.getMembers();
        // Empty groups bind the placeholder layout. getChildType returns 0 for this case, so a
        // recycled view passed in here is already that layout.
        if (contacts.isEmpty()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.empty_contacts_view, parent, false);
            }
            // The message depends on the group: no-contacts text for the all-contacts group, the
            // favourites text for an unassigned group, and the empty-group text otherwise.
            if (contactGroup.getId() == INVALID_GROUP) {
                ((TextView) convertView.findViewById(R.id.contactsEmptyText)).setText(context
                        .getString(R.string.no_contacts));
            } else if (contactGroup.isUnassigned()) {
                ((TextView) convertView.findViewById(R.id.contactsEmptyText)).setText(context
                        .getString(R.string.no_favorites));
            } else {
                ((TextView) convertView.findViewById(R.id.contactsEmptyText)).setText(context
                        .getString(R.string.empty_group));
            }
            return convertView;
        } else {
            final SortableItem item = contacts.get(childPosition);
            // Items that are XmppContact are bound from themselves; every other item is cast to
            // Contact, so the member list may hold only these two kinds.
            if (item instanceof XmppContact) {
                final XmppContact c = (XmppContact) item;
                ChildViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
                    holder = createChildHolder(convertView);
                    convertView.setTag(holder);
                    convertView.setFocusable(true);
                } else {
                    holder = (ChildViewHolder) convertView.getTag();
                }

                // An XmppContact row is named by its key and bound with no Contact.
                final String displayName = c.getKey();
                bindChildName(holder, displayName);

                bindChatItem(holder, c, null);

                updateItemBackground(convertView, c);

                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View arg0) {
                        listener.onChildClick(groupPosition, childPosition);
                    }
                });

                convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                    public void onCreateContextMenu(final ContextMenu arg0, final View arg1,
                                                    final ContextMenu.ContextMenuInfo arg2) {
                        listener.onChildContextMenu(groupPosition, childPosition);
                    }
                });
            } else {
                final Contact c = (Contact) item;
                ChildViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
                    holder = createChildHolder(convertView);
                    convertView.setTag(holder);
                    convertView.setFocusable(true);
                } else {
                    holder = (ChildViewHolder) convertView.getTag();
                }

                final String displayName = DisplayNames.formatVCardDisplayName(c);
                bindChildName(holder, displayName);

                XmppContact xc = null;

                // A Contact is linked to a presence contact only through its first JID, looked up
                // in the ring manager. With no JIDs or no match, the row shows a static avatar.
                if (!c.getJids().isEmpty()) {
                    final String jid = c.getJids().get(0);
                    xc = ClientCommonApplication.getInstance().getRingManager()
                            .findContact(jid);
                }
                if (xc == null) {
                    // Clearing the tag detaches the recycled avatar from any uri set by an earlier
                    // bind. Contacts with conference numbers get the conference icon, and others
                    // get an avatar from their formatted vCard name. The message is blanked and
                    // the status is hidden but still takes its space in the layout.
                    holder.avatar.setTag(null);
                    if (!c.getConferenceNumbers().isEmpty()) {
                        final Drawable bmpdraw = PresenceUtils.getPresenceDrawable(
                                R.drawable.avatar_conference, R.color.PrimaryButton);
                        holder.avatar.setImageDrawable(bmpdraw);
                    } else {
                        AvatarUtils.setAvatar(holder.avatar, DisplayNames.formatVCardName(c));
                    }
                    holder.messageText.setText("");
                    holder.statusText.setVisibility(View.INVISIBLE);
                } else {
                    // A matched contact binds like an XmppContact row, also passing the Contact
                    // for the caller name.
                    bindChatItem(holder, xc, c);
                }

                updateItemBackground(convertView, c);

                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View arg0) {
                        listener.onChildClick(groupPosition, childPosition);
                    }
                });

                convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                    public void onCreateContextMenu(final ContextMenu arg0, final View arg1,
                                                    final ContextMenu.ContextMenuInfo arg2) {
                        listener.onChildContextMenu(groupPosition, childPosition);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Every child, including the placeholder row, is selectable.
     */
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        // There are two child layouts, the placeholder and the contact row; the values returned by
        // getChildType must stay below this count.
        return 2;
    }

    @Override
    public int getChildType(final int groupPosition, final int childPosition) {
        final ContactGroup contactGroup = groups.get(groupPosition);
        final List<SortableItem> contacts = contactGroup.getMembers();
        if (contacts.isEmpty()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Set on each bind because recycled rows keep their previous background.
     */
    private void updateItemBackground(final View view, final SortableItem item) {
        if (item.equals(selectedContact)) {
            view.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            view.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    private static ChildViewHolder createChildHolder(final View view) {
        final ChildViewHolder holder = new ChildViewHolder();
        holder.statusText = (TextView) view.findViewById(R.id.status_text);
        holder.messageText = (TextView) view.findViewById(R.id.message_text_view);
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.contactName = (TextView) view.findViewById(R.id.contactname);
        return holder;
    }

    /**
     * With an empty filter, the name is set as is and the highlighter is skipped.
     */
    private void bindChildName(final ChildViewHolder holder, final String displayName) {
        if (TextUtils.isEmpty(filter)) {
            holder.contactName.setText(displayName);
        } else {
            holder.contactName.setText(textHighlighter.highlight(displayName, filter));
        }
    }

    /**
     * c may be null, as in the XmppContact branch. The avatar view is tagged with the uri before
     * the load, so a recycled view carries the uri it now shows.
     */
    private void bindChatItem(final ChildViewHolder holder, final XmppContact xc, final Contact c) {
        final String uri = xc.getUri();

        holder.avatar.setTag(uri);
        imageLoader.display(uri, holder.avatar, DisplayNames.formatCallerName(c, xc));

        PresenceUtils.bindPresence(xc, holder.statusText);

        // Location text is shown only for a subscribed, known contact while a SIP profile is
        // active. It falls back to the name when the location text is missing or empty. Otherwise
        // the line is blanked, so a recycled row drops its old text.
        if (xc.isSubscribedTo() && !xc.isUnknown() &&
                ClientCommonApplication.getInstance().isSipProfileActive()) {
            final LocationInfo info = xc.getObserver();
            if (info == null || TextUtils.isEmpty(info.getDisplayText())) {
                holder.messageText.setText(xc.getNameOrEmpty());
            } else {
                holder.messageText.setText(info.getDisplayText());
            }
        } else {
            holder.messageText.setText("");
        }
    }

    /**
     * Replaces the data, resets the filter to empty, rebuilds the groups into contactGroups and
     * notifies the list. Because buildGroups adds to contactGroups, passing a list that already
     * holds the favourites or all-contacts group adds them a second time.
     */
    public void setData(final List<SortableItem> contacts,
                        final ContactGroup favoritesGroup,
                        final List<ContactGroup> contactGroups) {
        this.contacts = contacts;
        this.favoritesGroup = favoritesGroup;
        filter = "";
        buildGroups(contactGroups);
        notifyDataSetChanged();
    }

    private static final class GroupViewHolder {
        RelativeLayout titleLayout;
        TextView titleText;
        ImageView favoriteIndicator;
        TintableImageView groupIndicator;
        ImageView overflowButton;
    }

    private static final class ChildViewHolder {
        TextView statusText;
        TextView messageText;
        ImageView avatar;
        TextView contactName;
    }

    /**
     * Callbacks from the header and row listeners, given adapter positions; the adapter ignores
     * the result of onChildClick.
     */
    public interface ContactGroupListener {

        void onGroupExpanded(final int position);

        void onGroupCollapsed(final int position);

        boolean onChildClick(final int groupPosition, final int childPosition);

        void onChildContextMenu(final int groupPosition, final int childPosition);
    }
}
