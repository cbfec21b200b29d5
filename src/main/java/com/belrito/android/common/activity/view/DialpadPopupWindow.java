package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.helpers.ButtonDrawables;
import com.belrito.android.helpers.UiUtils;
import org.belrito.common.resources.ResourceIds;

/**
 * A {@link android.widget.PopupWindow} containing a dial pad.
 */
public final class DialpadPopupWindow extends PopupWindow implements View.OnClickListener, View.OnKeyListener {

    /* The context from the Activity, required. */
    private Context context;

    /* The views for the popup, required. */
    private View anchorView;
    private View popupView;

    /* The text for the phone number typed. Can be null. */
    private TextView digitsText;


    private LinearLayout dialerLayout;

    /* The listener for dial pad actions. */
    private DialpadListener listener;

    /**
     * Instantiates a new dialpad popup window.
     *
     * @param context    the context
     * @param anchorView the anchor view
     * @param listener   the listener
     */
    public DialpadPopupWindow(Context context, View anchorView, DialpadListener listener) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.popupView = View.inflate(this.context, ResourceIds.Layout.call_popup, null);

        // PopupWindow needs a non-null background for touches outside it and the back key to
        // dismiss it; this empty bitmap drawable supplies one.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setContentView(popupView);

        // Touches on the outer area dismiss the popup.
        RelativeLayout popupWindow = (RelativeLayout) popupView.findViewById(ResourceIds.Id.dialpad_container);
        // Clicks on the outer container reach onClick as a RelativeLayout that is not a
        // DialpadButton, which dismisses the popup.
        popupWindow.setOnClickListener(this);
        dialerLayout = (LinearLayout) popupView.findViewById(ResourceIds.Id.dialpad_dialer);
        // The dial pad area gets its own listener so onClick can swallow taps on it as a
        // LinearLayout, instead of letting them reach the container and dismiss the popup.
        dialerLayout.setOnClickListener(this);

        // Apply the background drawable to our popup action buttons.
        LinearLayout actionsLayout = (LinearLayout) popupView.findViewById(ResourceIds.Id.call_popup_dial_actions);
        actionsLayout.setBackground(ButtonDrawables.getSeparatorDrawable(this.context));

        // Each of these ids must exist in call_popup, or findViewById returns null and setupButton
        // fails. Only a button's String tag decides which character it sends.
        this.setupButton(ResourceIds.Id.button1);
        this.setupButton(ResourceIds.Id.button2);
        this.setupButton(ResourceIds.Id.button3);
        this.setupButton(ResourceIds.Id.button4);
        this.setupButton(ResourceIds.Id.button5);
        this.setupButton(ResourceIds.Id.button6);
        this.setupButton(ResourceIds.Id.button7);
        this.setupButton(ResourceIds.Id.button8);
        this.setupButton(ResourceIds.Id.button9);
        this.setupButton(ResourceIds.Id.buttonstar);
        this.setupButton(ResourceIds.Id.button0);
        this.setupButton(ResourceIds.Id.buttonpound);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setTouchable(true);
        this.setFocusable(true);
        RelativeLayout.LayoutParams dialerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Orientation is read only here, so the margins follow the orientation at construction
        // time. Portrait uses 80dp above and below; landscape uses 160dp left and right.
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            dialerParams.bottomMargin = UiUtils.dpToPx(context, 80.0);
            dialerParams.topMargin = UiUtils.dpToPx(context, 80.0);
            dialerParams.leftMargin = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetLarge);
            dialerParams.rightMargin = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetLarge);
        } else {
            dialerParams.bottomMargin = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetLarge);
            dialerParams.topMargin = UiUtils.getPixelOffset(context, ResourceIds.Dimen.viewOffsetLarge);
            dialerParams.leftMargin = UiUtils.dpToPx(context, 160.0);
            dialerParams.rightMargin = UiUtils.dpToPx(context, 160.0);
        }
        dialerLayout.setLayoutParams(dialerParams);
        // dismiss and onClick use digitsText without a null check, so the layout must contain this
        // view.
        this.digitsText = (TextView) popupView.findViewById(ResourceIds.Id.call_popup_digitsText);

        this.listener = listener;
    }

    /**
     * Setup button.
     *
     * @param id the id
     */
    private void setupButton(int id) {
        View button = popupView.findViewById(id);
        button.setBackground(ButtonDrawables.getPrimaryButtonDrawable(context));
        button.setOnClickListener(this);
        button.setOnKeyListener(this);
    }

    /**
     * Dismiss the popup window.
     */
    @Override
    public void dismiss() {
        // The field is cleared on every dismiss, so the next show starts empty unless a number is
        // passed.
        digitsText.setText("");
        digitsText.setCursorVisible(false);
        super.dismiss();
    }

    /**
     * Show the popup window.
     *
     * @param phoneNumber the phone number to display for typed digits, can be
     *                    null
     */
    public final void show(final String phoneNumber) {
        // The y offset is the anchor's top relative to its own parent, measured from the top of
        // the window.
        super.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, anchorView.getTop());
        // A null or empty number leaves the field as it is, which is empty after a dismiss.
        if (!TextUtils.isEmpty(phoneNumber)) {
            digitsText.setText(phoneNumber);
        }
    }

    /**
     * @see android.view.View.OnClickListener
     */
    @Override
    public void onClick(View view) {
        // This check must come first: the dial pad and the action row are LinearLayouts, and their
        // clicks must neither dismiss nor send a digit.
        if (view instanceof LinearLayout) {
            // Don't respond to clicks anywhere else (key presses, digit display
            // text, and so on).
            return;
        }
        // Dismiss the popup when the close icon or background area are touched.
        if (view instanceof RelativeLayout && !(view instanceof DialpadButton)) {
            // Execution goes on after dismissing; the container has no String tag, so the tag
            // check below returns.
            this.dismiss();
        }

        // A non-null tag must be a non-empty String, and only its first character is used. For
        // example, a tag of "5" sends '5'.
        final String number = (String) view.getTag();
        if (number == null) {
            // Some non-button view, just return.
            return;
        }

        // Without a listener, the digit is neither reported nor added to the display.
        if (listener != null) {
            this.listener.onDigitPressed(number.charAt(0));
            digitsText.setText(TextUtils.concat(digitsText.getText() + String.valueOf(number.charAt(0))));
        }
    }

    /**
     * Handle key events, for digits typed using a keyboard.
     *
     * @see android.view.View.OnKeyListener
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Keys without a printable character give 0, which matches no case and is ignored.
            char number = (char) event.getUnicodeChar();

            switch (number) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '*':
                case '#':
                    if (listener != null) {
                        this.listener.onDigitPressed(number);
                        digitsText.setText(TextUtils.concat(digitsText.getText() + String.valueOf(number)));
                    }
            }
        }
        // Always returns false, so the key event still goes on to the default handling.
        return false;
    }

    /**
     * Gets the dialed digits (if any).
     *
     * @return the digits
     */
    /**
     * Replaces the dialed digits shown (null shows none).
     */
    public final void setDialedText(final String digits) {
        if (digitsText != null) {
            digitsText.setText(digits == null ? "" : digits);
        }
    }

    public String getDigits() {
        if (digitsText != null) {

            return digitsText.getText().toString();
        } else {
            return null;
        }

    }

    /**
     * The listener for dialpad actions.
     */
    public interface DialpadListener {

        /**
         * Called when a dialpad digit was pressed.
         *
         * @param number the number pressed
         */
        void onDigitPressed(char number);
    }
}
