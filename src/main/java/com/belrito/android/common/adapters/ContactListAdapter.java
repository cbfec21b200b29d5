package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.avatar.ServerAvatarLoader;
import com.belrito.android.common.view.text.ChatRoomHighlighter;
import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import uk.co.hihi.connect.R;

/**
 * The list view adapter to create a view for contacts list.
 * 
 */
public final class ContactListAdapter extends BaseAdapter {
    /** The context. */
    private Context context;

    /** The image loader. */
    private ServerAvatarLoader imageLoader;

    /** The inflater. */
    private LayoutInflater inflater;

    /** The contact entries. */
    private List<SortableItem> entries;

    /** The filter text. */
    private String filterText;

    /** The item helper. */
    private ChatRoomHighlighter itemHelper;

    /** The selected item. */
    private SortableItem selected;

    /**
     * The filter group.
     */
    private ContactGroup filterGroup;
    
    /**
     * Instantiates a new contact list adapter.
     * 
     * @param context
     *            the context
     * @param entries
     *            the entries
     * @param filterText
     *            the search text
     */
    public ContactListAdapter(Context context, List<SortableItem> entries, String filterText) {
        this(context, entries, filterText, false);
    }

    /**
     * Instantiates a new contact list adapter.
     * 
     * @param context
     *            the context
     * @param entries
     *            the entries
     * @param filterText
     *            the filter text
     * @param showTitle
     *            the show title
     */
    private ContactListAdapter(Context context, List<SortableItem> entries, String filterText,
            boolean showTitle) {
        this.entries = entries;
        this.context = context;
        this.filterGroup = null;
        this.filterText = filterText;
        imageLoader = ClientCommonApplication.getInstance().getDisplayImageManager();
        itemHelper = new ChatRoomHighlighter(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // String rows are section headers with their own layout. Type 0 keeps a header view from
        // being recycled into a contact row, or the reverse. getViewTypeCount must stay 2 to
        // match.
        return getItem(position) instanceof String ? 0 : 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        int count = entries.size();
        
        // An empty entry list gives zero rows, even with a filter group, so no headers are shown
        // alone.
        if (count != 0 && filterGroup != null) {
            count += 1; // add one for the first group header
            
            if (!filterGroup.getMembers().isEmpty()) {
                // add size of group members and one for "All Contacts" group header
                count += filterGroup.getMembers().size() + 1;
            }
        }
        
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        // With no filter group, positions map straight onto entries.
        if (filterGroup == null) {
            return entries.get(position);
        }
        
        if (filterGroup.getMembers().isEmpty()) { // we only have all contacts, use "All Contacts"
            // path will be triggered only if row is header, return string for it
            if (position == 0) {
                return context.getString(R.string.all_contacts);
            } else {
                return entries.get(position - 1);
            }
        } else {
            // With m group members, the favorites header is at 0, the members at 1..m, the "All
            // Contacts" header at m+1, and the entries from m+2. With m = 3, position 4 is that
            // header and position 5 is entries.get(0).
            if (position == 0) {
                return context.getString(R.string.favorites);
            } if (position < filterGroup.getMembers().size() + 1) {
                return filterGroup.getMembers().get(position - 1);
            } else if (position == getCount() - entries.size() - 1) {
                return context.getString(R.string.all_contacts);
            } else {
                return entries.get(position - filterGroup.getMembers().size() - 2);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An XmppContact is tested before the Contact cast. Any other non-String item is cast to
        // Contact, so entries must be one of those two types or a String header.
        Object rowItem = getItem(position);

        if (rowItem instanceof XmppContact) {
            XmppContact xmppContact = (XmppContact) rowItem;

            View view = convertView;
            ContactViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.chatlist_item, parent, false);
                holder = createViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ContactViewHolder) view.getTag();
            }

            bindName(holder, xmppContact.getKey());
            // No hiragana reading is passed for a bare XMPP contact, so its second line never
            // shows a hiragana match.
            bindMessage(holder, xmppContact, null);
            bindAvatar(holder, xmppContact, null);
            updateBackground(view, xmppContact);
            return view;
        } else if (!(rowItem instanceof String)) {
            Contact contactEntry = (Contact) rowItem;
            View view = convertView;
            ContactViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.chatlist_item, parent, false);
                holder = createViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ContactViewHolder) view.getTag();
            }

            String displayName = DisplayNames.formatVCardDisplayName(contactEntry);
            bindName(holder, displayName);

            XmppContact person = DisplayNames.findPersonForVCard(contactEntry);
            bindMessage(holder, person, contactEntry.getHiraganaFullName());

            if (person == null) {
                // This clears the key tag left by bindAvatar when the view was recycled from a row
                // that had a person.
                holder.avatar.setTag(null);
                if (!contactEntry.getConferenceNumbers().isEmpty()) {
                    holder.avatar.setImageDrawable(PresenceUtils
                            .getPresenceDrawable(R.drawable.avatar_conference,
                                    R.color.PrimaryButton));
                } else {
                    String name = DisplayNames.formatVCardName(contactEntry);
                    AvatarUtils.setAvatar(holder.avatar, name);
                }
                // INVISIBLE rather than GONE keeps the row layout the same when no presence is
                // shown.
                holder.statusText.setVisibility(View.INVISIBLE);
            } else {
                bindAvatar(holder, person, contactEntry);
            }

            updateBackground(view, contactEntry);
            return view;
        } else {
            String group = (String) rowItem;
            View view = convertView;
            ContactViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.addressbook_item_title, parent, false);
                holder = new ContactViewHolder();
                holder.titleText = (TextView) view.findViewById(androidx.appcompat.R.id.title);
                holder.favoriteIndicator = (ImageView) view.findViewById(R.id.favorite_indicator);
                holder.groupOverflow = (ImageView) view.findViewById(R.id.group_overflow);
                view.setTag(holder);
            } else {
                holder = (ContactViewHolder) view.getTag();
            }
           
            // Header rows use ContactViewHolder with only the title fields filled; the contact
            // fields stay null.
            holder.titleText.setText(group);
            
            // The indicator is shown only on the header whose text equals the filter group's name.
            if (filterGroup != null && filterGroup.getName().equals(group)) {
                holder.favoriteIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIndicator.setVisibility(View.GONE);
            }

            holder.groupOverflow.setVisibility(View.GONE);

            return view;
        }
    }

    /**
     * Creates the view holder.
     * 
     * @param view
     *            the view
     * @return the contact view holder
     */
    private static ContactViewHolder createViewHolder(View view) {
        ContactViewHolder holder = new ContactViewHolder();
        holder.statusText = (TextView) view.findViewById(R.id.status_text);
        holder.messageText = (TextView) view.findViewById(R.id.message_text_view);
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.contactName = (TextView) view.findViewById(R.id.contactname);
        return holder;
    }

    /**
     * Bind name.
     * 
     * @param holder
     *            the holder
     * @param displayName
     *            the display name
     */
    private void bindName(ContactViewHolder holder, String displayName) {
        // Null or empty filter text shows the plain name; otherwise matches of the filter text are
        // highlighted.
        if (TextUtils.isEmpty(filterText)) {
            holder.contactName.setText(displayName);
        } else {
            holder.contactName.setText(itemHelper.highlight(displayName, filterText));
        }
    }

    /**
     * Bind avatar and presence.
     * 
     * @param holder
     *            the holder
     * @param person
     *            the person
     * @param contactEntry
     *            the contact entry
     */
    private void bindAvatar(ContactViewHolder holder, XmppContact person, Contact contactEntry) {
        // contactEntry is null for bare XMPP rows. The URI tag ties the avatar view to this person
        // before the image is requested.
        String key = person.getUri();

        holder.avatar.setTag(key);
        String name = DisplayNames.formatCallerName(contactEntry, person);
        imageLoader.display(key, holder.avatar, name);
        PresenceUtils.bindPresence(person, holder.statusText);
    }

    /**
     * Bind message.
     * 
     * @param holder
     *            the holder
     * @param person
     *            the person
     * @param hiragana
     *            the hiragana
     */
    private void bindMessage(ContactViewHolder holder, XmppContact person, String hiragana) {

        // The first match wins. A hiragana reading containing the filter text is shown when
        // hiragana search is on. Otherwise a known person's name is shown while a SIP profile is
        // active. Otherwise the text is emptied, so a recycled row loses its old message.
        if (ClientCommonApplication.getInstance().getUserConfig().isHiraganaSearchEnabled() &&
            !TextUtils.isEmpty(hiragana) && !TextUtils.isEmpty(filterText) && hiragana.contains(filterText)) {
            holder.messageText.setText(itemHelper.highlight(hiragana, filterText));
        } else if (person != null && !person.isUnknown()
                && ClientCommonApplication.getInstance().isSipProfileActive()) {
            holder.messageText.setText(person.getNameOrEmpty());
        } else {
            holder.messageText.setText("");
        }
    }

    /**
     * Update background.
     * 
     * @param view
     *            the view
     * @param sitem
     *            the sitem
     */
    private void updateBackground(View view, SortableItem sitem) {
        // selected may be null, which never matches. Both backgrounds are set explicitly because
        // rows are recycled.
        if (sitem.equals(selected)) {
            view.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            view.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    /**
     * Sets the selected.
     * 
     * @param selected
     *            the new selected
     */
    public void setSelected(SortableItem selected) {
        // The list is redrawn so the new selection's background is applied.
        this.selected = selected;
        notifyDataSetChanged();
    }

    /**
     * Clear selected.
     */
    public void clearSelected() {
        this.selected = null;
        notifyDataSetChanged();
    }

    /**
     * Sets the contacts.
     * 
     * @param contacts
     *            the contacts
     * @param filterText
     *            the filter text
     */
    public void setContacts(List<SortableItem> contacts, String filterText) {
        this.entries = contacts;
        // Replacing the contacts drops any filter group, so row positions map straight onto the
        // new list.
        this.filterGroup = null;
        this.filterText = filterText;
        notifyDataSetChanged();
    }

    /**
     * The view holder.
     */
    private static final class ContactViewHolder {
        /** The status text. */
        TextView statusText;

        /** The message text. */
        TextView messageText;

        /** The avatar. */
        ImageView avatar;

        /** The contact name. */
        TextView contactName;

        /** The favorite indicator. */
        ImageView favoriteIndicator;

        /** Group item right images. */
        ImageView groupOverflow;
        
        /** The group title. */
        TextView titleText;
    }
}
