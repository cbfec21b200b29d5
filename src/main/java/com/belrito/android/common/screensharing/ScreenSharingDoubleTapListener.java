/*
 * Toggles zoom on a double tap: a zoomed view resets to scale 1 with all drag and translation
 * fields at zero, and an unzoomed view jumps to scale 2; the fragment then pushes the result to
 * the texture. Confirmed single taps are consumed.
 */
package com.belrito.android.common.screensharing;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

final class ScreenSharingDoubleTapListener implements GestureDetector.OnDoubleTapListener {
    final ScreenSharingFragment fragment;

    ScreenSharingDoubleTapListener(ScreenSharingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (fragment.zoom > 1f) {
            fragment.dragStartX = 0f;
            fragment.dragStartY = 0f;
            fragment.translateX = 0f;
            fragment.translateY = 0f;
            fragment.prevTranslateX = 0f;
            fragment.prevTranslateY = 0f;
            fragment.zoom = 1f;
        } else {
            // A fresh detector drops any pinch state the old one held before zooming in.
            fragment.
                    scaleDetector = new ScaleGestureDetector(
                    fragment.context,
                    fragment);
            fragment.zoom = 2.0f;
        }
        fragment.applyTransform();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
