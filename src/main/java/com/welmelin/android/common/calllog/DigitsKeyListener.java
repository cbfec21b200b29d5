/*
 * Acts on hardware key input in the digits field. When a dialpad character key is released, mode 2
 * sends it as DTMF, and mode 3 with live digit entry sends the field's whole text to the in-call
 * handler. It always returns false, so the EditText still handles the key itself.
 */
package com.welmelin.android.common.calllog;

import android.view.KeyEvent;
import android.view.View;

import org.belrito.common.application.ClientCommonApplication;

/** Handles key presses for the digits EditText. */
final class DigitsKeyListener implements View.OnKeyListener {
  private final DialerFragment dialer;

  DigitsKeyListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final boolean onKey(View view, final int keyCode, final KeyEvent event) {
      // Only key release is handled, so each press is acted on once rather than on both down and
      // up.
      if( event.getAction() == KeyEvent.ACTION_UP) {
          char key = (char) event.getUnicodeChar();
          switch (key){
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
              case '0':
                  if (2 == dialer.mode) {
                      ClientCommonApplication.getInstance().getCallManager().sendDTMF(key);
                  } else if (3 == dialer.mode && ClientCommonApplication.getInstance().isLiveDigitEntryEnabled()) {
                      dialer.inCallHandler.sendDigits(dialer.digitsText.getText().toString());
                  }
                  break;
              default:
                  break;
          }
      }
      return false;
  }
}
