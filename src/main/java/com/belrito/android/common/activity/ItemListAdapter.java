/*
 * Holds the caller's list by reference without copying it, so changes to that list appear once
 * notifyDataSetChanged is called. Each row shows one item's label, greyed when the item is
 * disabled.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.hihi.connect.R;

/**
 * ItemListAdapter shows a list of ActionItem labels, one text row each, for the choice and
 * context-menu dialogs. Click handlers read the chosen item back with getEntry.
 */
public class ItemListAdapter extends BaseAdapter
{
    private final Context context;
    private final List<ActionItem> items;

    public ItemListAdapter(Context context, List<ActionItem> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    public ActionItem getEntry(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The item's id: its view id when one was given, otherwise its action id.
        return items.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position)
    {
        // A disabled item cannot be clicked in the list.
        return items.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        // A recycled row is reused; only a null convertView inflates a new one.
        if (row == null)
        {
            row = LayoutInflater.from(context).inflate(R.layout.list_item_general, parent, false);
        }
        TextView text = (TextView) row.findViewById(R.id.text);
        ActionItem item = items.get(position);
        text.setText(item.getLabel());
        // Greys the text of a disabled row to match isEnabled above.
        text.setEnabled(item.isEnabled());
        return row;
    }
}
