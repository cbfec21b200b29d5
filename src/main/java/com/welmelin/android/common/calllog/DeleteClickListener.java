/*
 * Deletes text from the dialer's digits field when the delete button is tapped. In mode 3 with
 * live digit entry on, it then sends the remaining text to the in-call handler.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

import com.belrito.android.support.Logger2;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Handles clicks on the delete button.
 *
 */
final class DeleteClickListener implements View.OnClickListener {
  private final DialerFragment dialer;

  DeleteClickListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final void onClick(View view) {
    Logger2.debug(DialerFragment.TAG, "deleteButton.OnClickListener()");
    int nSelectionStart = dialer.digitsText.getSelectionStart();
    int nSelectionEnd = dialer.digitsText.getSelectionEnd();
    // With no selection, stepping the start back by one deletes the character before the caret. At
    // the start of the field the start becomes -1, so nothing is deleted.
    if (nSelectionStart == nSelectionEnd) {
      nSelectionStart--;
    }
    if (nSelectionStart >= 0) {
      dialer.digitsText.getText().delete(nSelectionStart, nSelectionEnd);
    }

    if (3 == dialer.mode && ClientCommonApplication.getInstance().isLiveDigitEntryEnabled()) {
      dialer.inCallHandler.sendDigits(dialer.digitsText.getText().toString());
    }
  }

}
