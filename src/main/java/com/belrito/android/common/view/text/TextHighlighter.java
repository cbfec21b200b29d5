/*
 * Returns the text with each case-insensitive match of the filter set in bold. Null text becomes
 * an empty string, and an empty filter returns the text as it is.
 */
package com.belrito.android.common.view.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Marks the occurrences of a search filter in a list row's text (bold), ignoring case.
 */
public class TextHighlighter
{
    protected final Context context;

    public TextHighlighter(Context context)
    {
        this.context = context;
    }

    public CharSequence highlight(String text, String filter)
    {
        if (text == null)
        {
            return "";
        }
        if (TextUtils.isEmpty(filter))
        {
            return text;
        }
        // Both strings are lower-cased only for searching. The spans are placed on the original
        // text, which keeps its own case.
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerFilter = filter.toLowerCase(Locale.getDefault());
        SpannableString result = new SpannableString(text);
        int start = lowerText.indexOf(lowerFilter);
        while (start >= 0 && lowerFilter.length() > 0)
        {
            // Lower-casing can change a string's length, so the end is clamped to keep the span
            // inside the original text.
            int end = Math.min(start + lowerFilter.length(), text.length());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes at the end of the last match, so matches never overlap: for "aaa"
            // and filter "aa", only positions 0–2 are bold.
            start = lowerText.indexOf(lowerFilter, end);
        }
        return result;
    }
}
