/*
 * Twelve-key dial pad that inflates its layout, gives each key the primary button background and
 * sends taps to a single DialpadListener as characters. Every key reports a tap through onDigit;
 * only 0, 1, # and * also report long presses.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.helpers.ButtonDrawables;

import org.belrito.common.resources.ResourceIds;

public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
	public interface DialpadListener
	{
		public void onDigit(char digit);
		public boolean onDigitLongPress(char digit);
	}
	
	private DialpadListener listener;

	public Dialpad(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(ResourceIds.Layout.dialpad, this, true);	
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Each id must exist in the inflated dialpad layout, because configureButton uses the
		// found view without a null check.
		configureButton(ResourceIds.Id.button1);
		configureButton(ResourceIds.Id.button2);
		configureButton(ResourceIds.Id.button3);
		configureButton(ResourceIds.Id.button4);
		configureButton(ResourceIds.Id.button5);
		configureButton(ResourceIds.Id.button6);
		configureButton(ResourceIds.Id.button7);
		configureButton(ResourceIds.Id.button8);
		configureButton(ResourceIds.Id.button9);
		configureButton(ResourceIds.Id.buttonstar);
		configureButton(ResourceIds.Id.button0);
		configureButton(ResourceIds.Id.buttonpound);

		findViewById(ResourceIds.Id.button0).setOnLongClickListener(this);
		findViewById(ResourceIds.Id.button1).setOnLongClickListener(this);
		findViewById(ResourceIds.Id.buttonpound).setOnLongClickListener(this);
		findViewById(ResourceIds.Id.buttonstar).setOnLongClickListener(this);
	}
	
	private void configureButton(int viewId)
	{
		View view = findViewById(viewId);
		view.setBackground(ButtonDrawables.getPrimaryButtonDrawable(getContext()));
		view.setOnClickListener(this);
	}
	
	public final void setHighlighted(boolean isHighlighted)
	{
		// Only the 1 key is marked selected.
		findViewById(ResourceIds.Id.button1).setSelected(isHighlighted);
	}

	public final void setListener(DialpadListener listener)
	{
		this.listener = listener;
	}

	@Override
    public void onClick(View view)
	{
		if (listener != null)
		{
			// The character sent is the first character of the key's tag, so each key needs a
			// non-empty String tag. When no listener is set, taps are dropped.
			listener.onDigit(((String)view.getTag()).charAt(0));
		}
    }

	@Override
	public boolean onLongClick(View view)
	{
		int id = view.getId();
		// These must match the ids registered for long press in onFinishInflate.
		if (id == ResourceIds.Id.button0 ||
			id == ResourceIds.Id.button1 ||
			id == ResourceIds.Id.buttonpound ||
			id == ResourceIds.Id.buttonstar)
		{
			if (listener != null)
			{
				return listener.onDigitLongPress(((String)view.getTag()).charAt(0));
			}
		}

		// Returning false leaves the long press unconsumed when no listener is set or the key is
		// not one of the four.
		return false;
	}
}
