/*
 * Switches between the full dialpad and the small dialpad switch whenever the fragment's root view
 * changes height. At or below the view's minimum height the dialpad is hidden and the switch
 * shown; above it, the reverse.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 *
 * Shows either the dialpad or the dialpad switch, depending on the view's height.
 *
 */
final class DialerLayoutChangeListener implements View.OnLayoutChangeListener {
  private final DialerFragment dialer;

  DialerLayoutChangeListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }


  @Override
  public final void onLayoutChange(final View view,
                             final int left,
                             final int top,
                             final int right,
                             final int bottom,
                             final int oldLeft,
                             final int oldTop,
                             final int oldRight,
                             final int oldBottom) {
    // Changes that move the view or alter only its width are ignored. A dialpad opened with the
    // switch therefore stays open until the height changes again.
    if( view.getHeight() != (oldBottom - oldTop)){
      if(view.getHeight() <= ViewCompat.getMinimumHeight(view)){
        dialer.dialpadLayout.setVisibility(View.INVISIBLE);
        dialer.dialpadSwitch.setVisibility(View.VISIBLE);
      }
      else {
        dialer.dialpadLayout.setVisibility(View.VISIBLE);
        dialer.dialpadSwitch.setVisibility(View.INVISIBLE);
      }
    }
  }

}
