/*
 * Supplies views for a spinner of DrawerListItem entries. The collapsed spinner shows a compact
 * header with the selected entry's filter value, or its title when that value is null. Drop-down
 * rows are built by each item itself. getView tells the two cases apart by whether the parent is a
 * Spinner, and otherwise hands off to getDropDownView. selectItem clears every item's flag, sets
 * the chosen one and asks the views to redraw, so one item ends up checked.
 */
package com.belrito.android.common.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.view.DrawerListItem;

import java.util.List;

import uk.co.hihi.connect.R;

/**
 * The addressbook top filter spinner adapter.
 */
public final class FilterSpinnerAdapter extends ArrayAdapter<DrawerListItem> {

    /** The activity. */
    Activity activity;

    /** The items. */
    List<DrawerListItem> items = null;

    /** The inflater. */
    private LayoutInflater inflater;

    /**
     * Instantiates a new filter spinner adapter.
     * 
     * @param activity
     *            the activity
     * @param objects
     *            the objects
     */
    public FilterSpinnerAdapter(Activity activity, List<DrawerListItem> objects) {
        super(activity, 0, objects);
        this.activity = activity;
        this.items = objects;
        inflater = (LayoutInflater) activity
                .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (parent instanceof Spinner) {
            // A fresh header is inflated on each call and convertView is ignored.
            View  result = inflater.inflate(R.layout.contact_filter_spinner_layout, parent, false);
            
            TextView selectedItem = (TextView) result.findViewById(R.id.selectedItem);
            // The null checks let a layout without these ids still render.
            if (selectedItem != null) {
                DrawerListItem item = items.get(position);
                if (item.getFilterValue() != null) {
                    selectedItem.setText(item.getFilterValue());
                } else {
                    selectedItem.setText(item.getTitle());
                }
                
                TextView appName = (TextView) result.findViewById(R.id.appName);
                if (appName != null) {
                    // Items with sort order 2 or 4 hide the app name label, and all others show
                    // it.
                    if (item.getSortOrder() == 4
                            || item.getSortOrder() == 2) {
                        appName.setVisibility(View.GONE);
                    } else {
                        appName.setVisibility(View.VISIBLE);
                    }
                }
            }

            return result;
        }

        // A parent that is not a Spinner gets the same row as the drop-down list.
        return getDropDownView(position, convertView, parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DrawerListItem item = getItem(position);
        // The item builds its own view each time, with no recycling.
        return item.createView(activity, inflater);
    }

    /**
     * Select item.
     * 
     * @param index
     *            the index
     */
    public void selectItem(int index) {
        // The item is fetched before the flags are cleared, so a bad index throws before any item
        // is changed.
        DrawerListItem selectedItem = items.get(index);
        for (DrawerListItem item : items) {
            item.setChecked(false);
        }

        selectedItem.setChecked(true);
        // This triggers a redraw so the new checked states become visible.
        notifyDataSetChanged();
    }
}
