package com.belrito.android.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

/**
 * The application's alert dialog. Its Builder is a plain AlertDialog.Builder that can also mark the
 * positive action as destructive (shown in red).
 */
public final class AppAlertDialog
{
    private AppAlertDialog()
    {
    }

    public static class Builder extends AlertDialog.Builder
    {
        private boolean destructive;

        public Builder(Context context)
        {
            super(context);
        }

        /** The positive button performs an action that cannot be undone. */
        public Builder setDestructive()
        {
            destructive = true;
            return this;
        }

        @Override
        public AlertDialog create()
        {
            final AlertDialog dialog = super.create();
            if (destructive)
            {
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface d)
                    {
                        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (positive != null)
                        {
                            positive.setTextColor(Color.RED);
                        }
                    }
                });
            }
            return dialog;
        }
    }
}
