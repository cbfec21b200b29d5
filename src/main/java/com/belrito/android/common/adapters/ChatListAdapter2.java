/*
 * Binds a list of Contact entries into list rows, each showing a highlighted display name, a
 * secondary line, an avatar and a label. One selected contact is drawn with a different
 * background. Callers supply the list and filter through the constructor or setItems, and
 * setSelected or clearSelection change the highlighted row and redraw the list. getView reuses
 * recycled rows through a holder stored as the view tag, so view lookups happen only when a row is
 * first inflated.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.lookup.NumberTypeLabels;
import com.belrito.android.common.avatar.ContactPhotoLoader;
import com.belrito.android.common.view.text.TextHighlighter;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.contact.Reference;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class ChatListAdapter2 extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The contact drawn with the selected background, compared by equals in getView; null means no
     * row is highlighted.
     */
    private Contact selected;
    private ArrayList<Contact> items;

    private ContactPhotoLoader imageLoader = ClientCommonApplication.getInstance().getImageLoader();
    /**
     * Filter text passed to the highlighter for the name and secondary line. It is also tested
     * against each contact's composed name to choose what the secondary line shows.
     */
    private String filter;
    private TextHighlighter textHighlighter;

    public ChatListAdapter2(final Context context, final ArrayList<Contact> items,
                            final String filter) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.filter = filter;
        textHighlighter = new TextHighlighter(context);
    }

    /**
     * Swaps the backing list and filter without calling notifyDataSetChanged, so the caller must
     * notify for the list to redraw. The list reference is held, not copied, so later changes to
     * it show on the next bind.
     */
    public void setItems(final ArrayList<Contact> items, final String filter) {
        this.items = items;
        this.filter = filter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, final View _convertView, final ViewGroup parent) {
        View convertView = _convertView;
        ChatItemHolder holder = null;

        // Views are looked up once when a row is inflated and cached in a holder stored as the
        // tag. Recycled rows read the holder back instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chatlist_item, null);

            holder = new ChatItemHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contactname);
            holder.messageText = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.timeText = (TextView) convertView.findViewById(R.id.lastmessage_time);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (ChatItemHolder) convertView.getTag();
        }

        final Contact c = items.get(position);

        final String displayName = DisplayNames.getContactDisplayName(c);
        holder.name.setText(textHighlighter.highlight(displayName, filter));

        final Reference r = c.getPrimaryReference();
        final String conferenceNumber = c.composeName();
        // The composed name replaces the primary reference only when the search setting is on, the
        // name is non-empty and it contains the filter; in that case the label is hidden. For
        // example, filter "12" with composed name "4412" shows "4412". An empty filter is
        // contained in any string, so with the setting on, every contact that has a composed name
        // takes this branch.
        if (!ClientCommonApplication.getInstance().getUserConfig().isConferenceNumberSearchEnabled() ||
                TextUtils.isEmpty(conferenceNumber) ||
                !conferenceNumber.contains(filter)) {
            holder.messageText.setText(textHighlighter.highlight(r.getValue(), filter));
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.messageText.setText(textHighlighter.highlight(conferenceNumber, filter));
            holder.timeText.setVisibility(View.GONE);
        }
        final String uri = c.getUniqueKey();
        // The avatar view is tagged with the contact's unique key before the load, so a recycled
        // view carries the key of the contact it now shows. Local contacts use the application
        // image loader and others use the display image manager; both get the contact's initials.
        holder.avatar.setTag(uri);
        if (c.isLocal()) {
            imageLoader.display(uri, holder.avatar, DisplayNames.getInitials(c));
        } else {
            ClientCommonApplication.getInstance().getDisplayImageManager()
                    .display(uri, holder.avatar, DisplayNames.getInitials(c));
        }

        // A zero id means there is no label resource for this reference, so the reference's extra
        // text is shown instead.
        final int stringid = NumberTypeLabels.numberTypeLabel(r);
        if (stringid == 0) {
            holder.timeText.setText(r.getExtra());
        } else {
            holder.timeText.setText(stringid);
        }

        // For a local contact, equality alone is not enough: its reference must also match the
        // selected contact's, so an equal local contact under another reference stays unselected.
        // The background is set on every bind because recycled rows keep their previous one.
        if (c.equals(selected) && (!c.isLocal() ||
                (c.isLocal() && c.getReference().equals(selected.getReference())))) {
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }

        return convertView;
    }

    public void setSelected(final Contact contact) {
        selected = contact;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selected = null;
        notifyDataSetChanged();
    }

    private static final class ChatItemHolder {
        TextView name;
        TextView messageText;
        TextView timeText;
        ImageView avatar;
    }
}
