/*
 * Turns any bitmap into a round avatar. format crops the centred square of the source and paints
 * it through a shader as a circle on a new transparent bitmap. When a colour is given, the whole
 * circle is tinted with it.
 */
package com.belrito.android.support;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;

/**
 * Gives avatars their shape: a square crop drawn as a circle, tinted with a colour when one is
 * given.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap format(Bitmap source, Integer tint) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centred crop: a 200x100 source gives size 100 and offsets (50, 0), so the middle square
        // is kept.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        if (tint != null) {
            // SRC_IN keeps each pixel's alpha but replaces its colour with the tint, giving a
            // one-colour silhouette.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}
