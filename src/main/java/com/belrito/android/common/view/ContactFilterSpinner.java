/*
 * Spinner that turns a dropDownArrow image up when it is opened and back down when the window
 * regains focus, and colours its spinner_id child according to the spinner's own focus.
 * performClick sets the opened flag and onWindowFocusChanged clears it. onFocusChanged records
 * focus, and onDraw applies the matching background on every draw.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import uk.co.hihi.connect.R;

public class ContactFilterSpinner extends Spinner {

    private boolean opened;

    private boolean hasFocus;

    public ContactFilterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        this.opened = true;
        ImageView iv = (ImageView) this.findViewById(R.id.dropDownArrow);
        if (iv != null) {
            iv.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.online_arrow_up));
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Window focus coming back after an open is treated as the dropdown closing, and clearing
        // the flag limits this to once per open.
        if (this.opened && hasWindowFocus) {
            this.opened = false;

            ImageView iv = (ImageView) this.findViewById(R.id.dropDownArrow);
            if (iv != null) {
                iv.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.online_arrow_down));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The child is looked up on every draw and skipped when absent, and its background follows
        // the focus flag stored by onFocusChanged.
        View view = this.findViewById(R.id.spinner_id);

        if (view != null) {
            if (this.hasFocus) {
                view.setBackgroundResource(R.color.CellSelected);
            } else {
                view.setBackgroundResource(R.color.HeadersBackground);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        this.hasFocus = focused;
    }

}
