/*
 * An edit text styled in code for the call screens. It uses the list-item background, the primary
 * call text color, viewOffsetMedium padding on every side, and wrap-content LinearLayout params
 * with no margins.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.belrito.android.helpers.ButtonDrawables;
import org.belrito.common.ui.R;

public final class StyledEditText extends AppCompatEditText {

	public StyledEditText(Context context) {
		super(context);
		setBackground(ButtonDrawables.getListItemDrawable(context));
		setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryText));
		// getDimensionPixelOffset truncates the dimension to whole pixels.
		int padding = getResources().getDimensionPixelOffset(R.dimen.viewOffsetMedium);
		setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		setLayoutParams(params);
	}
}
