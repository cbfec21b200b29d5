package com.belrito.android.helpers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.xsilibrary.contact.Contact;

public class UiUtils {
    public static boolean isMainThread() {
        // Returns true only on the main thread. A thread with its own Looper, such as a
        // LooperThread, returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Converts a contact address or number into a SIP URI.
     *
     * @param contact address or number of the contact
     * @return the sip uri
     */
    public static String toSipUri(String contact) {
        // The domain is read before the empty check, so the configuration must be available even
        // for empty input.
        String ucDomain = CallController.getInstance().getUCConfiguration().getDomain();
        if (TextUtils.isEmpty(contact)) {
            return contact;
        } else if (contact.startsWith("sip:")) {
            // An "@" right after the scheme means there is no user part, so "sip:@host" returns
            // null. "sip:alice" becomes "sip:alice@<domain>".
            if (contact.indexOf("@") == 4) {
                return null;
            } else if (contact.indexOf("@") > 4) {
                return contact;
            } else {

                return contact + "@" + ucDomain;
            }
        } else if (contact.startsWith("sips:")) {
            if (contact.indexOf("@") == 5) {
                return null;
            } else if (contact.indexOf("@") > 5) {
                return contact;
            } else {

                return contact + "@" + ucDomain;
            }
        } else if (contact.indexOf("@") > 0) {
            return "sip:" + contact;
        } else {
            // Separators are removed, so "+1 (555) 123" becomes "sip:+1555123@<domain>". If
            // nothing is left after stripping, the raw contact is used.
            String strippedContact = PhoneNumberUtils.stripSeparators(contact);
            if (TextUtils.isEmpty(strippedContact)) {
                return "sip:" + contact + "@" + ucDomain;
            } else {
                return "sip:" + strippedContact + "@" + ucDomain;
            }
        }
    }

    /**
     * Returns the user-part/phone-component of the number.
     *
     * @param uriNumber sip, sips or tel uri
     * @return username string portion of sip address
     */
    public static String getUserPart(String uriNumber) {
        String username;
        String strippedUri = stripScheme(uriNumber);
        int index = strippedUri.indexOf("@");
        // "sip:alice@host" gives "alice". If "@" is missing or at index 0, the whole string
        // without its scheme is returned.
        username = index > 0 ? strippedUri.substring(0, index) : strippedUri;
        return username;
    }

    public static String stripUriParams(String uri) {
        String stripped = stripScheme(uri);
        int index = stripped.indexOf(";");
        // "sip:alice@host;transport=tcp" gives "alice@host".
        stripped = index > 0 ? stripped.substring(0, index) : stripped;
        return stripped;
    }

    /**
     * At most one scheme is removed. The prefix match is case-sensitive, so "SIP:" is left in
     * place.
     */
    private static String stripScheme(String uri) {
        if (!TextUtils.isEmpty(uri)) {

            if (uri.startsWith("sip:")) {
                uri = uri.replaceFirst("sip:", "");
            } else if (uri.startsWith("sips:")) {
                uri = uri.replaceFirst("sips:", "");
            }
            else if (uri.startsWith("tel:")) {
                uri = uri.replaceFirst("tel:", "");
            }
        }
        return uri;
    }

    public static String getInitials(Contact contact) {
        return buildInitials(contact.getSortKey(), contact.getGivenName(), contact.getFamilyName());
    }

    protected static String buildInitials(String sortKey, String givenName, String familyName) {
        if (sortKey == null) {
            sortKey = "";
        }

        if (givenName == null) {
            givenName = "";
        }

        if (familyName == null) {
            familyName = "";
        }

        // A non-Latin sort key gives no initials at all, even when the given or family name is
        // Latin.
        if (StringUtils.isNonLatin(sortKey)) {
            return "";
        }

        if (!sortKey.isEmpty()) {
            return getInitialsFromName(sortKey);
        }

        if (StringUtils.isNonLatin(givenName)) {
            return "";
        }

        if (StringUtils.isNonLatin(familyName)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (!givenName.isEmpty()) {
            sb.append(givenName.charAt(0));
        }

        if (!familyName.isEmpty()) {
            sb.append(familyName.charAt(0));
        }

        // Given name "Ann" and family name "Lee" give "al". If only one name is present, a single
        // letter is returned.
        return sb.toString().toLowerCase();
    }

    public static String getInitialsFromName(String name) {
        String ret = "";
        if (name == null) {
            return ret;
        }
        String trimmed = name.trim();
        if (TextUtils.isEmpty(trimmed)) {
            return ret;
        }
        // just use the first letter of the first two names
        String[] split = trimmed.split("\\s");
        StringBuilder sb = new StringBuilder();
        if (split.length > 0 && split[0].length() > 0) {
            sb.append(split[0].charAt(0));
            if (split.length > 1 && split[1].length() > 0) {
                sb.append(split[1].charAt(0));
            }
        }
        return sb.toString().toLowerCase();
    }

    public static String getFormattedName(Contact contact) {
        return formatName(contact.getSortKey(), contact.getGivenName(), contact.getFamilyName(),
                isLastNameFirst(), true);
    }

    /**
     * Formats a name. A non-empty sort key is returned as it is; otherwise the
     * name is built from the given and family names.
     *
     * @param sortKey       sort key of the contact
     * @param givenName     given name
     * @param familyName    family name
     * @param lastNameFirst whether the family name goes first
     * @param comma         whether a comma separates family and given name when the family name goes first
     * @return the formatted name
     */
    protected static String formatName(String sortKey, String givenName,
                                       String familyName, boolean lastNameFirst, boolean comma) {
        String name;

        if (sortKey == null) {
            sortKey = "";
        }

        if (givenName == null) {
            givenName = "";
        }

        if (familyName == null) {
            familyName = "";
        }

        // A non-empty sort key always wins, whatever the other arguments are.
        if (!sortKey.isEmpty()) {
            name = sortKey;
        } else if (StringUtils.isNonLatin(givenName)) {
            // Non-Latin names are joined family name first, with no space between them.
            name = familyName + givenName;
        } else if (StringUtils.isNonLatin(familyName)) {
            name = familyName + givenName;
        } else if (givenName.isEmpty() || familyName.isEmpty()) {
            name = givenName.isEmpty() ? familyName : givenName;
        } else if (lastNameFirst) {
            // With the comma option this gives "Lee, Ann"; without it, "Lee Ann". Otherwise the
            // result is "Ann Lee".
            name = comma ? familyName + ", " + givenName : familyName + " " + givenName;
        } else {
            name = givenName + " " + familyName;
        }

        return name;
    }

    public static String getDisplayName(Contact contact) {
        return orderName(formatName(contact.getSortKey(), contact.getGivenName(),
                contact.getFamilyName(), isLastNameFirst(), false), contact.getGivenName(), contact.getFamilyName());
    }

    public static String getNameOrder() {
        return CallController.getInstance().getUCConfiguration().isShortNameOrderEditable() ? CallController.getInstance().getShortNameOrder() : CallController.getInstance().getUCConfiguration().getShortNameOrder();
    }

    /**
     * Orders the name according to the short name order setting; returns the formatted name
     * when no rule applies.
     *
     * @param sortKey     Formatted name according to name orders
     * @param originalGiven  Given name
     * @param originalFamily    Family name
     * @return Ordered name according to fields given and family
     */
    protected static String orderName(String sortKey, String originalGiven, String originalFamily) {
        if (sortKey == null) {
            sortKey = "";
        }

        if (originalGiven == null) {
            originalGiven = "";
        }

        if (originalFamily == null) {
            originalFamily = "";
        }

        if (originalFamily.isEmpty() && originalGiven.isEmpty()) {
            return sortKey;
        }

        if (originalFamily.isEmpty()) {
            return originalGiven;
        } else if (originalGiven.isEmpty()) {
            return originalFamily;
        }

        // Both names are non-empty from here on, so charAt(0) below cannot fail.
        if (StringUtils.isNonLatin(originalGiven)) {
            return originalFamily + originalGiven;
        }

        if (StringUtils.isNonLatin(originalFamily)) {
            return originalFamily + originalGiven;
        }

        final String nameOrder = UiUtils.getNameOrder();
        String newVal = sortKey;

        if (nameOrder.equals("firstinit")) {
            // "firstinit" shortens the family name: "Ann L", or "L Ann" when the last name goes
            // first. "lastinit" shortens the given name: "A Lee", or "Lee A" when the last name
            // goes first.
            newVal = UiUtils.isLastNameFirst() ? originalFamily.charAt(0) + " " + originalGiven : originalGiven + " " + originalFamily.charAt(0);
        } else if (nameOrder.equals("lastinit")) {
            newVal = UiUtils.isLastNameFirst() ? originalFamily + " " + originalGiven.charAt(0) : originalGiven.charAt(0) + " " + originalFamily;
        } else if (nameOrder.equals("firstonly")) {
            newVal = originalGiven;
        } else if (nameOrder.equals("lastonly")) {
            newVal = originalFamily;
        }

        // An unrecognised order leaves the formatted name unchanged.
        return newVal;
    }

    /**
     * @return true if last name appears first in a contact, based on the contact name order
     * user preference setting.
     */
    public static boolean isLastNameFirst() {
        String nameSettings;
        AccountSettings settings = CallController.getInstance().getUCConfiguration();

        // When the display-name order is visible (user-editable), the order comes from the
        // controller's setting instead of the account's default display-name order.
        if (settings.isDisplayNameOrderVisible()) {
            nameSettings = CallController.getInstance().getNameDisplayOrder();
        }else{
            nameSettings = settings.getDefaultDisplayNameOrder();
        }

        if (TextUtils.isEmpty(nameSettings)) {
            return false;
        }

        // Only an exact, case-sensitive "last" counts. Any other value, including an empty one,
        // means given name first.
        return nameSettings.equals("last");
    }

    /**
     * Get the dimension in pixels for a certain dimension resource ID
     *
     * @param context the context
     * @param dimenId resource ID
     * @return pixel dimension
     */
    public static int getPixelOffset(Context context, int dimenId) {
        return context.getResources().getDimensionPixelOffset(dimenId);
    }

    /**
     * Convert from dp to px
     *
     * @param context context
     * @param dp      size in dp units
     * @return size in px units
     */
    public static int dpToPx(Context context, double dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
                context.getResources().getDisplayMetrics());
        // The result is rounded up: at density 1.5, 3 dp becomes 4.5 px and is returned as 5.
        return (int) Math.ceil(px);
    }

    /**
     * Tints a drawable with the given color.
     * @param context the context
     * @param drawableResourceId drawable resource ID
     * @param color tint color, an ARGB value (not a resource id)
     * @return the tinted drawable
     */
    public static Drawable tintDrawable(Context context, int drawableResourceId, int color) {
        Drawable d = ContextCompat.getDrawable(context, drawableResourceId);

        if (Build.VERSION.SDK_INT < 21) {

            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            return d;
        }

        // The tint is applied to the wrapper, so callers must use the returned drawable, not the
        // one they passed in.
        Drawable wrappedDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrappedDrawable, color);

        return wrappedDrawable;
    }

    /**
     * Hide keyboard
     *
     * @param context the context
     * @param view view whose window holds the keyboard
     */
    public static void hideKeyboard(Context context, View view) {
        // A null context or view makes this a no-op.
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
