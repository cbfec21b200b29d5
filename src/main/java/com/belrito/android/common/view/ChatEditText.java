/*
 * Chat input field that keeps its accessibility content description in step with the typed text,
 * and copies text with its smiley markup filtered. A TextWatcher added in the constructor rebuilds
 * the description through SmileyText on each change. After each change it tells every registered
 * EmptyStateListener whether the field is now empty. Only the copy context menu action is handled
 * here; other actions go to EditText. Gaining focus announces the current description.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.welmelin.android.common.display.SmileyText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatEditText extends EditText {

    /**
     * Notified after each text change whether the field is empty.
     */
    public interface EmptyStateListener {

        public void onEmptyStateChanged(boolean isEmpty);
    }

    private Context context;

    private static final String LOG_TAG = Logger2.makeTag(ChatEditText.class);

    /**
     * Synchronized list; callbacks iterate over a copy, so a listener registered during a callback
     * is first called on the next change.
     */
    private final List<EmptyStateListener> listeners = Collections.synchronizedList(new ArrayList<EmptyStateListener>());

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is converted to HTML with smiley codes, and that HTML is then converted
            // back into a readable string for screen readers.
            String withSmileysCode = SmileyText.strToHtml2(s.toString());
            String contentDescription = SmileyText.convertToStr2(context, withSmileysCode);
            setContentDescription(contentDescription);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            List<EmptyStateListener> listeners2Callback = new ArrayList<EmptyStateListener>(listeners);
            for (EmptyStateListener listener : listeners2Callback) {
                // Emptiness is read from the field's current length, and listeners are called
                // after every change even when the empty state did not flip.
                listener.onEmptyStateChanged(length() == 0);
            }
        }
    };

    /**
     * @param context Context.
     * @param attrs AttributeSet.
     */
    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        // Without focus the selection is ignored and the whole text is used.
        if (!isFocused()) {
            selStart = 0;
            selEnd = getText().length();
        }

        int min = Math.min(selStart, selEnd);
        int max = Math.max(selStart, selEnd);

        // Negative selection indices are clamped to 0, which gives an empty range.
        if (min < 0) {
            min = 0;
        }
        if (max < 0) {
            max = 0;
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        switch (id) {
            case android.R.id.copy:
                // An empty selection copies everything; for example, a caret at 5 in 12 characters
                // copies the range 0 to 12.
                if (min == max) {
                    min = 0;
                    max = getText().length();
                }

                // The selected span is turned into HTML, SmileyText filters it, and the result is
                // parsed back into styled text before it is placed on the clipboard.
                clipboard.setText(Html.fromHtml(SmileyText.filterHtml2(Html.toHtml((Spanned) getText().subSequence(min, max)))));

                return true;

            default:
                return super.onTextContextMenuItem(id);
        }
    }

    /**
     * @param listener EmptyStateListener.
     */
    public final void registerListener2(EmptyStateListener listener) {
        Logger2.d(LOG_TAG, "registerListener()#started listener = " + listener);
        this.listeners.add(listener);
        Logger2.d(LOG_TAG, "registerListener()#finished");
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The announcement is made only when focus is gained, not when it is lost.
        if (focused) {
            AccessibilityAnnouncer.announce(this.context, this, this.getContentDescription());
        }
    }
}
