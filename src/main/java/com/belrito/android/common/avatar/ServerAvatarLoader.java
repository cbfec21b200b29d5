/*
 * Loads avatars by JID from image bytes held by the SIP manager. fetchBitmap serves the background
 * loader with a decoded thumbnail, while loadStoredBitmap decodes for a notification large icon;
 * both pass a non-null result through BitmapUtils.format.
 */
package com.belrito.android.common.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.belrito.android.support.BitmapUtils;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.ImageUtils;

import java.io.ByteArrayInputStream;

import org.belrito.common.application.ClientCommonApplication;

public class ServerAvatarLoader extends AbstractImageLoader {
    public static final String TAG = Logger2.getTag(AbstractImageLoader.class);

    @Override
    public final Bitmap fetchBitmap(final String jid) {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final byte[] imageBytes = application.getSipManager().getAvatar(jid);
        Bitmap result = ImageUtils.decodeThumbnail(imageBytes);
        if (result != null) {
            result = BitmapUtils.format(result, null);
        }
        return result;
    }

    /**
     * Loads the stored avatar scaled to the notification large icon size.
     */
    public static Bitmap loadStoredBitmap(final String jid) {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final byte[] imageBytes = application.getSipManager().getAvatar(jid);
        Bitmap result = decodeBytes(imageBytes);
        if (result != null) {
            result = BitmapUtils.format(result, null);
        }
        return result;
    }

    /**
     * Returns null when no bytes are stored or decoding throws; the exception is only logged.
     */
    private static Bitmap decodeBytes(final byte[] imageBytes) {
        if (imageBytes == null) {
            return null;
        }
        Bitmap result = null;
        try {
            final ClientCommonApplication application = ClientCommonApplication.getInstance();
            final Resources resources = application.getResources();
            // Dimensions come in pixels as floats and are truncated to int.
            final int reqHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
            final int reqWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
            ByteArrayInputStream is = new ByteArrayInputStream(imageBytes);
            // computeSampleSize reads the stream to learn the image size, so a fresh stream over
            // the same bytes is made for the decode.
            final int size = ImageUtils.computeSampleSize(is, reqHeight, reqWidth);
            is.close();
            is = new ByteArrayInputStream(imageBytes);
            result = ImageUtils.decodeSampled(size, is);
            is.close();
            // Sampling only reaches a nearby size, so the result is scaled without filtering to
            // the exact icon size; a 96x96 decode with a 64x64 icon becomes 64x64.
            if (result != null && (result.getHeight() != reqHeight || result.getWidth() != reqWidth)) {
                result = Bitmap.createScaledBitmap(result, reqWidth, reqHeight, false);
            }
        } catch (final Exception e1) {
            Logger2.logException(TAG, "", e1);
        }
        return result;
    }
}
