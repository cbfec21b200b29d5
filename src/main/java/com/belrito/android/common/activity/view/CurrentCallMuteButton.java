/*
 * Compound view that inflates its own layout and tints its icon from the shared button colour
 * list. It shows mute state only through the background of its underbar view.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.helpers.ButtonDrawables;

import org.belrito.common.resources.ResourceIds;

public class CurrentCallMuteButton extends RelativeLayout
{
    private Context context;
    private TintableImageView icon;
    private View underbar;

    public CurrentCallMuteButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.Layout.current_call_mute_button, this, true);

        icon = (TintableImageView) findViewById(ResourceIds.Id.icon);
        icon.setTintList(ButtonDrawables.getIconColorList(this.context));

        underbar = findViewById(ResourceIds.Id.toggle);
    }

    public final void setMuted(boolean isMuted)
    {
        if (isMuted)
        {
            // Muted uses the overlay selector drawable and unmuted restores the plain underbar
            // resource, so each call fully resets the state.
            underbar.setBackground(ButtonDrawables.getOverlaySelectorDrawable(context));
        }
        else
        {
            underbar.setBackgroundResource(ResourceIds.Drawable.current_call_button_underbar);
        }
    }
}
