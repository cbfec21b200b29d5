package org.belrito.res;

import uk.co.hihi.connect.R;

/**
 * Attribute sets of the project's own preference classes (common.preference). The order of each
 * array is the index order its reader uses, and the ids ascend as obtainStyledAttributes requires
 * (android attributes first, then the app attributes, whose names sort in index order).
 */
public final class StyleableIds
{
    private StyleableIds()
    {
    }

    public static final class Styleable
    {
        private Styleable()
        {
        }

        /** 0 entries, 1 entryValues, 2 dialog message. */
        public static final int[] ListPreference = {
            android.R.attr.entries,
            android.R.attr.entryValues,
            R.attr.listDialogMessage
        };

        /** 0 dialog layout, 1 dialog message, 2 dialog title, 3 negative button text, 4 positive button text. */
        public static final int[] DialogPreference = {
            android.R.attr.dialogLayout,
            R.attr.dialogMessageText,
            R.attr.dialogTitleText,
            R.attr.negativeButtonLabel,
            R.attr.positiveButtonLabel
        };
    }
}
