/*
 * Spinner that also calls a separately stored selection listener each time setSelection(int) is
 * called from code, passing the position with a null parent, a null view and an id of 0.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CallCenterStatusSpinner extends Spinner {

    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public CallCenterStatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // The listener runs even when the position has not changed, so it must accept the null
        // arguments and repeated positions.
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }

    public final void setItemSelectedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

}
