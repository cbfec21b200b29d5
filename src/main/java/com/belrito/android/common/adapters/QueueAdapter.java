/*
 * Shows call center queues as rows with a name, a number and a switch, and reports each switch
 * change to a listener by row position. Rows are recycled through a ViewHolder kept in the view
 * tag, so getView resets every bound value each time. setQueues swaps the backing list and
 * refreshes the list view.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

import com.belrito.android.common.view.callcenter.OnQueueToggleListener;
import com.belrito.android.xsilibrary.core.Contact;

/**
 * Adapter for Queue View in Call center screen.
 * 
 */
public final class QueueAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * This is the backing list. Positions reported to the listener index into it, and setQueues
     * replaces it wholesale.
     */
    private ArrayList<Contact> queues;

    /**
     * When queue clicked
     */
    OnQueueToggleListener onToggleListener;

    /**
     * Constructor
     * 
     * @param context
     *            System context
     * @param queues
     *            Call center queue list
     */
    public QueueAdapter(Context context, ArrayList<Contact> queues,
            OnQueueToggleListener toggleListener) {
        this.queues = queues;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onToggleListener = toggleListener;
    }

    @Override
    public int getCount() {
        return queues.size();
    }

    @Override
    public Object getItem(int position) {
        return queues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID names a different queue after setQueues
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_center_queue_row, null);
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.queue_name);
            holder.numberView = (TextView)convertView.findViewById(R.id.queue_number);
            holder.toggle = (Switch)convertView.findViewById(R.id.toggle_queue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        Contact curQueue = queues.get(position);
        holder.nameView.setText(curQueue.getDisplayName());
        holder.numberView.setText(curQueue.getNumber());
        // The position is stored on the switch itself because the view may be recycled for another
        // row. The listener reads this tag when the switch changes instead of capturing this
        // call's position.
        holder.toggle.setTag(position);
        // Detaching the listener first keeps setChecked below from notifying the listener left
        // over from a previous use of this recycled view.
        holder.toggle.setOnCheckedChangeListener(null);
        // The switch shows the contact's favorite flag.
        holder.toggle.setChecked(curQueue.isFavorite());
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                int clickedPosition = (Integer) button.getTag();
                if (QueueAdapter.this.onToggleListener != null) {
                    QueueAdapter.this.onToggleListener.onQueueToggled(clickedPosition);
                }
            }
        });

        // The switch accepts input only when the contact's isBlocked returns true. Enabled and
        // clickable are both set on every call because recycled views keep the previous row's
        // values.
        if (queues.get(position).isBlocked()) {
            holder.toggle.setEnabled(true);
            holder.toggle.setClickable(true);
        } else {
            holder.toggle.setEnabled(false);
            holder.toggle.setClickable(false);
        }
        return convertView;
    }

    public void setQueues(ArrayList<Contact> queues) {
        this.queues = queues;
        notifyDataSetChanged();
    }

    private static final class ViewHolder {
        TextView nameView;

        TextView numberView;

        Switch toggle;
    }
}
