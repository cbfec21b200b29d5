package com.belrito.android.common.preference.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import uk.co.hihi.connect.R;

/*
 * Adapter for custom list preferences
 */
public final class ListPreferenceAdapter extends ArrayAdapter<CharSequence> {
    // View holder pattern for efficient view access
    private static final class ViewHolder {
        TextView     titleView;
        RadioButton  radioButton;
    }

    private CharSequence[] entries;
    private LayoutInflater inflater;
    /**
     * Index of the row whose radio button is checked. It starts at 0, so the first entry shows as
     * selected until setSelectedIndex is called.
     */
    private int selectedIndex = 0;

    public ListPreferenceAdapter(Context context, CharSequence[] items) {
        super(context, R.layout.list_item_listpreference, items);

        entries = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            // no recycled view, need to create a new one
            // the purpose of recycled view is to reduce overhead of
            // creating, inflating, and binding views
            holder = new ViewHolder();
            // attachToRoot is false, so the row is returned unattached and the list adds it
            // itself.
            view = inflater.inflate(R.layout.list_item_listpreference, parent, false);

            holder.titleView = (TextView) view.findViewById(R.id.text);
            holder.radioButton = (RadioButton) view.findViewById(R.id.radio);
            view.setTag(holder);
        } else {
            // recycle existing view and rebind
            holder = (ViewHolder) view.getTag();
        }

        // bind data using the views kept in the ViewHolder
        final CharSequence entry = entries[position];
        holder.titleView.setText(entry);
        // This is set on every bind, not only on inflate, because a recycled row may still carry
        // the checked state of the position it showed before.
        holder.radioButton.setChecked(selectedIndex == position);

        // view contains all updated properties
        return view;
    }

    /**
     * Nothing is redrawn here; the new selection appears only when rows are next bound.
     */
    public final void setSelectedIndex(int position) {
        selectedIndex = position;
    }
}
