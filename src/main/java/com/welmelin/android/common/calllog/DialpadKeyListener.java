/*
 * Turns dialpad taps into text at the caret in the digits field, plus an action that depends on
 * mode. In mode 2 each key is also sent as DTMF; in mode 3 with live digit entry, the whole text
 * goes to the in-call handler. Long presses insert special characters or dial voicemail, in modes
 * 1 and 3 only.
 */
package com.welmelin.android.common.calllog;

import com.belrito.android.common.activity.view.Dialpad;
import com.belrito.android.support.Logger2;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Handles taps of keys in the dialpad.
 *
 */
final class DialpadKeyListener implements Dialpad.DialpadListener {
  private final DialerFragment dialer;

  DialpadKeyListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final void onDigit(char key) {
    Logger2.debug(DialerFragment.TAG, "dialPad.onDialpadKeyClicked()");
    int nSelectionStart = dialer.digitsText.getSelectionStart();
    // Inserts at the selection start, so a selected range is kept and the key goes before it.
    dialer.digitsText.getText().insert(nSelectionStart, key + "");

    if (2 == dialer.mode) {
      ClientCommonApplication.getInstance().getCallManager().sendDTMF(key);
    } else if (3 == dialer.mode && ClientCommonApplication.getInstance().isLiveDigitEntryEnabled()) {
      dialer.inCallHandler.sendDigits(dialer.digitsText.getText().toString());
    }
  }

  @Override
  public final boolean onDigitLongPress(char key) {
    Logger2.debug(DialerFragment.TAG, "dialPad.onDialpadKeyLongClicked()");
    // In mode 1, 0 gives '+', 1 calls voicemail, * gives ',' and # gives ';'. Every long press in
    // mode 1 is reported as handled, even on keys with no action. Mode 3 handles only 0, and all
    // other cases return false.
    if (1 == dialer.mode) {
      int nSelectionStart = dialer.digitsText.getSelectionStart();
      if (key == '0') {
          dialer.digitsText.getText().insert(nSelectionStart, "+");
      } else if (key == '1') {
          dialer.callHelper.makeVoicemailCall();
      } else if (key == '*') {
          dialer.digitsText.getText().insert(nSelectionStart, ",");
      } else if (key == '#') {
          dialer.digitsText.getText().insert(nSelectionStart, ";");
      }
      return true;
    } else if (3 == dialer.mode
        && key == '0') {
      int nSelectionStart = dialer.digitsText.getSelectionStart();
      dialer.digitsText.getText().insert(nSelectionStart, "+");
      return true;
    }
    return false;
  }

}
