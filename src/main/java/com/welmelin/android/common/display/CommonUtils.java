/*
 * Static helpers for views and for handing work to other apps: showing and hiding the soft
 * keyboard, picking a number and opening an SMS composer, reading dimension resources, checking
 * telephony support and a login config flag, and opening the configured website. The methods that
 * launch another app catch ActivityNotFoundException and show a feature-not-supported toast
 * instead. showChoiceDialog always ends in openSms, either directly or through a dialog's item
 * click.
 */
package com.welmelin.android.common.display;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ResourceConfig;
import com.belrito.android.support.ToastHelper;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

public final class CommonUtils {

    public static void hideSoftKeyboard(final Context context, final View view) {
        // A null context or view makes this a silent no-op.
        if (context == null || view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token ties the request to the view's window, and flag 0 asks for no
        // conditional-hide restriction.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(final Context context, final View view) {
        if (context == null || view == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // the input method serves the focused editor inside view (a SearchView's text field)
        final View focused = view.findFocus();
        imm.showSoftInput(focused != null ? focused : view, 0);
    }

    public static void showChoiceDialog(final Activity ctx, final ArrayList<String> list, String title) {
        // An empty list shows nothing, and a single number skips the dialog and goes straight to
        // openSms.
        if (list.isEmpty()) {
            return;
        }
        if (list.size() > 1) {
            // display dialog with choices
            final ArrayList<ActionItem> items = new ArrayList<>();
            for (String s : list) {
                items.add(new ActionItem(s));
            }

            final ItemListAdapter adapter = new ItemListAdapter(ctx, items);

            ListView view = new ListView(ctx);
            view.setDivider(ContextCompat.getDrawable(ctx, R.color.Separators));
            // The divider between choices is 1 pixel high.
            view.setDividerHeight(1);
            view.setCacheColorHint(ContextCompat.getColor(ctx, R.color.ContentBackground));
            view.setAdapter(adapter);

            final CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(ctx);
            builder.setTitle(title)
                    .setCustomView(view)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside();
            // The dialog is created before the item listener is attached so that the click handler
            // can dismiss it.
            final CustomDialog dialog = builder.create();

            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The number is read back from the adapter entry, which holds the same string
                    // that went into the ActionItem. The dialog is dismissed before the SMS app is
                    // started.
                    String number = adapter.getEntry(position).getText().toString();
                    dialog.dismiss();
                    CommonUtils.openSms(ctx, number);
                }
            });
            dialog.show();
        } else {
            openSms(ctx, list.get(0));
        }
    }

    /**
     * Opens sms application with presented telephone number.
     *
     * @param context - the context.
     * @param telephone - the telephone in clear format
     */
    public static void openSms(final Activity context, final String telephone) {
        if (TextUtils.isEmpty(telephone)) return;
        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        // Uri.encode escapes characters outside the unreserved set, so a number such as "+44 20"
        // becomes smsto:%2B44%2020.
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(telephone)));
        try {
            context.startActivity(smsIntent);
        } catch (final ActivityNotFoundException anfe) {
            ToastHelper.showToast(context, context.getString(R.string.feature_not_supported));
        }
    }

    /** A dimension resource in whole pixels (rounded). */
    public static int getDimensionPixelSize(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /** Same as getDimensionPixelSize. */
    public static int getDimensionPixels(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    /**
     * Unlike getDimensionPixelSize, this truncates instead of rounding, so a dimension of 10.6 px
     * gives 10 here and 11 there.
     */
    public static int getPixelOffset(Context context, int id) {
        return context.getResources().getDimensionPixelOffset(id);
    }

    public static boolean hasPhone(Context ctx) {
        final TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported when the device has no telephony radio, so any other type
        // counts as having a phone.
        return TelephonyManager.PHONE_TYPE_NONE != telManager.getPhoneType();
    }

    public static boolean isCallSupported(Context ctx) {
        // Calls are supported only when the device has a phone radio and the
        // showPhoneNumberOnLogin config flag is also set.
        return hasPhone(ctx) && ResourceConfig.showPhoneNumberOnLogin;
    }

    public static boolean isUserDefinedSso(Context ctx) {
        return "user_defined".equals(ctx.getString(R.string.sso_context));
    }

    public static void openWebsite(Activity ctx) {
        String url = AppPreferences.getWebsiteUrl();
        // An empty configured URL shows the feature-not-supported toast and never builds an
        // intent.
        if (url.isEmpty()) {
            ToastHelper.showToast(ctx, ctx.getString(R.string.feature_not_supported));
            return;
        }

        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "https://" + url;
        }

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToast(ctx, ctx.getString(R.string.feature_not_supported));
        }
    }
}
