/*
 * Keeps its own copy of the calls, so the rows change only when refresh, updateCall or clear run,
 * and each of these ends with notifyDataSetChanged so the list redraws. Calls are matched and
 * identified by call id.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

/**
 * The list of current calls on the main screen: one row per call with its name and number.
 * refresh() reloads the calls from the call controller; updateCall() replaces or adds one call.
 */
public class CallListAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<Call> calls = new ArrayList<Call>();

    public CallListAdapter(Context context)
    {
        this.context = context;
    }

    public void refresh()
    {
        calls.clear();
        calls.addAll(CallController.getInstance().getAllCalls());
        notifyDataSetChanged();
    }

    public void updateCall(Call call)
    {
        // Linear search by call id: a call already in the list is replaced where it stands and
        // keeps its row, while an unknown id is appended after the last row.
        for (int i = 0; i < calls.size(); i++)
        {
            if (calls.get(i).getId() == call.getId())
            {
                calls.set(i, call);
                notifyDataSetChanged();
                return;
            }
        }
        calls.add(call);
        notifyDataSetChanged();
    }

    public void clear()
    {
        calls.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return calls.size();
    }

    @Override
    public Object getItem(int position)
    {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The call id is the row id, the same value updateCall compares.
        return calls.get(position).getId();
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
        Call call = calls.get(position);
        String name = call.getDisplayName();
        String number = call.getDisplayNumber();
        // Name alone when the number is null or equal to the name, number alone when the name is
        // null or empty, otherwise both: name "Reception" with number "200" gives "Reception 200".
        String text = name == null || name.length() == 0 ? number
                : (number == null || number.equals(name) ? name : name + " " + number);
        ((TextView) row.findViewById(R.id.text)).setText(text);
        return row;
    }
}
