package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.hihi.connect.R;

/**
 * Model for a drawer list item.
 *
 */
public final class DrawerListItem {

    /**
     * The header <code>String</code>.
     */
    private String header;

    /**
     * The title <code>String</code>.
     */
    private String title;

    /**
     * The icon resource id.
     */
    private int iconResId;

    /**
     * The sort order.
     */
    private int sortOrder;

    /**
     * The checked status.
     */
    private boolean checked;

    /**
     * The filter value to use.
     */
    private String filterValue;

    /**
     * Creates a filter item with the local contacts icon.
     *
     * @param header the header <code>String</code>.
     * @param title the title <code>String</code>.
     * @param filter the filter <code>String</code>.
     */
    public DrawerListItem(final String header,
                          final String title,
                          final String filter) {
        // Only this constructor sets filterValue; it also fixes the local-contacts icon and sort
        // order 4.
        this.header = header;
        this.title = title;
        this.iconResId = R.drawable.contacts_filter_local;
        this.sortOrder = 4;
        filterValue = filter;
    }

    /**
     * Creates a DrawerListItem instance.
     *
     * @param header the header <code>String</code>.
     * @param title the title <code>String</code>.
     * @param iconResId the icon resource identifier.
     * @param sortOrderArg the sort order argument.
     */
    public DrawerListItem(final String header, final String title, final int iconResId, final int sortOrderArg) {
        // filterValue stays null for items made this way.
        this.header = header;
        this.title = title;
        this.iconResId = iconResId;
        sortOrder = sortOrderArg;
    }

    /**
     * Gets the sort order.
     * 
     * @return the sort order.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Gets the title.
     *
     * @return the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the checked status.
     *
     * @param checkedArg the checked status.
     */
    public void setChecked(final boolean checkedArg) {
        this.checked = checkedArg;
    }

    @Override
    public String toString() {
        // The item reads as its title wherever it is turned into a string.
        return title;
    }

    public View createView(final Context context, final LayoutInflater inflater) {
        // A new view is inflated on every call, with no parent and no reuse of an old view.
        View convertView = inflater.inflate(R.layout.drawer_list_item_layout, null);
        LinearLayout headerLayout
                = (LinearLayout) convertView.findViewById(R.id.contact_filter_separator_header);
        TextView headerTextView
                = (TextView) convertView.findViewById(R.id.contact_filter_header);
        ImageView icon
                = (ImageView) convertView.findViewById(R.id.icon);
        TextView titleView
                = (TextView) convertView.findViewById(R.id.title);
        ImageView check
                = (ImageView) convertView.findViewById(R.id.check);

        // set layout visibility
        if (TextUtils.isEmpty(header)) {
            headerLayout.setVisibility(View.GONE);
        }
        else {
            headerTextView.setText(header);
            headerLayout.setVisibility(View.VISIBLE);
        }

        icon.setImageResource(this.iconResId);
        titleView.setText(this.title);
        // A checked item is announced by appending the checked string to the title after a
        // newline; unchecked items get an empty description.
        if (this.checked) {
            check.setVisibility(View.VISIBLE);
            convertView.setContentDescription(titleView.getText()
                    + "\n" + context.getString(R.string.accessibility_checked));
        }
        else {
            check.setVisibility(View.GONE);
            convertView.setContentDescription("");
        }
        return convertView;
    }

    public String getFilterValue() {
        return filterValue;
    }
}
