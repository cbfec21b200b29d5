/*
 * Binds a list of call center statuses to a spinner, using one layout for the closed spinner and
 * another for the dropdown rows. An optional unavailable code is set and cleared from outside, and
 * it is appended after the status label in the closed view only.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.hihi.connect.R;

import com.belrito.android.helpers.StringUtils;

/**
 * Adapter that controls the status spinner in call center tab
 * 
 */
public final class CallCenterSpinnerAdapter extends ArrayAdapter<CallCenterStatus> {

    private LayoutInflater inflater;

    /**
     * This is the same list passed to the superclass, and both view methods read labels from it by
     * position.
     */
    private List<CallCenterStatus> items;

    /**
     * While non-empty, it is shown next to whatever status is selected. getView checks it again on
     * every call.
     */
    private String unavailableCode;

    /**
     * Constructor
     * 
     * @param context
     *            system context
     * @param items
     *            the items list
     */
    public CallCenterSpinnerAdapter(Context context, ArrayList<CallCenterStatus> items) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view argument is ignored, so
        // nothing carries over between calls.
        View row = inflater.inflate(R.layout.call_center_spinner_layout, parent, false);
        TextView status = (TextView)row.findViewById(R.id.status);
        status.setText(items.get(position).getLabel());
        // The code view is only touched here. When no code is set, the layout's own setting for
        // that view applies.
        if (!StringUtils.isEmpty(unavailableCode)) {
            TextView code = (TextView)row.findViewById(R.id.unavailable_code);
            code.setText("- " + unavailableCode);
            code.setVisibility(View.VISIBLE);
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        View row = inflater.inflate(R.layout.call_center_spinner_row_layout, parent, false);
        TextView status = (TextView)row.findViewById(R.id.call_center_spinner_row);
        status.setText(items.get(position).getLabel());
        return row;
    }

    /**
     * Set code for "Unavailable" status
     * 
     * @param code
     */
    public void setUnavailableCode(String code) {
        unavailableCode = code;
    }

    /**
     * Clear code for "Unavailable" status
     */
    public void clearUnavailableCode() {
        unavailableCode = "";
    }
}
