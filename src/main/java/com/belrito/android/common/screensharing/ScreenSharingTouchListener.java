/*
 * Turns raw touches on the sharing container into panning and pinch zoom. Each event goes to the
 * tap detector first. The switch then updates dragState and the translation, the scale detector
 * updates zoom, and clampTranslation bounds and applies the result. While pinching or panning, the
 * parent is told not to intercept, except when the texture is panned fully to its positive edge.
 */
package com.belrito.android.common.screensharing;

import android.view.MotionEvent;
import android.view.View;

import com.belrito.android.support.Logger2;

final class ScreenSharingTouchListener implements View.OnTouchListener {
    final ScreenSharingFragment fragment;

    ScreenSharingTouchListener(ScreenSharingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.gestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only while zoomed. The start stores the finger position minus the
                // previous translation, so with prevTranslateX 100 and a down at x 300 the start
                // is 200, and a move to 350 gives translateX 150.
                if (fragment.zoom > 1f) {
                    fragment.dragState = 1;
                    fragment.dragStartX = event.getX() - fragment.prevTranslateX;
                    fragment.dragStartY = event.getY() - fragment.prevTranslateY;
                    Logger2.logEvent(ScreenSharingFragment.LOG_TAG, "[TESTING] prevDx " + fragment.prevTranslateX);
                }
                break;
            // A second finger switches to pinch mode, which stops the pan updates in ACTION_MOVE.
            case MotionEvent.ACTION_POINTER_DOWN:
                fragment.dragState = 2;
                break;
            // The early return means the scale detector and the clamp don't see this final up
            // event.
            case MotionEvent.ACTION_UP:
                if (fragment.dragState != 0) {
                    fragment.dragState = 0;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (fragment.dragState == 1) {
                    fragment.translateX = event.getX() - fragment.dragStartX;
                    fragment.translateY = event.getY() - fragment.dragStartY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // While a drag or pinch is active, the scale detector is not given this event and
                // dragState stays as it was until ACTION_UP.
                if (fragment.dragState != 0) return true;
                break;
        }
        fragment.scaleDetector.onTouchEvent(event);

        // Pinching keeps the parent from taking the touch stream; the clamp also applies the zoom
        // that onScale just changed.
        if (fragment.dragState == 2) {
            fragment.sharingContainer.getParent().requestDisallowInterceptTouchEvent(true);
            fragment.clampTranslation();
        } else if (fragment.dragState == 1) {
            fragment.clampTranslation();
            // The parent may intercept only once the pan has reached the positive edge with
            // translateX above zero.
            fragment.sharingContainer.getParent().requestDisallowInterceptTouchEvent(!(fragment.atEdge && fragment.translateX > 0f));
            Logger2.logEvent(ScreenSharingFragment.LOG_TAG, "[TESTING] dx " + fragment.translateX + " motioneventX " + event.getX() + " startX " + fragment.dragStartX);
        }
        return true;
    }
}
