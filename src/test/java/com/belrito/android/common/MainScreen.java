package com.belrito.android.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;

import host.AndroidHost;
import host.SignedIn;

import org.robolectric.shadows.ShadowDialog;

/** Test support: the main screen as the start opens it, and finding views by what they show. */
public final class MainScreen {

    private MainScreen() {
    }

    /** Opens the app; answers the reminder dialog the start puts on top with its positive button. */
    public static MainActivity open(SignedIn session) throws Exception {
        Activity shown = session.open();
        for (int i = 0; i < 5 && !(shown instanceof MainActivity); i++) {
            Dialog dialog = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    dialog = d;
                }
            }
            if (dialog == null) {
                if (shown instanceof com.belrito.android.common.activity.DialogActivity && !shown.isFinishing()) {
                    // Its dialogs were answered from another instance: Android resumes the one left
                    // on top, and it finishes when it has nothing to show.
                    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(shown);
                    shown = AndroidHost.follow();
                    continue;
                }
                break;
            }
            View ok = dialogButton(dialog, Dialog.BUTTON_POSITIVE);
            ok.performClick();
            shown = AndroidHost.follow();
        }
        if (!(shown instanceof MainActivity)) {
            throw new AssertionError("main screen not shown:\n" + (shown == null ? "(none)" : AndroidHost.screen(shown)));
        }
        return (MainActivity) shown;
    }

    /** A button of the app's dialogs: they take Dialog.BUTTON_* as their view id, which findViewById skips. */
    public static View dialogButton(Dialog dialog, int which) {
        return buttonWithId(dialog.getWindow().getDecorView(), which);
    }

    private static View buttonWithId(View root, int id) {
        if (root instanceof android.widget.Button && root.getId() == id && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = buttonWithId(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible view under root whose text (or content description) is the given text. */
    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root.getContentDescription() != null && text.contentEquals(root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing the text, or the nearest clickable parent of it. */
    public static void click(View view) {
        View target = view;
        while (target != null && !target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target != null && target.isClickable() ? target : view).performClick();
        AndroidHost.idle();
    }
}
