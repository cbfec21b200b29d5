/*
 * Holds the user's own profile bitmap and tells every registered ScreenListener when it changes.
 * setBitmap, clearAvatar and refresh also publish the change through the SIP manager, as a JPEG
 * string or as an empty string for no photo, while setImageBytes only decodes and stores. The
 * apply methods draw the bitmap into a view, or an initials avatar of the own display name while
 * it is null.
 */
package com.belrito.android.common.avatar;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.contacts.ScreenListener;
import com.belrito.android.support.BitmapUtils;
import com.belrito.android.support.ToastHelper;
import com.belrito.xmpp.android.state.ImageUtils;
import com.welmelin.android.common.display.DisplayNames;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * This model has a bitmap for a profile image.
 */
public class AvatarModel {
    private Bitmap bitmap;
    /**
     * Listeners are iterated directly, so none may be added or removed from inside
     * onScreenChanged.
     */
    private ArrayList<ScreenListener> listeners = new ArrayList<>();

    public final void addListener(ScreenListener listener) {
        this.listeners.add(listener);
    }

    public final void removeListener(ScreenListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Works only while the SIP profile is active, then clearing and publishing like clearAvatar;
     * otherwise it shows a toast and leaves the bitmap unchanged.
     */
    public final void refresh() {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        if (application.isSipProfileActive()) {
            bitmap = null;
            notifyServer("");
            for (ScreenListener listener : listeners) {
                listener.onScreenChanged();
            }
        } else {
            ToastHelper.show(application, application.getString(R.string.xmpp_not_available));
        }
    }

    /**
     * Stores the decoded bytes without publishing them back.
     */
    public final void setImageBytes(final byte[] avatar) {
        bitmap = ImageUtils.decodeThumbnail(avatar);
        for (ScreenListener listener : listeners) {
            listener.onScreenChanged();
        }
    }

    /**
     * Removes the own photo: an empty avatar is published and the generated one is shown.
     */
    public final void clearAvatar() {
        this.bitmap = null;
        notifyServer("");
        for (ScreenListener listener : listeners) {
            listener.onScreenChanged();
        }
    }

    /**
     * bitmap must not be null, since it is compressed to JPEG before the listeners hear of the
     * change.
     */
    public final void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        notifyServer(AvatarUtils.encodeJpeg(this.bitmap));
        for (ScreenListener listener : listeners) {
            listener.onScreenChanged();
        }
    }

    private static void notifyServer(final String base64) {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        application.getSipManager().publishAvatar(base64);
    }

    public final void applyLarge(final ImageView imageView) {
        if (this.bitmap == null) {
            AvatarUtils.setLargeAvatar(imageView, DisplayNames.getOwnDisplayName());
        } else {
            final Bitmap result = BitmapUtils.format(this.bitmap, null);
            imageView.setImageBitmap(result);
        }
    }

    public final void applyNormal(final ImageView imageView) {
        if (this.bitmap == null) {
            AvatarUtils.setAvatar(imageView, DisplayNames.getOwnDisplayName());
        } else {
            final Bitmap result = BitmapUtils.format(this.bitmap, null);
            imageView.setImageBitmap(result);
        }
    }
}
