/*
 * Image view that tints its drawable with a color filter. A stateful tint list, from the tintRef
 * attribute or from setTintList, picks the color for the current drawable state each time that
 * state changes. Without one, a non-zero tintColor attribute is applied as a fixed filter.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import org.belrito.common.ui.R;

public class TintableImageView extends AppCompatImageView {
	
	private ColorStateList tintList;
	private int tintColor = -1;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, 0, 0);
        tintList = a.getColorStateList(R.styleable.TintableImageView_tintRef);
        // A missing tintColor attribute reads as 0, which turns off the fixed tint, so the
        // starting value of -1 never lasts past construction.
        tintColor = a.getColor(R.styleable.TintableImageView_tintColor, 0);
        a.recycle();

	}

	public final void setTintList(ColorStateList colors) {
		tintList = colors;
		applyTint();
	}

	@Override
	protected void drawableStateChanged() {
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		} else if(tintColor != 0){
			super.setColorFilter(tintColor);
		}

		super.drawableStateChanged();
	}

	private void applyTint() {

		// A state that the list does not cover gives color 0.
		int color = tintList.getColorForState(getDrawableState(), 0);
		super.setColorFilter(color);
	}
}
