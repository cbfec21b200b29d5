package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.belrito.android.helpers.ButtonDrawables;
import org.belrito.common.resources.ResourceIds;

/**
 * Represents an in-call grid button, consisting of an icon, title, description
 * and an optional 'toggled' state.
 */
public final class CallGridButton extends RelativeLayout {

    /* The icon, title and description to display on this button. */
    private StateListDrawable iconDrawable;
    private String title;
    private String description = "";

    private TextView titleView;

    /* The icon view. */
    private ImageView icon;

    /* An optional tag (e.g., to uniquely identify the button). */
    private int tag = -1;

    /* The context, required. */
    private Context context;

    /* The overlay to be shown in a toggled state. */
    private View toggleView;

    /* Whether the button is toggled. */
    private boolean toggled;

    /**
     * Instantiates a new in-call grid button.
     *
     * @param context the context
     * @param icon    the icon
     * @param title   the title
     * @param tag     the tag
     * @param toggled the toggled
     */
    public CallGridButton(Context context, int icon, int title, int tag, boolean toggled) {
        // The context must be an Activity, because setTitle casts it to post work to the UI
        // thread.
        super(context);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.Layout.incall_grid_button, this, true);

        this.icon = (ImageView) this.findViewById(ResourceIds.Id.icon);
        this.titleView = (TextView) this.findViewById(ResourceIds.Id.title);
        this.toggleView = this.findViewById(ResourceIds.Id.toggle);
        // The toggle overlay uses a selector drawable, while the button itself uses the dimmed
        // drawable.
        this.toggleView.setBackground(ButtonDrawables.getSelectorDrawable(this.context));

        this.setBackground(ButtonDrawables.getDimmedButtonDrawable(this.context));

        this.setIcon(icon);
        this.setTitle(title);

        // This int is kept apart from View#setTag and is read only through getButtonTag.
        this.tag = tag;
        this.toggled = toggled;
    }

    /**
     * Called when the view is attached to a window.
     *
     * @see android.view.View
     */
    @Override
    protected void onAttachedToWindow() {
        // Icon, title and toggle are applied only when the view is attached. A later setIcon or
        // setToggled shows only after it is attached again. INVISIBLE keeps the layout space.
        if (iconDrawable == null) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
        }
        this.icon.setImageDrawable(iconDrawable);

        if (title == null) {
            this.titleView.setVisibility(View.INVISIBLE);
        }
        this.titleView.setText(title);
        // Accessibility reads the title and description joined by a newline. For example, a title
        // "Mute" with an empty description gives "Mute\n".
        this.titleView.setContentDescription(title + "\n" + description);

        if (toggled) {
            toggleView.setVisibility(View.VISIBLE);
        } else {
            toggleView.setVisibility(View.INVISIBLE);
        }

        super.onAttachedToWindow();
    }

    /**
     * Sets the icon.
     *
     * @param iconId the new icon
     */
    public void setIcon(int iconId) {
        // An id of -1 keeps the previous drawable. Any other id must resolve to a
        // StateListDrawable, or the cast fails.
        if (iconId != -1) {
            this.iconDrawable = (StateListDrawable) ContextCompat.getDrawable(context, iconId);
        }
    }

    /**
     * Sets the title, which updates the UI on the UI thread.
     *
     * @param titleId the new title
     */
    public void setTitle(int titleId) {
        // An id of -1 keeps the previous title, but the view is still refreshed.
        if (titleId != -1) {
            this.title = this.getResources().getString(titleId);
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The text is posted to the UI thread, so the view can be updated from any thread.
                if (titleView != null) {
                    titleView.setText(title);
                    if (title != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Sets the description, which updates the UI on the UI thread.
     *
     * @param descriptionId the new description
     */
    public void setDescription(int descriptionId) {
        // Unlike setTitle, an id of -1 clears the description to an empty string.
        if (descriptionId != -1) {
            this.description = this.getResources().getString(descriptionId);
        } else {
            this.description = "";
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (titleView != null) {
                    titleView.setContentDescription(title + "\n" + description);
                }
            }
        });
    }

    /**
     * Sets the button's 'toggle' value.
     *
     * @param toggled the new toggled
     */
    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    /**
     * Gets the button's tag.
     *
     * @return the tag
     */
    public int getButtonTag() {
        return this.tag;
    }
}
