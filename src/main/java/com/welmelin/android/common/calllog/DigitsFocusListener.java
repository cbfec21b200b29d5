package com.welmelin.android.common.calllog;

import android.view.View;

import com.welmelin.android.common.display.CommonUtils;

/**
 * Handles focus changes in the digits field: on any change, hide the soft keyboard.
 *
 */
final class DigitsFocusListener implements View.OnFocusChangeListener {
  private final DialerFragment dialer;

  DigitsFocusListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final void onFocusChange(final View view, boolean b) {
    CommonUtils.hideSoftKeyboard(dialer.getActivity(), dialer.digitsText);
  }

}
