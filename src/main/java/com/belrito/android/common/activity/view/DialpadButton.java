/*
 * Single dial pad key that shows its tag as the digit and an optional letters attribute below it;
 * the value vm is replaced by a tinted voicemail icon. On tablet-specific layouts, onSizeChanged
 * switches the label between stacked and side-by-side arrangements. It decides by whether the
 * digit and letter rows still fit the new height, then requests another layout.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.helpers.UiUtils;

import org.belrito.common.resources.ResourceIds;

public class DialpadButton extends RelativeLayout
{
    private Context context;
    private RelativeLayout letterLayout;
    private TextView numberText;
    private TextView letterText;
    private TintableImageView voicemailIcon;
    private CharSequence letters;
    /**
     * Used only to post the deferred requestLayout from onSizeChanged.
     */
    Handler handler;

    public DialpadButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        handler = new Handler();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.Layout.dialpad_button, this, true);

        letterLayout = (RelativeLayout) findViewById(ResourceIds.Id.letterLayout);
        numberText = (TextView) findViewById(ResourceIds.Id.numberText);
        letterText = (TextView) findViewById(ResourceIds.Id.letterText);
        letterText.setTextColor(ButtonDrawables.getTextColorList(getContext()));
        voicemailIcon = (TintableImageView) findViewById(ResourceIds.Id.voicemailIcon);
        voicemailIcon.setTintList(ButtonDrawables.getTextColorList(getContext()));

        TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ResourceIds.Styleable.DialpadButton, 0, 0);
        letters = typedArray.getString(ResourceIds.Styleable.DialpadButton_letters);

        // A key with no letters attribute keeps its letter row invisible, so the row still takes
        // up space and the digits line up with keys that have letters.
        if (letters == null)
            letterLayout.setVisibility(View.INVISIBLE);
        // The TypedArray must be recycled once letters has been read.
        typedArray.recycle();

        // The view must have a tag; its text becomes the digit shown.
        numberText.setText(this.getTag().toString());
        letterText.setText(letters);
        if (!TextUtils.isEmpty(letters)){
            letterLayout.setVisibility(View.VISIBLE);
            // The literal vm selects the voicemail icon instead of letter text.
            if(letters.equals("vm"))
            {
                letterText.setVisibility(View.GONE);
                voicemailIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                letterText.setVisibility(View.VISIBLE);
                voicemailIcon.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if(CallController.getInstance().isTabletSpecific()){
            // The first sizing reports oldh as 0, so any non-zero first height counts as a change.
            boolean isHeightChanged = oldh - h != 0;
            if (isHeightChanged)
            {
                // Uses the children's heights from the previous layout. Example: a 40 px digit and
                // 20 px letters give a limit of 60, so h = 55 switches to horizontal and h = 80
                // stays vertical.
                boolean isTooSmall = h <= numberText.getHeight() + letterLayout.getHeight();
                LinearLayout button = (LinearLayout) findViewById(ResourceIds.Id.button_label);
                if (isTooSmall)
                {
                    button.setOrientation(LinearLayout.HORIZONTAL);
                    letterText.setPadding(UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetMedium), 0, 0, 0);
                    voicemailIcon.setPadding(UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetMedium), 0, 0, 0);
                    // In the side-by-side form, a key without letters drops the letter row
                    // entirely instead of reserving its space.
                    if (TextUtils.isEmpty(letters))
                    {
                        letterLayout.setVisibility(View.GONE);
                    }
                }
                else
                {
                    button.setOrientation(LinearLayout.VERTICAL);
                    letterText.setPadding(0, 0, 0, 0);
                    voicemailIcon.setPadding(0, 0, 0, 0);
                    // Restores the same visibility rules as the constructor, so a change to those
                    // rules has to be made in both places.
                    if (letters == null)
                        letterLayout.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(letters))
                    {
                        letterLayout.setVisibility(View.VISIBLE);
                        if(letters.equals("vm"))
                        {
                            letterText.setVisibility(View.GONE);
                            voicemailIcon.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            letterText.setVisibility(View.VISIBLE);
                            voicemailIcon.setVisibility(View.GONE);
                        }
                    }
                }
                // Request the layout again once the current pass is done
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }
}
