/*
 * Builds styled dialogs in code. DialogBuilder collects a title, message, custom view, up to three
 * button texts and listeners, and cancel settings. create() stacks the title, message, custom view
 * and an inflated button bar in a vertical LinearLayout and sets it as the content of a new
 * CustomDialog. Each shown button is given a Dialog.BUTTON_* constant as its view id and the
 * dialog as its click listener. onClick maps that id back to the listener that create() copied
 * into the dialog, or dismisses the dialog when no listener is set. The setters must run before
 * create(), because create() reads the builder fields only at that moment.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helpers.UiUtils;

import org.belrito.common.resources.ResourceIds;

/**
 * Routes clicks on the builder's buttons, using their view ids, to up to three DialogInterface
 * listeners.
 */
public final class CustomDialog extends Dialog implements View.OnClickListener
{
    /**
     * DialogBuilder provides a quick dialog construction class that composes all the common attributes of a dialog.
     */
    public static final class DialogBuilder
    {
        /**
         * Set on each create() call, so it always refers to the dialog built last.
         */
        CustomDialog dialog = null;
        private Context context;
        private LinearLayout titleLayout;
        private TextView messageView;
        private LinearLayout contentLayout;
        private View customView;
        private CharSequence title;
        private String message;
        private RelativeLayout buttonBar;
        private DialogInterface.OnClickListener positiveListener;
        /**
         * A value of -1 means no positive button; create() shows the button only for a resource id
         * of 0 or more.
         */
        private int positiveTextRes;
        /**
         * Stays at -1, which keeps the default button colour; a colour resource of 0 or more
         * overrides that colour for the positive button only.
         */
        private int positiveColor;
        private DialogInterface.OnClickListener negativeListener;
        private int negativeTextRes;
        private DialogInterface.OnClickListener neutralListener;
        private int neutralTextRes;
        /**
         * Starts false, so back presses and outside touches leave the dialog open unless the
         * setters enable them.
         */
        private boolean cancelable;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean canceledOnTouchOutside;

        /**
         * Besides styling the window, this value picks the text appearance: Dialog_Alert switches
         * the title and message to their inverse styles.
         */
        private int theme;

        /**
         * When true, the title and message use inverse text appearances whatever the theme is.
         */
        private boolean inverse;

        private boolean multiLineButtons;

        /**
         * Constructor to create a new DialogBuilder instance and initialize default dialog attribute state.
         */
        public DialogBuilder(Context context)
        {
            this.context = context;
            this.cancelable = false;
            this.canceledOnTouchOutside = false;
            this.theme = ResourceIds.Style.Dialog_Alert_Light;
            this.inverse = false;
            this.positiveTextRes = -1;
            this.positiveColor = -1;
            this.neutralTextRes = -1;
            this.negativeTextRes = -1;
            this.dialog = null;
        }

        public CustomDialog create()
        {
            // Every call builds a fresh dialog and fresh views, but a custom view is reused as is.
            // A second create() would add a view that already has a parent, and Android rejects
            // that with IllegalStateException, so create() should run once per builder when a
            // custom view is set.
            dialog = new CustomDialog(context, theme);

            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            // TextUtils.isEmpty treats null and "" the same way, so an unset title adds no title
            // row at all.
            if (!TextUtils.isEmpty(title))
            {
                titleLayout = new LinearLayout(context);
                titleLayout.setOrientation(LinearLayout.VERTICAL);

                TextView titleView = new TextView(context);
                titleView.setText(title);

                if (useInverseAppearance())
                {
                    titleView.setTextAppearance(context, ResourceIds.Style.TextAppearance_Inverse_DialogTitle);
                }
                else
                {
                    titleView.setTextAppearance(context, ResourceIds.Style.TextAppearance_DialogTitle);
                }

                // Horizontal padding uses the XXLarge offset and vertical padding the Large
                // offset, which lines the title up with the message margins below.
                int paddingMargin = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetXXLarge);
                int paddingTopBottom = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetLarge);
                titleView.setPadding(paddingMargin, paddingTopBottom, paddingMargin, paddingTopBottom);
                titleView.setTypeface(null, Typeface.BOLD);

                titleLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams titleContentLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentLayout.addView(titleLayout, titleContentLayout);
            }

            // The message is skipped when it is null or empty, for example after setMessage(int)
            // was given a negative id.
            if (!TextUtils.isEmpty(message))
            {
                messageView = new TextView(context);
                messageView.setText(message);

                if (useInverseAppearance())
                {
                    messageView.setTextAppearance(context, ResourceIds.Style.TextAppearance_Inverse_DialogMessage);
                }
                else
                {
                    messageView.setTextAppearance(context, ResourceIds.Style.TextAppearance_DialogMessage);
                }

                LinearLayout.LayoutParams messageContentLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int messageMarginTop  = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetXLarge);
                int messageMargin = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetXXLarge);

                // The top margin (XLarge) is smaller than the side and bottom margins (XXLarge),
                // which keeps the message closer to the title.
                messageContentLayout.topMargin = messageMarginTop;
                messageContentLayout.bottomMargin = messageMargin;
                messageContentLayout.leftMargin = messageMargin;
                messageContentLayout.rightMargin = messageMargin;
                messageContentLayout.gravity = Gravity.TOP;

                contentLayout.addView(messageView, messageContentLayout);
            }

            if (null != customView)
            {
                // Always weighted to new width and height.
                LinearLayout.LayoutParams customViewLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // The custom view gets a small horizontal inset but no vertical margin. Its weight
                // of 1 makes it take the height left over after the title, message and button bar.
                int internalPadding = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetSmall);
                customViewLayout.leftMargin = internalPadding;
                customViewLayout.rightMargin = internalPadding;
                customViewLayout.weight = 1.0f;

                contentLayout.addView(customView, customViewLayout);
            }

            // Cleared so that a bar left over from an earlier create() is never added to the new
            // layout.
            buttonBar = null;

            //
            // ACTION BUTTONS
            //
            if (positiveTextRes != -1 || positiveListener != null || neutralTextRes != -1 || neutralListener != null || negativeTextRes != -1 || negativeListener != null)
            {
                //
                // BUTTON BAR
                //
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the button bar layout.
                buttonBar = (RelativeLayout) inflater.inflate(ResourceIds.Layout.dialog_button_bar, null);
                // Only a text resource shows the button. A listener passed with -1 text still
                // causes the bar to be inflated, but this button is left as the layout defines it.
                if (positiveTextRes >= 0)
                {
                    Button positiveButton = buttonBar.findViewById(ResourceIds.Id.button_positive);
                    CallController.getInstance().getColorProvider();
                    positiveButton.setTextColor(ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton));
                    // Replacing the layout id with BUTTON_POSITIVE is what lets onClick identify
                    // the button; after this, lookups by button_positive no longer find it.
                    positiveButton.setId(Dialog.BUTTON_POSITIVE);
                    positiveButton.setText(context.getString(positiveTextRes));

                    // Applied after the default colour so that it takes precedence when set.
                    if (positiveColor >= 0) positiveButton.setTextColor(ContextCompat.getColor(context, positiveColor));

                    positiveButton.setVisibility(View.VISIBLE);
                    // The dialog itself handles the click, so its own listener fields, not the
                    // builder's, decide what happens.
                    positiveButton.setOnClickListener(dialog);
                    if (multiLineButtons) formatMultiLine(positiveButton);
                }

                if (neutralTextRes >= 0)
                {
                    Button neutralButton = buttonBar.findViewById(ResourceIds.Id.button_neutral);
                    CallController.getInstance().getColorProvider();
                    neutralButton.setTextColor(ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton));
                    neutralButton.setId(Dialog.BUTTON_NEUTRAL);
                    neutralButton.setText(context.getString(neutralTextRes));
                    neutralButton.setVisibility(View.VISIBLE);
                    neutralButton.setOnClickListener(dialog);
                    if (multiLineButtons) formatMultiLine(neutralButton);
                }

                if (negativeTextRes >= 0)
                {
                    Button negativeButton = buttonBar.findViewById(ResourceIds.Id.button_negative);
                    CallController.getInstance().getColorProvider();
                    negativeButton.setTextColor(ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton));
                    negativeButton.setId(Dialog.BUTTON_NEGATIVE);
                    negativeButton.setText(context.getString(negativeTextRes));
                    negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setOnClickListener(dialog);
                    if (multiLineButtons) formatMultiLine(negativeButton);
                }
            }

            // The bar goes last and is pinned to the bottom, below any custom view.
            if (null != buttonBar)
            {
                LinearLayout.LayoutParams buttonContentLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonContentLayout.gravity = Gravity.BOTTOM;
                contentLayout.addView(buttonBar, buttonContentLayout);
            }

            // A minimum width keeps short messages from producing a narrow dialog.
            contentLayout.setMinimumWidth(UiUtils.getPixelOffset(context, ResourceIds.Dimen.minDialogWidth));

            dialog.setContentView(contentLayout);

            // Null listeners are copied as well, so a button without a listener simply dismisses
            // the dialog in onClick.
            dialog.setPositiveButtonListener(positiveListener);
            dialog.setNeutralButtonListener(neutralListener);
            dialog.setNegativeButtonListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            return dialog;
        }

        /**
         * The dialog gets no action buttons (a list dialog closed by its rows or by cancelling).
         */
        public DialogBuilder hideButtons()
        {
            // Resetting both the text ids and the listeners makes the button condition in create()
            // false, so no button bar is inflated.
            positiveTextRes = -1;
            positiveListener = null;
            neutralTextRes = -1;
            neutralListener = null;
            negativeTextRes = -1;
            negativeListener = null;
            return this;
        }

        public DialogBuilder setCustomView(View customView)
        {
            this.customView = customView;
            return this;
        }

        public DialogBuilder setIncomingCallStyle()
        {
            // Turning inverse off keeps this theme on the normal text appearances, because
            // useInverseAppearance only checks for Dialog_Alert.
            theme = ResourceIds.Style.Dialog_Alert_IncomingCall;
            inverse = false;
            return this;
        }

        private boolean useInverseAppearance()
        {
            // True when inverse is set or the theme is exactly Dialog_Alert; every other theme
            // uses the normal title and message styles.
            return (inverse || theme == ResourceIds.Style.Dialog_Alert) ? true : false;
        }

        public DialogBuilder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public DialogBuilder setTitle(int titleId) {
            // The string is resolved at once through the builder's context, so the id must be a
            // valid string resource.
            this.title = context.getString(titleId);
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside()
        {
            // There is no way to switch this back off; it can only be enabled.
            this.canceledOnTouchOutside = true;
            return this;
        }

        public DialogBuilder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        public DialogBuilder setMessage(int message)
        {
            // Negative ids are ignored and leave any earlier message unchanged, for example
            // setMessage(-1) after setMessage("Hi") keeps "Hi".
            if (message >= 0) {
                this.message = context.getString(message);
            }

            return this;
        }

        public DialogBuilder setPositiveButton(int positiveTextRes, DialogInterface.OnClickListener positiveListener)
        {
            // Passing -1 as the text hides the button, even though the listener is still stored.
            this.positiveTextRes = positiveTextRes;
            this.positiveListener = positiveListener;
            return this;
        }

        public DialogBuilder setNeutralButton(int neutralTextRes, DialogInterface.OnClickListener neutralListener)
        {
            this.neutralTextRes = neutralTextRes;
            this.neutralListener = neutralListener;
            return this;
        }

        public DialogBuilder setNegativeButton(int negativeTextRes, DialogInterface.OnClickListener negativeListener)
        {
            this.negativeTextRes = negativeTextRes;
            this.negativeListener = negativeListener;
            return this;
        }

        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            this.cancelListener = listener;
            return this;
        }

        /**
         * setMultiLineButtons lets the dialog buttons show their text on two lines.
         * See {@link DialogBuilder#formatMultiLine(Button)}
         */
        public void setMultiLineButtons()
        {
            // Must be called before create(); it returns nothing, so it cannot be chained like the
            // other setters.
            this.multiLineButtons = true;
        }

        private static void formatMultiLine(@NonNull Button button)
        {
            // Turn off the fixed size for single line so the button scales and allows more span in height
            // than the width if needed.
            button.setLines(2);
            button.setMaxLines(2);
            button.setSingleLine(false);
        }
    }

    protected CustomDialog(Context context, int themeResId)
    {
        // Protected so that instances normally come from DialogBuilder.create(), which also wires
        // the buttons.
        super(context, themeResId);
    }

    /**
     * Null until create() copies the builder's listener; null means a click only dismisses the
     * dialog.
     */
    private DialogInterface.OnClickListener positiveListener;

    private DialogInterface.OnClickListener negativeListener;

    private DialogInterface.OnClickListener neutralListener;

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener)
    {
        this.negativeListener = listener;
    }

    public void setNeutralButtonListener(DialogInterface.OnClickListener listener)
    {
        this.neutralListener = listener;
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener)
    {
        this.positiveListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // The view id is the Dialog.BUTTON_* constant that create() assigned; any other id matches
        // no case and does nothing.
        int which = v.getId();
        switch (which)
        {
            case BUTTON_NEUTRAL:
                if (null != neutralListener)
                {
                    // When a listener is set the dialog is not dismissed here, so the listener has
                    // to dismiss it if it should close.
                    neutralListener.onClick(this, which);
                }
                else
                {
                    this.dismiss();
                }
                break;

            case BUTTON_NEGATIVE:
                if (null != negativeListener)
                {
                    negativeListener.onClick(this, which);
                }
                else
                {
                    this.dismiss();
                }
                break;

            case BUTTON_POSITIVE:
                if (null != positiveListener)
                {
                    positiveListener.onClick(this, which);
                }
                else
                {
                    this.dismiss();
                }
                break;
        }
    }
}
