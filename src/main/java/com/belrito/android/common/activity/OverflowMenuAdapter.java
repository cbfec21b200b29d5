package com.belrito.android.common.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

import java.util.List;

import org.belrito.common.resources.ResourceIds;

/**
 * OverflowMenuAdapter is an array adapter backed by a list of text and id based items to populate overflow menus from a listview.
 * @see {@link ListView#setAdapter(android.widget.ListAdapter)}
 */
public final class OverflowMenuAdapter extends ArrayAdapter
{
    /**
     * items is the core backing list of ActionItem entries for each row.
     */
    private List<ActionItem> items;

    /**
     * useOverflowLayout selects the overflow row layout (true) or the main screen row layout (false).
     */
    private boolean useOverflowLayout;

    /**
     * getItem returns the ActionItem in the backing list specified by its index.
     * @see {@link ArrayAdapter#getItem(int)}
     * @param position - the index of the entry within the backing list of data to return.
     * @return the ActionItem entry contained within the backing list at the index specified.
     */
    @Override
    public Object getItem(int position)
    {
        // Returns the same ActionItem as getEntry. A position outside the list throws from
        // List.get.
        return getEntry(position);
    }

    /**
     * Creates a new OverflowMenuAdapter instance and initializes its member data with what is passed into the constructor.
     * @param context - the Context in which the ArrayAdapter is running
     * @param overflowItems - the data items to bind to list views
     * @param overflow - true to use the overflow row layout, false for the main screen row layout
     */
    public OverflowMenuAdapter(Context context, List<ActionItem> overflowItems, boolean overflow)
    {
        // The layout id given to super is not used for rows, because getView inflates its own
        // layouts. The one list backs both this adapter and ArrayAdapter, so getCount and getView
        // see changes made to it.
        super(context, ResourceIds.Layout.list_item_general, overflowItems);
        this.items            = overflowItems;
        this.useOverflowLayout = overflow;
    }

    /**
     * getView retrieves a View representing a single row within the list view at the position indicated.
     * @param pos - the position of the data item within the list this row represents.
     * @param convert - a row to potentially reuse.
     * @param parent - the view this row eventually gets applied to.
     * @return a View instance representing a single row.
     */
    @NonNull
    @Override
    public View getView(int pos, View convert, @NonNull ViewGroup parent)
    {
        OverflowViewHolder holder;
        View row = convert;

        // Only newly inflated rows get the layout, background and holder. Reused rows keep what
        // was set when they were first inflated. useOverflowLayout is fixed per adapter, so reuse
        // never mixes the two layouts.
        if (null == convert)
        {
            holder = new OverflowViewHolder();

            // Inflate our row layout specified in the context this adapter is running in.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (this.useOverflowLayout)
            {
                row = inflater.inflate(ResourceIds.Layout.list_item_overflow, null);
            }
            else
            {
                row = inflater.inflate(ResourceIds.Layout.list_item_overflow_main_screen, null);
            }

            // Colors are resolved against the inflated row's context so they follow that view's
            // theme.
            Context context = row.getContext();

            // Stateful background colors for the row.
            CallController.getInstance().getColorProvider();
            // StateListDrawable uses the first entry that matches, in the order added. The
            // WILD_CARD transparent entry must stay last, or it would hide the selected color for
            // enabled rows that are selected, pressed or focused.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected },
                    new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallMenuCellSelected)));
            drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed },
                    new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallMenuCellSelected)));
            drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused },
                    new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallMenuCellSelected)));
            drawable.addState(StateSet.WILD_CARD,
                    new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));

            row.setBackground(drawable);

            holder.label = row.findViewById(ResourceIds.Id.text);

            // The holder is stored on the row so a reused row skips findViewById. The else branch
            // depends on this tag being an OverflowViewHolder.
            row.setTag(holder);
        }
        else
        {
            holder = (OverflowViewHolder) row.getTag();
        }

        ActionItem item = items.get(pos);
        holder.label.setText(item.getLabel());
        // A disabled item's label is drawn in its disabled state. isEnabled below also stops the
        // row being clicked.
        holder.label.setEnabled(item.isEnabled());
        // An id of 0 leaves the row id unchanged, so a reused row keeps whatever id an earlier
        // item set on it.
        if (item.getId() != 0) row.setId(item.getId());

        return row;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // ListView calls this per row. Rows that return false cannot be selected or clicked.
        return items.get(position).isEnabled();
    }

    /**
     * getCount retrieves the total number of items within the data backing this adapter instance.
     * @return the total number of items within the list backing this adapter instance.
     */
    @Override
    public int getCount()
    {
        return items.size();
    }

    /**
     * Typed access to the backing list. Positions must be within 0 to getCount() - 1.
     */
    public ActionItem getEntry(int position)
    {
        return items.get(position);
    }

    /**
     * OverflowViewHolder is the management class for a row view within the list, it provides the view pattern by retaining
     * a reference to all view elements within a row which avoids needing to perform any further lookup once it originally occurs.
     */
    private static final class OverflowViewHolder
    {
        /**
         * label is the textual description of the overflow action.
         */
        TextView label;
    }
}
