/*
 * Toggles the dialpad overflow menu. The first tap adds an OverflowDialpadFragment under a fixed
 * tag, and later taps show or hide that same fragment, with the overlay visible exactly while the
 * menu is shown. DialerFragment.hideOverflowMenu removes the fragment by this tag, so the tap
 * after that adds a new one.
 */
package com.welmelin.android.common.calllog;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.fragments.OverflowDialpadFragment;

import uk.co.hihi.connect.R;

final class OverflowMenuClickListener implements View.OnClickListener {
  private final DialerFragment dialer;

  OverflowMenuClickListener(final DialerFragment dialer) {
    this.dialer = dialer;
  }

  @Override
  public final void onClick(View v) {
    final FragmentManager fm = dialer.getActivity().getSupportFragmentManager();
    // Must equal the tag that DialerFragment.hideOverflowMenu looks up.
    final String tag = "MENU_OVERFLOW_FRAGMENT_DIALPAD";
    Fragment fragment = fm.findFragmentByTag(tag);
    if (fragment == null) {
      final FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.menuOverflowFragmentContainer, new OverflowDialpadFragment(), tag);
      ft.commit();
      dialer.menuOverflowOverlay.setVisibility(View.VISIBLE);
    } else {
      final FragmentTransaction ft = fm.beginTransaction();
      if (fragment.isHidden()) {
        ft.show(fragment);
        dialer.menuOverflowOverlay.setVisibility(View.VISIBLE);
      } else {
        ft.hide(fragment);
        dialer.menuOverflowOverlay.setVisibility(View.GONE);
      }
      ft.commit();
    }
  }

}
