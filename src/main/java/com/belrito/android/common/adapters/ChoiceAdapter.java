/*
 * Shows a list of ChoiceItem objects as rows, each with a label and a radio button whose checked
 * state follows the item's flag. getView inflates a row only when no recycled view is passed in.
 * It keeps that row's child views in a holder attached as the view's tag and reuses the holder on
 * later calls. Count and item lookups read the same list handed to the constructor.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import uk.co.hihi.connect.R;

/**
 * The choice adapter.
 */
public final class ChoiceAdapter extends ArrayAdapter {
    /**
     * The choice items.
     */
    private List<ChoiceItem> items;

    /**
     * Instantiates a new choice adapter.
     * 
     * @param context
     *            the context
     * @param items
     *            the items
     */
    public ChoiceAdapter(Context context, List<ChoiceItem> items) {
        // The same list goes to the superclass and into the field, so both read one shared list.
        super(context, R.layout.list_item_listpreference, items);
        this.items = items;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ChoiceItem item;
        ChoiceViewHolder viewHolder;

        if (v == null) {
            viewHolder = new ChoiceViewHolder();
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row's root layout params from the XML are not
            // applied.
            v = vi.inflate(R.layout.list_item_listpreference, null);
            viewHolder.label = (TextView) v.findViewById(androidx.appcompat.R.id.text);
            viewHolder.radioButton = (RadioButton) v.findViewById(androidx.appcompat.R.id.radio);
            // The tag lets a recycled row skip the findViewById lookups on later binds.
            v.setTag(viewHolder);
        } else {
            viewHolder = (ChoiceViewHolder) convertView.getTag();
        }
        item = items.get(position);
        viewHolder.label.setText(item.getValue());
        // This is set on every bind, because a recycled row still holds the previous item's
        // checked state.
        viewHolder.radioButton.setChecked(item.isChecked());
        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The Class ChoiceViewHolder.
     */
    private static final class ChoiceViewHolder {
        /** The radio button. */
        RadioButton radioButton;

        /** The label. */
        TextView label;
    }

}
