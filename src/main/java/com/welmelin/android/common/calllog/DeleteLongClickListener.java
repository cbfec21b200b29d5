/*
 * Empties the digits field on a long press of the delete button. In mode 3 with live digit entry
 * on, it sends an empty string to the in-call handler so the handler matches the cleared field.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

import com.belrito.android.support.Logger2;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Handles long clicks on the delete button.
 *
 */
final class DeleteLongClickListener implements View.OnLongClickListener {
  private final DialerFragment dialer;

  DeleteLongClickListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final boolean onLongClick(View view) {
    Logger2.debug(DialerFragment.TAG, "deleteButton.OnLongClickListener()");
    if (dialer.digitsText.getText().length() > 0) {
      dialer.digitsText.getText().clear();
    }

    if (3 == dialer.mode && ClientCommonApplication.getInstance().isLiveDigitEntryEnabled()) {
      dialer.inCallHandler.sendDigits("");
    }
    // Returning true consumes the long press.
    return true;
  }

}
