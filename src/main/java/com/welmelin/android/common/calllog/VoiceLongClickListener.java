/*
 * On a long press of the voice button, reads the number, clears the digits and starts a call
 * through makeVoiceCallAsk. In mode 3 it returns false and does nothing.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

/**
 * Handles long clicks of the voice call button.
 *
 */
final class VoiceLongClickListener implements View.OnLongClickListener {
  private final DialerFragment dialer;

  VoiceLongClickListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final boolean onLongClick(View view) {
    if (dialer.mode == 3) {
      return false;
    }

    String phoneNumber = dialer.digitsText.getText().toString();
    dialer.onClear();
    dialer.callHelper.makeVoiceCallAsk(phoneNumber);
    return true;
  }

}
