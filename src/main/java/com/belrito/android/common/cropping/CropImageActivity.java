package com.belrito.android.common.cropping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture given as the intent data (a content or file URI) to the square avatar: the
 * centre square of the picture, scaled down to at most MAX_SIZE pixels. The result goes back as
 * the Bitmap extra "cropped_bitmap" with RESULT_OK; a picture that cannot be read gives
 * RESULT_CANCELED.
 */
public class CropImageActivity extends Activity
{
    public static final String EXTRA_CROPPED_BITMAP = "cropped_bitmap";

    /** Edge of the avatar sent back, in pixels. Small enough to pass in an Intent. */
    static final int MAX_SIZE = 256;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent() != null ? getIntent().getData() : null;
        Bitmap cropped = uri != null ? cropToSquare(load(uri)) : null;
        if (cropped == null)
        {
            setResult(RESULT_CANCELED);
        }
        else
        {
            Intent result = new Intent();
            result.putExtra(EXTRA_CROPPED_BITMAP, cropped);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private Bitmap load(Uri uri)
    {
        try
        {
            // First pass reads the size only, so large photos are decoded subsampled.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null)
            {
                return null;
            }
            try
            {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            finally
            {
                in.close();
            }
            int sample = 1;
            int shorter = Math.min(bounds.outWidth, bounds.outHeight);
            while (shorter / (sample * 2) >= MAX_SIZE)
            {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            if (in == null)
            {
                return null;
            }
            try
            {
                return BitmapFactory.decodeStream(in, null, options);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException | SecurityException e)
        {
            return null;
        }
    }

    static Bitmap cropToSquare(Bitmap source)
    {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0)
        {
            return null;
        }
        int edge = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - edge) / 2;
        int y = (source.getHeight() - edge) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, edge, edge);
        if (edge > MAX_SIZE)
        {
            square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
        }
        return square;
    }
}
