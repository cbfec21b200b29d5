/*
 * Turns raw image bytes into a small square PNG. normalizeImage calls decodeThumbnail, which first
 * reads only the image bounds through computeDefaultSampleSize to choose a power-of-two sample
 * size. It then decodes a reduced bitmap with decodeSampled and scales it to 96 by 96 pixels when
 * both sides are larger.
 */
package com.belrito.xmpp.android.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrito.android.support.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final String TAG = Logger2.getTag( ImageUtils.class);

    private static final int THUMBNAIL_SIZE = 96;

    private static final int IMAGE_SIZE = THUMBNAIL_SIZE * 2;

    public static byte[] normalizeImage( byte[] data) {
        Bitmap image;
        // Null bytes, or bytes that cannot be decoded, are returned unchanged, so the caller gets
        // the original data back rather than null.
        if ( data == null
            || (image = decodeThumbnail( data)) == null)
            return data;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        image.compress( Bitmap.CompressFormat.PNG, 100, baos);
        data = baos.toByteArray();

        try {
            baos.close();
        } catch ( IOException e) {
            Logger2.error( TAG, "", e);
        }

        return data;
    }

    public static Bitmap decodeThumbnail( byte[] data) {
        if ( data == null)
            return null;

        Bitmap b = null;
        try {
            InputStream is = new ByteArrayInputStream( data);
            final int sampleSize = computeDefaultSampleSize( is);
            // The bounds pass reads the first stream, so a second stream over the same bytes is
            // opened for the real decode.
            is.close();

            is = new ByteArrayInputStream( data);
            b = decodeSampled( sampleSize, is);

            is.close();

            // Scaling is skipped unless both sides exceed 96. The target is always square, so a
            // 125 by 100 bitmap becomes 96 by 96 and loses its aspect ratio.
            if ( b != null
                && b.getHeight() > THUMBNAIL_SIZE
                && b.getWidth() > THUMBNAIL_SIZE)
                b = Bitmap.createScaledBitmap( b, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
        } catch ( Exception e) {
            Logger2.error( TAG, "", e);
        }
        return b;
    }

    public static Bitmap decodeSampled( int sampleSize, InputStream input) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeStream( input, null, options);
    }

    public static int computeDefaultSampleSize( InputStream input) throws Exception {
        return computeSampleSize( input, IMAGE_SIZE, IMAGE_SIZE);
    }

    public static int computeSampleSize( InputStream input, int maxSize, int maxSizeOrig) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream( input, null, options);

        // Starts at 1, so an image already within the limit, or one whose bounds could not be
        // read, is decoded at full size.
        int resample = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if ( height > width) {
            // Only the longer side is halved until it fits. A 1000 by 800 image uses the width
            // loop against 192 and goes 1000, 500, 250, 125, giving a sample size of 8.
            while ( height > maxSize) {
                height /= 2;
                resample *= 2;
            }
        } else {
            while ( width > maxSizeOrig) {
                width /= 2;
                resample *= 2;
            }
        }

        return resample;
    }
}
