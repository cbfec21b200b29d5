/*
 * Builds avatar images for views and notifications and turns a bitmap into a string for
 * publishing. A null or empty display name gets one shared default picture, decoded from resources
 * on first use and passed through BitmapUtils.format with the button color. Any other name gets a
 * drawable from EmergencyListener.createDrawable with a background color, white and a size of 1 or
 * 2. renderAvatar draws the size 2 drawable into a new bitmap, and each method takes its context
 * from the application singleton.
 */
package com.belrito.android.common.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.belrito.android.drawable.EmergencyListener;
import com.belrito.android.support.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.f.g;

import uk.co.hihi.connect.R;

/**
 * Common methods for dealing with avatars.
 */
public final class AvatarUtils {
    private static Bitmap defaultAvatar;

    /**
     * isLarge picks size 2 instead of 1, and isAlternate picks the chat text color instead of the
     * button color as background; the two are independent here, though each public caller sets at
     * most one.
     */
    private static void setAvatarInternal(final ImageView view, final String displayName, final boolean isLarge, final boolean isAlternate) {
        if (TextUtils.isEmpty(displayName)) {
            view.setImageBitmap(getDefaultAvatar());
        } else {
            final Context context = ClientCommonApplication.getInstance();
            final int size = isLarge ? 2 : 1;
            final int background = ContextCompat.getColor(context, isAlternate ? R.color.ChatPrimaryText : R.color.PrimaryButton);
            view.setImageDrawable(new EmergencyListener(context).createDrawable(displayName, background, ContextCompat.getColor(context, R.color.white), size));
        }
    }

    public static void setAvatar(final ImageView view, final String displayName) {
        setAvatarInternal(view, displayName, false, false);
    }

    /** The large initials avatar of a contact card (no photo known). */
    public static void showDefaultAvatar(final ImageView view, final String displayName) {
        setLargeAvatar(view, displayName);
    }

    /** The initials avatar of a contact row. */
    public static void showContactAvatar(final ImageView view, final String displayName) {
        setAvatar(view, displayName);
    }

    public static void setLargeAvatar(final ImageView view, final String displayName) {
        setAvatarInternal(view, displayName, true, false);
    }

    public static void setAlternateAvatar(final ImageView view, final String displayName) {
        setAvatarInternal(view, displayName, false, true);
    }

    /**
     * Built once and reused for every later call, so the same bitmap object is shared by all views
     * it is set on.
     */
    public static Bitmap getDefaultAvatar() {
        if (defaultAvatar == null) {
            final Context context = ClientCommonApplication.getInstance();
            final Resources resources = context.getResources();
            final Bitmap avatar = BitmapUtils.format(BitmapFactory.decodeResource(resources, R.drawable.avatar_user), ContextCompat.getColor(ClientCommonApplication.getInstance(), R.color.PrimaryButton));
            defaultAvatar = avatar;
        }
        return defaultAvatar;
    }

    public static Bitmap renderAvatar(final String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return getDefaultAvatar();
        } else {
            final Context context = ClientCommonApplication.getInstance();
            final Drawable drawable = new EmergencyListener(context).createDrawable(displayName, ContextCompat.getColor(context, R.color.PrimaryButton), ContextCompat.getColor(context, R.color.white), 2);
            final int width = drawable.getIntrinsicWidth();
            final int height = drawable.getIntrinsicHeight();
            final Bitmap result;
            // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no fixed
            // size, and then the notification large icon dimensions are used instead.
            if (width > 0 && height > 0) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                final Resources resources = context.getResources();
                final int notificationWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
                final int notificationHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
                result = Bitmap.createBitmap(notificationWidth, notificationHeight, Bitmap.Config.ARGB_8888);
            }

            final Canvas canvas = new Canvas(result);
            // The bounds fill the whole canvas, so the drawable is stretched to whichever size was
            // chosen.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return result;
        }
    }

    public static String encodeJpeg(final Bitmap bitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail JPEG allows; JPEG has no alpha channel, so
        // transparency is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        final byte[] bitmapdata = bos.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so the empty catch loses nothing.
        try {
            bos.close();
        } catch (final IOException e) {
        }
        return g.a(bitmapdata);
    }
}
