/*
 * Shows ListPreferenceItem entries as rows with a label and a radio button whose checked state
 * comes from each item. A view holder stored in the row's tag caches both views, so a recycled row
 * is rebound without new lookups. getCount and getItem both read the list passed in, so the rows
 * always match that list.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.belrito.common.resources.ResourceIds;

public final class ListPreferenceAdapter extends ArrayAdapter
{
    private List<ListPreferenceItem> items;

    public ListPreferenceAdapter(Context context, List<ListPreferenceItem> items)
    {
        super(context, ResourceIds.Layout.list_item_listpreference, items);
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int pos, View convert, @NonNull ViewGroup parent)
    {
        ListPreferenceViewHolder holder;
        View row = convert;

        if (null == convert)
        {
            holder = new ListPreferenceViewHolder();

            // Inflate our row layout specified in the context this adapter is running in.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with a null parent means the root element's layout_ attributes are
            // ignored.
            row = inflater.inflate(ResourceIds.Layout.list_item_listpreference, null);

            holder.label = row.findViewById(ResourceIds.Id.text);
            holder.radioButton = row.findViewById(ResourceIds.Id.radio);

            row.setTag(holder);
        }
        else
        {
            // This cast assumes every recycled row came from this adapter and was tagged above.
            holder = (ListPreferenceViewHolder) row.getTag();
        }

        ListPreferenceItem item = items.get(pos);
        holder.label.setText(item.getLabel());
        // The radio button is set on every bind, so a recycled row never keeps the checked state
        // of the item it showed before.
        holder.radioButton.setChecked(item.isChecked());

        return row;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    private static final class ListPreferenceViewHolder
    {
        TextView label;

        RadioButton radioButton;
    }
}
