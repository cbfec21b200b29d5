package com.belrito.android.common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.CustomDialog.DialogBuilder;
import com.belrito.android.common.preference.list.ListPreferenceAdapter;

import org.belrito.res.StyleableIds;

import uk.co.hihi.connect.R;

/**
 * List widget preference that allows the user to pick from a list of entries, shown in a
 * {@link CustomDialog}.
 */
public class ListPreference extends DialogPreference
{
    private CharSequence[] entries;

    private CharSequence[] entryValues;

    private String value;

    private CharSequence dialogMessage;

    /**
     * Index picked in the open dialog. It is -1 when the current value is not among entryValues.
     */
    private int clickedIndex;

    /**
     * The constructor for <code>ListPreference</code>.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The X/HTML attributes.
     */
    public ListPreference(final Context context, final AttributeSet attrs)
    {
        // Uses the app's own style attribute, not the platform one used by the parent classes.
        this(context, attrs, R.attr.listPreferenceStyle);
    }

    /**
     * The constructor for <code>ListPreference</code>.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The X/HTML attributes.
     * @param defStyle
     *            The default style ID.
     */
    public ListPreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        // Attribute indices within the ListPreference styleable
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.ListPreference,
            0, 0);

        // Index 0 is entries, 1 is entryValues, 2 is the dialog message. Either array may be null
        // until set from code.
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        dialogMessage = a.getText(2);

        a.recycle();
    }

    /**
     * The constructor for <code>ListPreference</code>.
     * 
     * @param context
     *            The context.
     */
    public ListPreference(final Context context)
    {
        this(context, null);
    }

    /**
     * Sets the human-readable entries to be shown in the list. This will be shown in subsequent dialogs.
     * <p>
     * Each entry must have a corresponding index in {@link #setEntryValues(CharSequence[])}.
     * </p>
     * 
     * @param entries
     *            The entries.
     * @see #setEntryValues(CharSequence[])
     */
    public final void setEntries(final CharSequence[] entries)
    {
        // Not checked against entryValues. getEntry indexes this array with a position found in
        // entryValues.
        this.entries = entries;
    }

    /**
     * The array to find the value to save for a preference when an entry from entries is selected. If a user clicks on the second item in entries, the second item in this array will be saved to
     * the preference.
     * 
     * @param entryValues
     *            The entry values array.
     */
    public final void setEntryValues(final CharSequence[] entryValues)
    {
        this.entryValues = entryValues;
    }

    /**
     * Saves the value to the {@link android.content.SharedPreferences}.
     * 
     * @param value
     *            The value of the selected entry.
     */
    private void setValue(final String value)
    {
        this.value = value;

        persistString(value);
    }

    /**
     * Sets the value of the key. This should be one of the entry values. Sets the value to index from entryValues.
     * 
     * @param index
     *            The Index of the value to set.
     */
    public final void setValueIndex(final int index)
    {
        // A null entryValues is ignored. An out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        if (entryValues != null)
        {
            setValue(entryValues[index].toString());
        }
    }

    /**
     * Returns the value of this preference.
     * 
     * @return The current value.
     */
    public final String getValue()
    {
        return value;
    }

    /**
     * Returns the entry corresponding to the current value.
     * 
     * @return The entry corresponding to the current value, or null.
     */
    public final CharSequence getEntry()
    {
        int index = getValueIndex();
        // Returns null when the value is not found or no entries are set.
        return index >= 0 && entries != null ? entries[index] : null;
    }

    /**
     * Finds the index of a given value. The index corresponds to the position of the value in entryValues array.
     * 
     * @param value
     *            The value to search the index for.
     * @return The index of the given value, or -1 if not found.
     */
    private int findIndexOfValue(final String value)
    {
        if (value != null && entryValues != null)
        {
            // Searches from the end, so with duplicate values the last one wins. For
            // {"a","b","a"}, the value "a" gives 2.
            for (int i = entryValues.length - 1; i >= 0; i--)
            {
                if (entryValues[i].equals(value))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getValueIndex()
    {
        return findIndexOfValue(value);
    }

    @Override
    protected final void onPrepareDialogBuilder(final DialogBuilder builder)
    {
        // Missing arrays fail only when the dialog is opened, not at construction.
        if (entries == null || entryValues == null)
        {
            throw new IllegalStateException(
                "ListPreference requires an entries array and an entryValues array.");
        }

        // Preselects the current value. -1 highlights nothing.
        clickedIndex = getValueIndex();

        // A non-empty list message replaces the message from the parent's resource id.
        if (this.dialogMessage != null && !dialogMessage.toString().isEmpty())
        {
            builder.setMessage(dialogMessage.toString());
        }

        final ListPreferenceAdapter adapter = new ListPreferenceAdapter(getContext(), entries);
        adapter.setSelectedIndex(clickedIndex);

        final ListView listView = new ListView(getContext());
        listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(getContext(),
            R.color.ContentBackground));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id)
            {
                // Tapping an item commits at once: it marks a positive result and dismisses, and
                // onDismiss then calls onDialogClosed(true).
                clickedIndex = position;
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();

                final CustomDialog dialog = getDialog();
                if (dialog != null)
                {
                    ListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });

        builder.setCustomView(listView)
            .setPositiveButton(DialogInterface.BUTTON_POSITIVE,
                null);
    }

    @Override
    protected final void onDialogClosed(final boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // A cancel, or no valid selection, leaves the value unchanged.
        if ((positiveResult && clickedIndex >= 0) && entryValues != null)
        {
            String value = entryValues[clickedIndex].toString();
            // The change listener can veto the value.
            if (callChangeListener(value))
            {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
    {
        // When restoring, the current value is the default if nothing was persisted.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent())
        {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // setValue also persists the value. Persistence is a no-op here because state is only
        // saved when the preference is not persistent.
        setValue(myState.value);
    }

    private static class SavedState extends BaseSavedState
    {
        String value;

        public SavedState(final Parcel source)
        {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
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
