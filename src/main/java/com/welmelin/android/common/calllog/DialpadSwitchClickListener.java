/*
 * When the switch is tapped, hides the soft keyboard for whatever view has focus, then shows the
 * full dialpad and hides the switch. The layout listener may reverse this on the next change in
 * height.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

import com.welmelin.android.common.display.CommonUtils;

/**
 * Handles clicks of the dialpad switch.
 *
 */
final class DialpadSwitchClickListener implements View.OnClickListener {
  private final DialerFragment dialer;

  DialpadSwitchClickListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final void onClick(View view) {
    CommonUtils.hideSoftKeyboard(dialer.getActivity(), dialer
        .getActivity().getCurrentFocus());

    dialer.dialpadLayout.setVisibility(View.VISIBLE);
    dialer.dialpadSwitch.setVisibility(View.INVISIBLE);
  }

}
