/*
 * Handles only single taps on the sharing view: inside a CommunicationFragment, a tap refreshes
 * the call controls through its call fragment, or refreshes the accepted-call indicator when there
 * is none. All other gestures are ignored here because panning and scaling are handled by the
 * touch listener.
 */
package com.belrito.android.common.screensharing;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.fragments.CommunicationFragment;

final class ScreenSharingGestureListener implements GestureDetector.OnGestureListener {
    final ScreenSharingFragment fragment;

    ScreenSharingGestureListener(ScreenSharingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The touch listener ignores the detector's result, so these return values don't decide
        // whether an event is consumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Any other parent makes a tap do nothing beyond being consumed.
        if (fragment.getParentFragment() instanceof CommunicationFragment) {
            CallFragment callFragment = ((CommunicationFragment) fragment.getParentFragment()).getCallFragment();
            if (callFragment != null) {
                callFragment.updateCallControlVisibility();
            } else {
                ((CommunicationFragment) fragment.getParentFragment()).updateIndicatorForAcceptedCall();
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
