/*
 * Hands a text to the accessibility framework so a screen reader can speak it. It does this only
 * when both a view and a text are given and accessibility is turned on. The screen and title
 * methods pass their title straight to announce.
 */
package com.belrito.android.support;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/**
 * Speaks a text through the accessibility service when one is on.
 */
public final class AccessibilityAnnouncer {

    private AccessibilityAnnouncer() {
    }

    public static void announce(Context context, View view, CharSequence text) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Any null argument, a missing manager or disabled accessibility turns the call into a
        // silent no-op, so callers need not check first.
        if (view != null && text != null && manager != null && manager.isEnabled()) {
            view.announceForAccessibility(text);
        }
    }

    public static void announceScreen(Context context, View view, CharSequence title) {
        announce(context, view, title);
    }

    public static void announceScreenTitle(Context context, View view, CharSequence title) {
        announce(context, view, title);
    }

    public static void announceTitle(Context context, View view, CharSequence title) {
        announce(context, view, title);
    }
}
