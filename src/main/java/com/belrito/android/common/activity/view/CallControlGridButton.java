package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.helpers.ButtonDrawables;

import org.belrito.common.resources.ResourceIds;

/**
 * Grid button made of an icon, an optional toggle bar and an unread badge. type is -1 until it is
 * set.
 */
public class CallControlGridButton extends RelativeLayout
{
    private Context context;
    private int unreadCount = 0;
    private int type = -1;
    private boolean toggled;
    private StateListDrawable iconDrawable;
    private ImageView icon;
    private TextView badge;
    private View toggleView;
    private String description = "";
    private String label = "";

    /**
     * label_id must be a real string resource here: unlike update(), -1 is not skipped and
     * getString would throw. The tag is not set and refreshUi is not called, so nothing is shown
     * until a later update, updateState or setUnreadCount.
     */
    public CallControlGridButton(Context context, int icon, int type, boolean is_toggable, int label_id, int desc_label_id) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(ResourceIds.Layout.call_control_grid_button, this, true);
        bindViews();
        loadIcon(icon);
        this.type = type;
        toggled = is_toggable;
        setLabel(label_id);
        setDescription(desc_label_id);
    }


    public CallControlGridButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.Layout.call_control_grid_button, this, true);
        TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CallControlGridButton, 0, 0);
        // The buttonIcon attribute must be a StateListDrawable, or this cast fails.
        iconDrawable = (StateListDrawable) typedArray.getDrawable(ResourceIds.Styleable.CallControlGridButton_buttonIcon);
        toggled = typedArray.getBoolean(ResourceIds.Styleable.CallControlGridButton_buttonIsToggle, false);
        typedArray.recycle();
        bindViews();
        refreshUi();
    }

    private void bindViews() {

        icon = (ImageView) findViewById(ResourceIds.Id.icon);
        badge = (TextView) findViewById(ResourceIds.Id.badge);
        toggleView = findViewById(ResourceIds.Id.toggle);
        toggleView.setBackground(ButtonDrawables.getSelectorDrawable(context));
        setBackground(ButtonDrawables.getTransparentButtonDrawable(context));

    }

    /**
     * Keeps the base text in label and appends description on its own line, e.g. "Speaker" +
     * "Bluetooth" gives "Speaker\nBluetooth". Because label keeps only the base text, refreshUi
     * can re-apply it without doubling the description.
     */
    @Override
    public void setContentDescription(CharSequence description) {
        label = description.toString();
        super.setContentDescription(description + (!TextUtils.isEmpty(this.description) ? "\n" + this.description : ""));
    }

    /**
     * Sets the tag to type so CallControlGridBase can find the button with findViewWithTag.
     * Passing -1 for icon, label, description or viewId keeps the current value.
     */
    public final void update(int icon, boolean is_toggable, int type, int label_id, int desc_label_id, int viewId) {
        loadIcon(icon);
        this.toggled = is_toggable;
        this.type = type;
        setTag(type);
        if (label_id != -1) {
            setLabel(label_id);
        }
        if (desc_label_id != -1) {
            setDescription(desc_label_id);
        }
        if (viewId != -1) {
            setId(viewId);
        }
        refreshUi();
    }

    /**
     * Same as update, but type, tag and id stay unchanged.
     */
    public final void updateState(int icon, boolean is_toggable, int label_id, int desc_label_id) {
        loadIcon(icon);
        this.toggled = is_toggable;

        if (label_id != -1)
            setLabel(label_id);
        if (desc_label_id != -1)
            setDescription(desc_label_id);

        refreshUi();
    }

    /**
     * context must be an Activity, or the cast throws. When already on the UI thread, the runnable
     * runs at once.
     */
    private void refreshUi() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(iconDrawable==null)
                    icon.setVisibility(View.INVISIBLE);

                icon.setImageDrawable(iconDrawable);

                String accessibility_description = "";
                badge.setText(String.valueOf(unreadCount));
                // Any non-zero count shows the badge, but only a positive count is spoken. A count
                // of 1 uses the singular word, e.g. 1 gives "chat" and 3 gives "chats".
                if (unreadCount != 0) {
                    badge.setVisibility(View.VISIBLE);
                    if (unreadCount > 0)
                    {
                        accessibility_description += "\n";
                        accessibility_description += context.getString(
                                ResourceIds.String.accessibility_count_unread_items,
                                unreadCount + "",
                                ((unreadCount == 1) ? context
                                        .getString(ResourceIds.String.accessibility_chat)
                                        : context
                                        .getString(ResourceIds.String.accessibility_chats)));
                    }
                    badge.setContentDescription(accessibility_description);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                    badge.setContentDescription("");
                }

                if (toggled)
                    toggleView.setVisibility(View.VISIBLE);
                else
                    toggleView.setVisibility(View.INVISIBLE);

                setContentDescription(label);
            }
        });
    }

    /**
     * -1 keeps the current drawable. The resource must be a StateListDrawable.
     */
    private void loadIcon(int icon) {
        if (icon != -1)
            iconDrawable = (StateListDrawable) ContextCompat.getDrawable(context, icon);
    }

    public final void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        refreshUi();
    }

    public final int getType() {
        return type;
    }

    private void setLabel(int label_id) {
        label = context.getString(label_id);
    }

    private void setDescription(int desc_label_id) {
        // -1 clears the description, unlike setLabel.
        if (desc_label_id == -1)
            description = "";
        else
            description = context.getString(desc_label_id);
    }
}
