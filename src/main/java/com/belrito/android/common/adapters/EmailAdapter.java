/*
 * Lists a contact's email entries in a phone-number row layout. Each row has a label line, the
 * address, and an email button that passes the address to an EmailActionListener. Rows are reused
 * through a holder stored as the view tag, and a long press on the address goes to one shared
 * clipboard listener.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.callbacks.EmailActionListener;
import com.belrito.android.xsilibrary.core.KeyValue;
import com.welmelin.android.common.display.ClipboardCopyListener;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class EmailAdapter extends BaseAdapter {
    /**
     * Each entry's key is the address, and its value is an optional label suffix.
     */
    private ArrayList<KeyValue> emails;
    private EmailActionListener callback;
    private Context context;

    /**
     * One listener instance is shared by every row's address text.
     */
    private ClipboardCopyListener helper = new ClipboardCopyListener();

    public EmailAdapter(
            final Context context, final ArrayList<KeyValue> emails,
            final EmailActionListener callback) {
        this.emails = emails;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public int getCount() {
        return emails.size();
    }

    @Override
    public Object getItem(final int position) {
        return emails.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, final View _convertView, final ViewGroup arg2) {
        View convertView = _convertView;
        EmailHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.xmppbuddy_contact_item_layout, null);
            holder = new EmailHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.phone_number_label);
            holder.numberText = (TextView) convertView.findViewById(R.id.phone_number_text);
            holder.numberText.setOnLongClickListener(helper);
            // The layout is a phone row, so its buttons area is made visible and the call button
            // becomes an email button with an email icon and description. This is done once per
            // inflation and kept by recycled rows.
            convertView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            holder.callButton = (ImageView) convertView.findViewById(R.id.voice_call_button);
            holder.callButton.setImageResource(R.drawable.contactcard_email);
            holder.callButton.setContentDescription(ClientCommonApplication.
                    getInstance().getString(R.string.accessibility_email));
            convertView.setTag(holder);
        } else {
            holder = (EmailHolder) convertView.getTag();
        }

        final KeyValue email = emails.get(position);
        final String pntiHex = email.getValue();
        // An empty value leaves the plain email label; otherwise the value is appended, so "Work"
        // gives the email string, " - " and "Work".
        if (TextUtils.isEmpty(pntiHex)) {
            holder.labelText.setText(R.string.email);
        } else {
            holder.labelText.setText(context.getString(R.string.email) + " - " + pntiHex);
        }
        holder.numberText.setText(email.getKey());

        // Set on every bind so the click uses this row's entry rather than one from an earlier
        // bind. With a null callback, the click does nothing.
        holder.callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                if (callback != null) {
                    callback.onEmailClick(email.getKey());
                }
            }
        });

        return convertView;
    }

    private static final class EmailHolder {
        TextView labelText;
        TextView numberText;
        ImageView callButton;
    }
}
