/*
 * Subclasses CheckBoxPreference without changing its behaviour; the one constructor hands context
 * and XML attributes straight to the superclass.
 */
package com.belrito.android.common.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Plain {@link CheckBoxPreference} subclass.
 */
public class CheckBoxPreferenceEx extends CheckBoxPreference
{

    public CheckBoxPreferenceEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
