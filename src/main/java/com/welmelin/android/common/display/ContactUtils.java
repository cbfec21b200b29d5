package com.welmelin.android.common.display;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;

import uk.co.hihi.connect.R;

/**
 * Ui utils for contact manipulation.
 * 
 */
public class ContactUtils {

    /**
     * Tag for logging.
     */
    private static final String TAG = Logger2.getTag(ContactUtils.class);

    /**
     * Extracts contact id for given telephone number.
     * 
     * @param ctx
     *            - the context.
     * @param phone
     *            - the telephone.
     * @return - the contact id.
     */
    public static String lookupContactId(final Context ctx, final String phone) {
        // Returns null for a null or empty phone, a failed query or no match.
        String contactId = null;

        if ((phone == null) || (phone.length() <= 0)) {
            return null;
        }

        // Determine contact id of this callee
        final Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = null;

        final ContentResolver cr = ctx.getContentResolver();
        if (cr != null) {
            try {
                cursor = cr.query(personUri, new String[] { ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
            } catch (final Exception e) {
                // A query failure is treated like "no contact", so the caller falls through to the
                // add-contact flow.
                Logger2.logWarning(TAG, "system DB exception - not fatal - wil lallow user to add contact", e);
            }
        }

        // When several contacts share the number, only the first row's id is used.
        if (cursor != null && cursor.moveToFirst()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        // The cursor is closed whether or not a row matched.
        if (cursor != null) {
            cursor.close();
        }

        return contactId;
    }

    /**
     * Opens contact editor for selected parameters:
     * <ul>
     * <li>if contact id for telephone is present than user is redirected to contact editor</li>
     * <li>otherwise user is prompted with Add/Edit contact dialog with pre-populated telephone,displayName and
     * email fields.</li>
     * </ul>
     * 
     * @param ctx
     *            - the context.
     * @param phone
     *            - the phone.
     * @param displayName
     *            - the contact display name.
     * @param email
     *            - the contact email.
     * @return false if neither phone nor email is given, true otherwise.
     */
    public static boolean openContactEditor(final Context ctx, final String phone, final String displayName,
            final String email) {

        // Either value alone is enough. Without a phone no lookup is done, so an email-only call
        // always goes to insert-or-edit.
        final boolean phoneGiven = !StringUtils.isEmpty(phone);
        final boolean emailGiven = !StringUtils.isEmpty(email);

        if (!phoneGiven && !emailGiven) {
            return false;
        }

        String contactId = null;
        if (phoneGiven) {
            contactId = lookupContactId(ctx, phone);
        }
        if (contactId != null) {
            // A known contact opens its view screen rather than the editor.
            final Intent fixIntent = new Intent(Intent.ACTION_VIEW);
            fixIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            ctx.startActivity(fixIntent);
        } else {
            // launch app where the user can enter data
            final Intent fixIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            fixIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            // The "Unknown" placeholder (exact, case-sensitive) is never prefilled as a name.
            if (displayName != null && displayName.length() > 0 && !displayName.equals("Unknown")) {
                fixIntent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
            }
            if (phoneGiven) {
                fixIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                // Prefilled phone numbers and emails are always stored with the work type.
                fixIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }
            if (emailGiven) {
                fixIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                fixIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            try {
                ctx.startActivity(fixIntent);
            } catch (final ActivityNotFoundException anfe) {
                ToastHelper.showToast(ctx, ctx.getString(R.string.feature_not_supported));
            }
        }

        // Returns true even when no contacts app handled the intent and only the toast was shown.
        return true;
    }
}
