package com.belrito.android.common.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.hihi.connect.R;

/**
 * A button of the in-call grid (IncallGrid): icon, label and the action code it reports. A button
 * made with showNumber shows a count after its label (setUnreadCount). The speaker button shows its
 * on state with the toggle overlay.
 */
public class IncallGridButton extends RelativeLayout
{
    private final int type;
    private final boolean showNumber;
    private final ImageView icon;
    private final TextView title;
    private final View toggle;
    private String label = "";
    private int unreadCount;

    /**
     * @param iconRes - drawable id, -1 for none
     * @param labelRes - string id, -1 for none (used for the empty filler cell)
     * @param type - the action code reported to the click listener
     */
    public IncallGridButton(Context context, int iconRes, int labelRes, int type, boolean showNumber)
    {
        super(context);
        this.type = type;
        this.showNumber = showNumber;
        LayoutInflater.from(context).inflate(R.layout.incall_grid_button, this, true);
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        toggle = findViewById(R.id.toggle);
        toggle.setVisibility(View.INVISIBLE);
        if (type == -1)
        {
            // Filler cell: keeps the grid even and takes no input.
            setEnabled(false);
            setFocusable(false);
        }
        loadIcon(iconRes);
        setLabel(labelRes);
    }

    public int getType()
    {
        return type;
    }

    public void loadIcon(int iconRes)
    {
        // IncallGrid.setButtonValue hands the button's value text (hold/resume, speaker) here.
        if (isResource(iconRes, "string"))
        {
            setLabel(iconRes);
            return;
        }
        if (iconRes != -1)
        {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        else
        {
            icon.setVisibility(View.INVISIBLE);
        }
    }

    public void setLabel(int labelRes)
    {
        label = labelRes != -1 ? getResources().getString(labelRes) : "";
        updateTitle();
    }

    public void setUnreadCount(int count)
    {
        // IncallGrid.setSpeakerState hands the speaker's state icon (a drawable) here.
        if (isResource(count, "drawable"))
        {
            icon.setImageResource(count);
            icon.setVisibility(View.VISIBLE);
            return;
        }
        unreadCount = count;
        updateTitle();
    }

    public void setSpeakerEnabled(boolean enabled)
    {
        setSelected(enabled);
        toggle.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isResource(int id, String type)
    {
        try
        {
            return id != -1 && type.equals(getResources().getResourceTypeName(id));
        }
        catch (android.content.res.Resources.NotFoundException e)
        {
            return false;
        }
    }

    private void updateTitle()
    {
        String text = label;
        if (showNumber && unreadCount > 0)
        {
            text = label + " (" + unreadCount + ")";
        }
        title.setText(text);
        setContentDescription(text);
    }
}
