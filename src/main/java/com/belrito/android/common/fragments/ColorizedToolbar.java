/*
 * Toolbar subclass that tints its built-in icons with the PrimaryIcon colour. After the first
 * global layout it finds the overflow and up buttons by their content description and applies a
 * SRC_ATOP colour filter to their drawables; on Lollipop and later it also clears the filter on
 * the view described by drawer_open. Views are located by description text, so only icons whose
 * description matches a string resource are affected.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

public class ColorizedToolbar extends Toolbar {

    private Context context;
    private PorterDuffColorFilter colorFilter;

    public ColorizedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // SRC_ATOP keeps each icon's shape and transparency and replaces its colour with the
        // filter colour.
        colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(this.context,  R.color.PrimaryIcon), PorterDuff.Mode.SRC_ATOP);

    }

    private void tintIconByResId(int resId) {
        tintViewWithText(resId, colorFilter);
    }

    private void tintViewWithText(final int resId, final PorterDuffColorFilter filter){

        final ArrayList<View> views = new ArrayList<>();
        final String  resourceName = context.getString(resId);
        // findViewsWithText matches descendants whose content description contains the resource
        // text, ignoring case; only the first match is tinted.
        findViewsWithText(views, resourceName, FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        if (views.isEmpty()) {
            return; // not found
        }

        final View view = views.get(0);
        if (view instanceof ImageButton) {
            // An ImageButton is tinted in a posted runnable, after the current pass on the UI
            // thread, while a plain ImageView is tinted at once.
            post(new Runnable() {
                @Override
                public void run() {
                    ((ImageButton) view).getDrawable().setColorFilter(filter);
                }
            });
        }else if (view instanceof ImageView) {
            ((ImageView) view).getDrawable().setColorFilter(filter);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tintOverflowIcons();
                // On API 16 and later the listener removes itself after the first layout, so the
                // icons are tinted once; on older versions it stays and tints again on every
                // layout.
                if (Build.VERSION.SDK_INT >= 16) { // removeOnGlobalLayoutListener needs API 16
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    public final void tintOverflowIcons() {

        final int resId = androidx.appcompat.R.string.abc_action_menu_overflow_description;
        tintIconByResId(resId);

        tintIconByResId(R.string.abc_action_bar_up_description);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passing a null filter removes any colour filter from the drawer icon, leaving its
            // own colours.
            tintViewWithText(R.string.drawer_open,  null);
        }
    }
}
