/*
 * Tapping the overlay behind the overflow menu dismisses the menu: the menu fragment is removed
 * and the overlay hidden.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

final class OverflowOverlayClickListener implements View.OnClickListener {
  private final DialerFragment dialer;

  OverflowOverlayClickListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final void onClick(final View view) {
    dialer.hideOverflowMenu();
  }

}
