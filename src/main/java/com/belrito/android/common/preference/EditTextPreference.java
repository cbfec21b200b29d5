/*
 * Holds a string preference that the user edits in a dialog and that is stored through
 * persistString. One EditText, built in the constructor from the same XML attributes, is moved
 * into the dialog layout's container on every bind, filled with the current text, and read back
 * when the dialog closes positively. Every change goes through setText, which persists it and
 * notifies dependents when the empty state flips. Non-persistent instances keep their text across
 * recreation in a SavedState parcel.
 */
package com.belrito.android.common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmelin.android.common.display.CommonUtils;

import uk.co.hihi.connect.R;

/**
 * Custom {@link DialogPreference} for editing text in an {@link EditText}.
 */
public class EditTextPreference extends DialogPreference
{

    private String text;

    /**
     * Created once per preference and reused by every dialog, so onBindDialogView must detach it
     * from an earlier parent before adding it again.
     */
    private final EditText editText;

    /**
     * The constructor for <code>EditTextPreference</code>.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The X/HTML attributes.
     */
    public EditTextPreference(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    /**
     * The constructor for <code>EditTextPreference</code>.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The X/HTML attributes.
     * @param defStyle
     *            The default style ID.
     */
    public EditTextPreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        editText = new EditText(context, attrs);
        editText.setId(R.id.edit);
        editText.setEnabled(true);
    }

    /**
     * The constructor for <code>EditTextPreference</code>.
     * 
     * @param context
     *            The context.
     */
    public EditTextPreference(final Context context)
    {
        this(context, null);
    }

    /**
     * Saves the text to the {@link android.content.SharedPreferences}.
     * 
     * @param text
     *            The text to save.
     */
    public final void setText(final String text)
    {
        // Comparing the state before and after the change notifies dependents only on a flip: text
        // going from "" to "abc" turns isBlocking from true to false (when the superclass does not
        // block) and sends notifyDependencyChange(false).
        final boolean wasBlocking = shouldDisableDependents();

        this.text = text;
        persistString(text);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
        {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Returns the text of this preference.
     * 
     * @return The current text.
     */
    public final String getText()
    {
        return text;
    }

    @Override
    protected final void onBindDialogView(final View view)
    {
        super.onBindDialogView(view);

        EditText editText = this.editText;
        editText.setText(text);

        ViewParent oldParent = editText.getParent();
        // If the field already sits in this view nothing is moved; otherwise it is removed from
        // its previous parent first, because adding a view that still has a parent throws
        // IllegalStateException.
        if (oldParent != view)
        {
            if (oldParent != null)
            {
                ((ViewGroup) oldParent).removeView(editText);
            }
            ViewGroup container = (ViewGroup) view.findViewById(R.id.edittext_container);

            // With no message above the field, the container gets medium padding above and below
            // it.
            if (TextUtils.isEmpty(getDialogMessage()))
            {
                int pixelOffset = CommonUtils.getPixelOffset(getContext(),
                    R.dimen.viewOffsetMedium);
                container.setPadding(0, pixelOffset, 0, pixelOffset);
            }

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
            linearParams.weight = 1;
            container.addView(editText,
                linearParams);
        }

    }

    @Override
    protected final void onDialogClosed(final boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // Only the positive button saves, and the change listener can veto the value, leaving text
        // and storage unchanged.
        if (positiveResult)
        {
            String value = editText.getText().toString();
            if (callChangeListener(value))
            {
                setText(value);
            }
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        super.onClick(dialog, which);
        dialog.dismiss();
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
    {
        // When restoring, the persisted string is read with the current text as fallback;
        // otherwise the XML default, read as a string by onGetDefaultValue, goes through setText.
        setText(restoreValue ? getPersistedString(text) : (String) defaultValue);
    }

    @Override
    public boolean shouldDisableDependents()
    {
        // Null or empty text disables dependent preferences, in addition to whatever the
        // superclass decides.
        return TextUtils.isEmpty(text) || super.shouldDisableDependents();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its text back from storage through onSetInitialValue, so
        // only the superclass state is returned.
        if (isPersistent())
        {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.text = text;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // The exact class check passes any state not made here, including the dialog's own saved
        // state, to the superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setText(myState.text);
    }

    private static class SavedState extends BaseSavedState
    {
        String text;

        public SavedState(final Parcel source)
        {
            super(source);
            // Fields are read in the order writeToParcel writes them: superclass state first, then
            // the text.
            text = source.readString();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        public SavedState(final Parcelable superState)
        {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(final Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(final int size)
            {
                return new SavedState[size];
            }
        };
    }
}
