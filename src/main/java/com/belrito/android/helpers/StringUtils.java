package com.belrito.android.helpers;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Text and phone-number comparisons used across the app.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean areEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * Whether the text contains the filter, ignoring case. Null matches nothing.
     */
    public static boolean matches(String text, String filter) {
        return text != null && filter != null
                && text.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()));
    }

    /**
     * Two numbers are the same when their digits are, whatever the spacing, dashes or brackets.
     */
    public static boolean isSameNumber(String a, String b) {
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        String digitsA = a.replaceAll("[^0-9]", "");
        return !digitsA.isEmpty() && digitsA.equals(b.replaceAll("[^0-9]", ""));
    }

    public static boolean isSamePhoneNumber(String a, String b) {
        return isSameNumber(a, b);
    }

    public static boolean phoneNumbersMatch(String a, String b) {
        return isSameNumber(a, b);
    }

    /**
     * Whether the text has a letter outside the Latin script.
     */
    public static boolean isNonLatin(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int c = text.codePointAt(i);
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.LATIN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the text has a Chinese, Japanese or Korean character.
     */
    public static boolean containsCjk(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.codePointAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }
}
