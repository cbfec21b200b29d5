package com.belrito.android.common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.CustomDialog.DialogBuilder;

import org.belrito.res.StyleableIds;

import uk.co.hihi.connect.R;

/**
 * A {@link Preference} that shows a {@link CustomDialog} when clicked.
 */
public abstract class DialogPreference extends Preference implements DialogInterface.OnClickListener,
    DialogInterface.OnDismissListener, PreferenceManager.OnActivityDestroyListener
{

    private CharSequence dialogTitle;

    /**
     * -1 means unset. getDialogMessage returns null for it instead of throwing.
     */
    private int dialogMessageResId = -1;

    private int positiveButtonResId = -1;

    private int negativeButtonResId = -1;

    /**
     * 0 means no custom layout, so the dialog shows the plain message.
     */
    private int dialogLayoutResId;

    private CustomDialog dialog;

    /**
     * Holds the last button clicked. It is reset to negative before each show, so a back press or
     * outside cancel reads as negative.
     */
    private int dialogResult;

    private DialogBuilder dialogBuilder;

    /**
     * The constructor for <code>DialogPreference</code>.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The X/HTML attributes.
     */
    public DialogPreference(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    /**
     * The constructor for <code>DialogPreference</code>.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The X/HTML attributes.
     * @param defStyle
     *            The default style ID.
     */
    public DialogPreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        // Attribute indices within the DialogPreference styleable
        final TypedArray a = context.obtainStyledAttributes(attrs,
            StyleableIds.Styleable.DialogPreference,
            defStyle, 0);
        dialogTitle = a.getString(2);
        if (dialogTitle == null)
        {
            // Fallback on the regular title of the preference: the dialog title is
            // required.
            dialogTitle = getTitle();
        }
        // Indices used are 1 for message, 4 for positive, 3 for negative and 0 for layout. They
        // must follow the styleable's attribute order.
        dialogMessageResId = a.getResourceId(1,
            dialogMessageResId);
        positiveButtonResId = a.getResourceId(
            4,
            positiveButtonResId);
        negativeButtonResId = a.getResourceId(
            3,
            negativeButtonResId);
        dialogLayoutResId = a.getResourceId(0,
            dialogLayoutResId);

        // Must come after every read from the array.
        a.recycle();
    }

    /**
     * Returns the message of the dialog.
     * 
     * @return The dialog message, or null if it cannot be resolved.
     */
    public final CharSequence getDialogMessage()
    {
        // Any lookup failure, including the unset -1 id, yields null.
        try
        {
            return getContext().getString(dialogMessageResId);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClick()
    {

        showDialog((Bundle) null);
    }

    private void showDialog(final Bundle state)
    {
        Context context = getContext();

        // Reset for every show, so a dismiss without a button click reports a negative result.
        dialogResult = DialogInterface.BUTTON_NEGATIVE;

        dialogBuilder = new DialogBuilder(context)
            .setCancelable(true)
            .setTitle(dialogTitle)
            .setMessage(dialogMessageResId)
            .setPositiveButton(positiveButtonResId, this)
            .setNegativeButton(negativeButtonResId, this);

        View contentView = createDialogView();
        if (contentView != null)
        {
            onBindDialogView(contentView);
            dialogBuilder.setCustomView(contentView);
        }
        else
        {
            dialogBuilder.setMessage(dialogMessageResId);
        }

        // Runs after the defaults so subclasses can replace buttons, message or view, and before
        // create.
        onPrepareDialogBuilder(dialogBuilder);

        CustomDialog dialog = dialogBuilder.create();
        this.dialog = dialog;

        // Restoring must happen after create and before show.
        if (state != null)
        {
            dialog.onRestoreInstanceState(state);
        }
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Creates the content view for the dialog (if a custom content view is required). It inflates
     * the dialog layout resource if it is set.
     * 
     * @return The content view for the dialog.
     */
    private View createDialogView()
    {
        if (dialogLayoutResId == 0)
        {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.
            LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        return inflater.inflate(dialogLayoutResId, null);
    }

    /**
     * Binds views in the content View of the dialog to data.
     * <p>
     * OVERRIDE NOT NECESSARY<br>
     * DEFAULT: displays the provided Dialog Message to the message view.
     * </p>
     * <p>
     * Make sure to call through to the superclass implementation.
     * </p>
     * 
     * @param view
     *            The content View of the dialog, if it is custom.
     */
    protected void onBindDialogView(final View view)
    {
        View dialogMessageView = view.findViewById(R.id.message);

        if (dialogMessageView != null)
        {
            final CharSequence message = getDialogMessage();
            int newVisibility = View.GONE;

            if (!TextUtils.isEmpty(message))
            {
                if (dialogMessageView instanceof TextView)
                {
                    ((TextView) dialogMessageView).setText(message);
                }

                newVisibility = View.VISIBLE;
            }

            // The visibility is changed only when it differs.
            if (dialogMessageView.getVisibility() != newVisibility)
            {
                dialogMessageView.setVisibility(newVisibility);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Only records the result. onDismiss reports it to onDialogClosed.
        this.dialogResult = which;
        dialog.dismiss();
    }

    /**
     * {@inheritDoc}
     */
    public void onDismiss(final DialogInterface dialog)
    {
        // Cleared first, so getDialog returns null inside onDialogClosed.
        this.dialog = null;
        onDialogClosed(dialogResult == DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Prepares the dialog builder to be shown when the preference is clicked. Use this to set
     * custom properties on the dialog.
     * <p>
     * Do not call {@link DialogBuilder#create()} on this builder.
     */
    protected void onPrepareDialogBuilder(final DialogBuilder builder)
    {
    }

    /**
     * Returns the {@link CustomDialog} that is shown by this preference.
     * 
     * @return The {@link CustomDialog} that is shown by this preference.
     */
    public final CustomDialog getDialog()
    {
        return dialog;
    }

    public void onActivityDestroy()
    {
        // Dismissing here still triggers onDismiss, so onDialogClosed runs with the current
        // result, which is negative unless a button was clicked.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * Called when the dialog is dismissed and should be used to save data to the
     * {@link android.content.SharedPreferences}.
     * 
     * @param positiveResult
     *            Whether the positive button was clicked (true), or the negative button was clicked
     *            or the dialog was canceled (false).
     */
    protected void onDialogClosed(final boolean positiveResult)
    {
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // State is wrapped only while the dialog is showing; otherwise only the parent's state is
        // saved.
        if (dialog == null || !dialog.isShowing())
        {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.isDialogShowing = true;
        myState.dialogState = dialog.onSaveInstanceState();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // Compared by exact class, so a subclass's own SavedState type is not cast here.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.isDialogShowing)
        {
            showDialog(myState.dialogState);
        }
    }

    private static class SavedState extends BaseSavedState
    {

        boolean isDialogShowing;

        Bundle dialogState;

        public SavedState(final Parcel source)
        {
            super(source);
            // The read order must mirror writeToParcel: the showing flag as an int, then the
            // dialog bundle.
            isDialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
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
