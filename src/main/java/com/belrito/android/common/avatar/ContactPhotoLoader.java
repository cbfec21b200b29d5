/*
 * Fetches avatar images by phone number from the device contacts. A PhoneLookup query finds the
 * matching contact, its id gives the contact URI, and its photo is read, sampled down and passed
 * through BitmapUtils.format. It runs on the loader's background thread; a number with no contact,
 * or any caught error, ends in null, which keeps the initials placeholder.
 */
package com.belrito.android.common.avatar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.belrito.android.support.BitmapUtils;
import com.belrito.android.support.Logger2;
import com.belrito.xmpp.android.state.ImageUtils;

import java.io.InputStream;

public class ContactPhotoLoader extends AbstractImageLoader {
    private static final String TAG = Logger2.getTag(ContactPhotoLoader.class);
    private Context context;

    public ContactPhotoLoader(final Context context) {
        this.context = context;
    }

    @Override
    protected final Bitmap fetchBitmap(final String phoneNumber) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Uri.encode escapes characters such as '+' and spaces so the number stays one path
        // segment of the filter URI.
        final Uri filterUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        if (contentResolver != null) {
            try {
                cursor = contentResolver.query(filterUri, new String[]{PhoneLookup._ID, Contacts.DISPLAY_NAME}, null, null, null);
            } catch (final Exception e) {
                // Non fatal - avatar will just default in this case.
                Logger2.logException(TAG, "DB exception - not fatal - avatar will be missing", e);
            }
        }

        Uri contactUri = null;
        InputStream photoDataStream = null;
        Bitmap photo = null;
        // Only the first row is used when several contacts share the number; no row leaves
        // contactUri null and skips the photo step.
        if (cursor != null && cursor.moveToFirst()) {
            final long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

        }

        if (contactUri != null) {
            try {
                photoDataStream = Contacts.openContactPhotoInputStream(contentResolver, contactUri);
                // Measuring the size consumes the stream, so it is closed and opened again before
                // decoding with that sample size.
                final int size = ImageUtils.computeDefaultSampleSize(photoDataStream);
                if (photoDataStream != null) {
                    photoDataStream.close();
                }

                photoDataStream = Contacts.openContactPhotoInputStream(contentResolver, contactUri);
                photo = ImageUtils.decodeSampled(size, photoDataStream);
            } catch (final Exception e) {
                Logger2.logException(TAG, "IS exception - not fatal - avatar will be missing", e);
            } finally {
                if (photoDataStream != null) {
                    try {
                        photoDataStream.close();
                    } catch (final Exception e) {
                        // Already closed or unclosable - nothing more to do.
                    }
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        if (photo != null) {
            photo = BitmapUtils.format(photo, null);
        }
        return photo;
    }
}
