package com.belrito.android.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.hihi.connect.R;

/**
 * A communication indicator showing an icon and a badge.
 *
 */
public final class CommunicationIndicator extends RelativeLayout {

    /**
     * The icon widget.
     */
    private ImageView iconView;

    /**
     * The badge widget.
     */
    private TextView badgeView;

    /**
     * The icon resource identifier.
     */
    private int iconResId;

    /**
     * The selected state.
     */
    private boolean selected;

    /**
     * Creates a CommunicationIndicator instance.
     *
     * @param context the context.
     * @param iconResId the icon resource identifier.
     */
    public CommunicationIndicator(final Context context, final int iconResId) {
        super(context);

        // create views
        LayoutInflater.from(context).inflate(R.layout.communication_indicator, this, true);
        iconView = (ImageView) findViewById(R.id.icon);
        badgeView = (TextView) findViewById(R.id.badge);

        // set state
        setSelectedState(true);
        setIconResource(iconResId);
        setBadgeCount(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Refreshes the icon.
     */
    private void refreshIcon() {

        // update the icon
        if (iconResId == -1) {
            // INVISIBLE keeps the icon's space in the layout.
            iconView.setVisibility(INVISIBLE);
        }
        else {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(iconResId);
        }
    }

    /**
     * Sets the icon resource identifier.
     *
     * @param iconResId the icon resource identifier or
     * -1 to keep the current icon.
     */
    public void setIconResource(final int iconResId) {
        // Passing -1 leaves the stored icon but still refreshes the view.
        if (iconResId != -1) {
            this.iconResId = iconResId;
        }
        refreshIcon();
    }

    /**
     * Sets the badge count.
     *
     * @param count the count to show.
     */
    public void setBadgeCount(final int count) {
        if (badgeView != null) {
            // Zero or negative counts hide the badge while keeping its space; the text is set
            // either way.
            final boolean visible = count > 0;
            badgeView.setVisibility(visible ? VISIBLE : INVISIBLE);
            badgeView.setText(String.valueOf(count));
        }
    }

    /**
     * Sets the pressed state.
     *
     * @param selectedArg the selected state.
     */
    public void setSelectedState(final boolean selectedArg) {
        // The flag is kept alongside the view's own selected state.
        this.selected = selectedArg;
        setSelected(selectedArg);
    }
}
