/*
 * Holds a row label and a checked flag that starts false; check() can only set it, never clear it,
 * and ListPreferenceAdapter reads both for each row.
 */
package com.belrito.android.common.activity;

public final class ListPreferenceItem
{
    private CharSequence label;

    private boolean checked = false;

    public ListPreferenceItem(CharSequence label)
    {
        this.label = label;
    }

    public CharSequence getLabel()
    {
        return label;
    }

    public boolean isChecked()
    {
        return this.checked;
    }

    public void check()
    {
        this.checked = true;
    }
}
