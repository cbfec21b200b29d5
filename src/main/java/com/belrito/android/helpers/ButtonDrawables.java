/*
 * Builds state-dependent backgrounds and color lists for call-screen buttons, list items and
 * separators from color and dimension resources. Public methods resolve colors through
 * ContextCompat with the given Context and build new drawable objects on each call. The private
 * helpers solidColor, roundedRect and borderedRect make single shapes, and buildStateList and
 * borderedWithSeparator combine them. StateListDrawable and ColorStateList pick the first entry
 * whose state spec matches, so entry order decides which color wins and catch-all entries must
 * come last.
 */
package com.belrito.android.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;
import org.belrito.common.resources.ResourceIds;

public final class ButtonDrawables {

    /**
     * Focused and pressed states both use the primary button color; any other state shows the
     * content background.
     */
    public static StateListDrawable getPrimaryButtonDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        int disabledColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int pressedColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int normalColor = ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground);
        return buildStateList(disabledColor, pressedColor, normalColor);
    }

    /**
     * Like the primary variant, but idle buttons show the transparent overlay color instead of the
     * content background.
     */
    public static StateListDrawable getOverlayButtonDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        int disabledColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int pressedColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int normalColor = ContextCompat.getColor(context, ResourceIds.Color.call_transparent_overlay);
        return buildStateList(disabledColor, pressedColor, normalColor);
    }

    /**
     * Idle buttons are fully transparent, so only focus or press paints the primary color.
     */
    public static StateListDrawable getTransparentButtonDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        int disabledColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int pressedColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int normalColor = ContextCompat.getColor(context, android.R.color.transparent);
        return buildStateList(disabledColor, pressedColor, normalColor);
    }

    /**
     * Focused and pressed share one black-tint resource; all other states use a second one.
     */
    public static StateListDrawable getDimmedButtonDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        int disabledColor = ContextCompat.getColor(context, ResourceIds.Color.call_25_percent_black);
        int pressedColor = ContextCompat.getColor(context, ResourceIds.Color.call_25_percent_black);
        int normalColor = ContextCompat.getColor(context, ResourceIds.Color.call_10_percent_black);
        return buildStateList(disabledColor, pressedColor, normalColor);
    }

    /**
     * Background for selectable items: selected items get the primary color and unselected ones
     * stay transparent.
     */
    public static StateListDrawable getSelectorDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        ColorDrawable normalBG = new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton));
        ColorDrawable pressedBG = new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.call_transparent_white_overlay));
        // LayerDrawable draws its array in order, so the translucent white overlay is painted over
        // the primary color.
        LayerDrawable selectedDisabledDrawable = new LayerDrawable(new Drawable[] { normalBG, pressedBG });
        StateListDrawable ret = new StateListDrawable();
        // A minus sign means the state must be absent, so this entry matches only a selected item
        // that is disabled. It precedes the plain selected entry, which would otherwise match
        // first.
        ret.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_selected }, selectedDisabledDrawable);
        ret.addState(new int[] { android.R.attr.state_selected },
                new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton)));
        ret.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_enabled },
                new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        // Reached for any unselected item, enabled or not.
        ret.addState(new int[] { -android.R.attr.state_selected },
                new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        return ret;
    }

    /**
     * Two-entry selector: disabled views show the transparent overlay color, and every other state
     * shows the primary button color.
     */
    public static StateListDrawable getOverlaySelectorDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        StateListDrawable ret = new StateListDrawable();
        ret.addState(new int[] { -android.R.attr.state_enabled }, solidColor(ContextCompat.getColor(context, ResourceIds.Color.call_transparent_overlay)));
        // WILD_CARD matches every state, so it has to stay after the disabled entry.
        ret.addState(StateSet.WILD_CARD, solidColor(ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton)));
        return ret;
    }

    public static ColorStateList getTextColorList(Context context) {
        CallController.getInstance().getColorProvider();
        // Checked in order: pressed wins over focused, and both win over selected.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_focused }, // focused
                new int[] { -android.R.attr.state_pressed, android.R.attr.state_selected }, // selected
                new int[] { -android.R.attr.state_focused, android.R.attr.state_selected }, // selected
                StateSet.WILD_CARD // the rest
        };

        final int pressed = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButtonReverse);
        final int focused = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButtonReverse);
        final int selected = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        final int selectedNotFocused = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        final int normal = ContextCompat.getColor(context, ResourceIds.Color.CallSecondaryContentText);

        // Each color pairs with the state spec at the same index, so the two arrays must stay
        // equal in length and order.
        int[] colors = new int[] {
                pressed, // pressed
                focused, // focused
                selected, // selected
                selectedNotFocused, // selected
                normal // the rest
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Three-state selector shared by the plain button drawables: the first color shows while
     * focused, the second while pressed and the third otherwise. A view that is both focused and
     * pressed gets the first color, because the focused entry is checked first.
     */
    private static StateListDrawable buildStateList(int focusedColor, int pressedColor, int normalColor) {
        StateListDrawable ret = new StateListDrawable();
        ret.addState(new int[] { android.R.attr.state_focused }, solidColor(focusedColor));
        ret.addState(new int[] { android.R.attr.state_pressed }, solidColor(pressedColor));
        ret.addState(StateSet.WILD_CARD, solidColor(normalColor));
        return ret;
    }

    /**
     * Plain filled rectangle with no corners or stroke; a fresh instance is returned for every
     * state entry.
     */
    private static GradientDrawable solidColor(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        return shape;
    }

    /**
     * Same three states as buildStateList, but each shape has rounded corners and the idle shape
     * is transparent.
     */
    public static StateListDrawable getRoundedButtonDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        int focusedColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int pressedColor = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        int normalColor = ContextCompat.getColor(context, android.R.color.transparent);
        // getDimension returns unrounded pixels as a float, which setCornerRadius accepts
        // directly.
        float cornerRadius = context.getResources().getDimension(ResourceIds.Dimens.viewOffsetSmallPlus);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_focused }, roundedRect(focusedColor, cornerRadius));
        drawable.addState(new int[] { android.R.attr.state_pressed }, roundedRect(pressedColor, cornerRadius));
        drawable.addState(StateSet.WILD_CARD, roundedRect(normalColor, cornerRadius));
        return drawable;
    }

    private static GradientDrawable roundedRect(int color, float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(cornerRadius);
        return shape;
    }

    /**
     * borderWidth is a dimension resource id, not a pixel count; it is resolved here with
     * getDimensionPixelOffset, which truncates to whole pixels.
     */
    private static GradientDrawable borderedRect(Context context, int color, int borderColor, int borderWidth) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setStroke(context.getResources().getDimensionPixelOffset(borderWidth), borderColor);
        return shape;
    }

    /**
     * Icon tint: disabled icons use the symbolic gray resource, and all other states use the
     * primary button color.
     */
    public static ColorStateList getIconColorList(Context context) {
        CallController.getInstance().getColorProvider();
        int primary = ContextCompat.getColor(context, ResourceIds.Color.CallSymbolicGray);
        int pressed = ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton);
        // The empty state spec matches any state and acts as the fallback, so it must stay second.
        return new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] {}, // the rest
        }, new int[] {
                primary, // disabled
                pressed, // the rest
        });
    }

    /**
     * Layers a content-background color over a separator-colored layer. The top layer is inset
     * from the bottom, which leaves a separator line visible along the bottom edge.
     */
    public static LayerDrawable getSeparatorDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        ColorDrawable division = new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallPrimarySeparator));
        ColorDrawable background = new ColorDrawable(ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { division, background });
        // Arguments are the layer index, then left, top, right and bottom insets in pixels; if
        // viewOffsetMicro resolves to 2 px, the line is 2 px tall.
        layerDrawable.setLayerInset(1, 0, 0, 0, context.getResources().getDimensionPixelOffset(ResourceIds.Dimens.viewOffsetMicro));
        return layerDrawable;
    }

    /**
     * List item background with a bottom border: focused or pressed items get a primary-colored
     * border of viewOffsetNano width, and idle items get a separator-colored border of
     * viewOffsetPico width.
     */
    public static StateListDrawable getListItemDrawable(Context context) {
        CallController.getInstance().getColorProvider();
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_focused },
                borderedWithSeparator(context,
                        ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground),
                        ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton),
                        ResourceIds.Dimens.viewOffsetNano));
        // Matches any state that is neither focused nor pressed, so the next entry is reached only
        // for pressed items that are not focused.
        drawable.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_pressed },
                borderedWithSeparator(context,
                        ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground),
                        ContextCompat.getColor(context, ResourceIds.Color.CallSeparators),
                        ResourceIds.Dimens.viewOffsetPico));
        drawable.addState(new int[] { android.R.attr.state_pressed },
                borderedWithSeparator(context,
                        ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground),
                        ContextCompat.getColor(context, ResourceIds.Color.CallPrimaryButton),
                        ResourceIds.Dimens.viewOffsetNano));
        drawable.addState(new int[] { android.R.attr.enabled },
                borderedWithSeparator(context,
                        ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground),
                        ContextCompat.getColor(context, ResourceIds.Color.CallSeparators),
                        ResourceIds.Dimens.viewOffsetPico));
        drawable.addState(new int[] { -android.R.attr.enabled },
                borderedWithSeparator(context,
                        ContextCompat.getColor(context, ResourceIds.Color.CallContentBackground),
                        ContextCompat.getColor(context, ResourceIds.Color.CallSeparators),
                        ResourceIds.Dimens.viewOffsetPico));
        return drawable;
    }

    /**
     * Stacks a background-filled layer over a stroked rectangle of the same fill, covering it down
     * to a bottom strip of viewOffsetSmallish height. Only the stroke inside that strip shows, so
     * the border appears as a line at the bottom.
     */
    private static LayerDrawable borderedWithSeparator(Context context, int backgroundColor, int borderColor, int borderWidth) {
        GradientDrawable background = borderedRect(context, backgroundColor, borderColor, borderWidth);
        GradientDrawable separatorInset = solidColor(backgroundColor);
        LayerDrawable insetDrawable = new LayerDrawable(new Drawable[] { background, separatorInset });
        insetDrawable.setLayerInset(1, 0, 0, 0,
                context.getResources().getDimensionPixelOffset(ResourceIds.Dimens.viewOffsetSmallish));
        return insetDrawable;
    }
}
