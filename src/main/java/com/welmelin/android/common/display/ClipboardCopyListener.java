/*
 * Long-click handler that copies the text of a pressed TextView to the system clipboard and
 * confirms with a toast, getting both the clipboard service and the toast context from the
 * application singleton.
 */
package com.welmelin.android.common.display;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.support.ToastHelper;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * On long click listener that does "copy to clipboard" of the clicked view text
 */
public final class ClipboardCopyListener implements View.OnLongClickListener {

    /**
     * on long click listener
     * 
     * @param v
     *            view
     */
    @Override
    public boolean onLongClick(final View v) {
        // Stays false for any view that is not a TextView, so the long click is left unconsumed
        // and other handlers can still act on it.
        boolean result = false;
        if (v instanceof TextView) {
            ClientCommonApplication application = ClientCommonApplication.getInstance();
            final ClipboardManager clipboard =
                    (ClipboardManager) application
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(((TextView) v).getText());
            ToastHelper.showToast(application,
                    application.getString(R.string.copied_to_clipboard));

            // Returning true consumes the long click.
            result = true;

        }

        return result;
    }

}
