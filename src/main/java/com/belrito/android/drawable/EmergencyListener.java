/*
 * Builds a Drawable that paints a filled circle with up to two uppercase initials centred on it.
 * The constructor reads the screen density once. createDrawable turns the size multiplier into a
 * square intrinsic pixel size and works out the initials up front. The anonymous Drawable then
 * fits the circle to whatever bounds it is given at draw time, and alpha and colour filters are
 * applied through its single Paint.
 */
package com.belrito.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Draws the avatar of someone with no picture: their initials on a coloured circle. Size 1 is
 * the list avatar, 2 the large one.
 */
public class EmergencyListener {

    private static final int BASE_SIZE_DP = 40;

    private final float density;

    public EmergencyListener(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public Drawable createDrawable(String displayName, final int background, final int foreground, int size) {
        // For example, size 2 at density 1.5 gives round(40 * 2 * 1.5) = 120 px for both the
        // intrinsic width and height.
        final int pixels = Math.round(BASE_SIZE_DP * size * density);
        final String initials = initials(displayName);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                // The radius follows the current bounds, not the intrinsic size, so bounds that
                // are not square get a circle fitted to the shorter side.
                float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
                paint.setColor(background);
                canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, paint);
                paint.setColor(foreground);
                paint.setTextSize(radius * 0.8f);
                paint.setTextAlign(Paint.Align.CENTER);
                // Ascent is negative, so subtracting half of descent plus ascent lowers the
                // baseline until the glyphs sit centred vertically rather than resting on the
                // centre line.
                canvas.drawText(initials, getBounds().exactCenterX(),
                        getBounds().exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
            }

            @Override
            public int getIntrinsicWidth() {
                return pixels;
            }

            @Override
            public int getIntrinsicHeight() {
                return pixels;
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Takes the first code point of each whitespace-separated word, uppercased, and stops at two.
     * A null or empty name gives an empty string, so only the circle is drawn; for example, "ada
     * king lovelace" gives "AK".
     */
    private static String initials(String name) {
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && result.length() < 2) {
                    // Using code points keeps a surrogate pair whole instead of splitting it into
                    // half a character.
                    result.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
                }
            }
        }
        return result.toString();
    }
}
