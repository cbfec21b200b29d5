/*
 * Displays a user's directory fields as labelled rows inflated from one layout, filled from a
 * contact model. The constructor finds each row and gives its value text a shared clipboard-copy
 * long-click listener. It also turns the email row's action button into an email button that
 * passes the row's text to the dial listener. bindData picks getters according to which of two
 * contact types the model holds, and showField decides per row whether it appears, from an account
 * setting flag and whether the value is non-empty. Both contact branches set the visibility of all
 * twelve rows on every bind, so rebinding leaves no rows showing from an earlier contact.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.listeners.DialListener;
import com.belrito.android.common.fragments.ContactModel;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ExtendedStatus;
import com.welmelin.android.common.display.ClipboardCopyListener;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Shows the directory details of a user.
 *
 */
public class UserDirectoryInfo extends LinearLayout {

    /**
     * The dial listener.
     */
    private DialListener dialListener;
    /**
     * Each row below is a layout whose children carry the ids phone_number_label and
     * phone_number_text, which showField and attachLongClickListener look up inside it.
     */
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout furiganaFirstNameLayout;
    private LinearLayout furiganaLastNameLayout;
    private LinearLayout titleLayout;
    private LinearLayout departmentLayout;
    private LinearLayout groupIdLayout;
    private LinearLayout emailLayout;
    private ImageView voiceCallButton;
    private LinearLayout streetLayout;
    private LinearLayout cityLayout;
    private LinearLayout postalCodeLayout;
    private LinearLayout countryLayout;

    /**
     * Creates a UserDirectoryInfo.
     *
     * @param context the context.
     * @param attrs the attrs.
     */
    public UserDirectoryInfo(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // create the layout
        LayoutInflater.from(context).inflate(R.layout.user_directory_info,
                this,
                true);

        // One listener instance serves all twelve rows; it is attached to each row's value text,
        // not to the row layout itself.
        ClipboardCopyListener copyListener = new ClipboardCopyListener();

        firstNameLayout
                = (LinearLayout)findViewById(R.id.first_name_layout);
        attachLongClickListener(firstNameLayout, copyListener);

        lastNameLayout
                = (LinearLayout)findViewById(R.id.last_name_layout);
        attachLongClickListener(lastNameLayout, copyListener);

        furiganaFirstNameLayout
                = (LinearLayout)findViewById(R.id.hiragana_first_name_layout);
        attachLongClickListener(furiganaFirstNameLayout, copyListener);

        furiganaLastNameLayout
                = (LinearLayout)findViewById(R.id.hiragana_last_name_layout);
        attachLongClickListener(furiganaLastNameLayout, copyListener);

        titleLayout
                = (LinearLayout)findViewById(R.id.title_layout);
        attachLongClickListener(titleLayout, copyListener);

        departmentLayout
                = (LinearLayout)findViewById(R.id.department_layout);
        attachLongClickListener(departmentLayout, copyListener);

        groupIdLayout
                = (LinearLayout)findViewById(R.id.group_id_layout);
        attachLongClickListener(groupIdLayout, copyListener);

        emailLayout
                = (LinearLayout)findViewById(R.id.email_layout);
        attachLongClickListener(emailLayout, copyListener);

        // The email row uses the row layout that carries an action button area; that area is made
        // visible here, and its voice_call_button is given an email icon and an email
        // accessibility description.
        View buttonsLayout
                = emailLayout.findViewById(R.id.buttons_layout);
        buttonsLayout.setVisibility(View.VISIBLE);
        voiceCallButton = (ImageView) emailLayout.findViewById(R.id.voice_call_button);
        voiceCallButton.setImageResource(R.drawable.contactcard_email);
        voiceCallButton.setContentDescription(ClientCommonApplication.getInstance()
                .getString(R.string.accessibility_email));
        voiceCallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The text is read at click time, so it is whatever the last bindData put into the
                // email row; until setDialListener is called the click does nothing.
                if (dialListener != null) {
                    dialListener.onDial(((TextView) emailLayout
                            .findViewById(R.id.phone_number_text))
                            .getText().toString());
                }
            }
        });

        streetLayout
                = (LinearLayout)findViewById(R.id.street_layout);
        attachLongClickListener(streetLayout, copyListener);

        cityLayout
                = (LinearLayout)findViewById(R.id.city_layout);
        attachLongClickListener(cityLayout, copyListener);

        postalCodeLayout
                = (LinearLayout)findViewById(R.id.postal_code_layout);
        attachLongClickListener(postalCodeLayout, copyListener);

        countryLayout
                = (LinearLayout)findViewById(R.id.country_layout);
        attachLongClickListener(countryLayout, copyListener);
    }

    /**
     * Sets the dial listener.
     *
     * @param dialListenerArg the dial listener.
     */
    public final void setDialListener(final DialListener dialListenerArg) {
        this.dialListener = dialListenerArg;
    }

    /**
     * Binds data.
     *
     * @param contactModel the contact model.
     */
    public final void bindData(final ContactModel contactModel) {
        // A null model hides the whole view and leaves the rows with their earlier visibility and
        // text.
        if (contactModel == null) {
            setVisibility(GONE);
            return; // no contact to show
        }

        Object object = contactModel.getSource();

        // The runtime type of the model's source chooses which getters fill the rows; a source of
        // neither contact type hides the whole view.
        if (object instanceof Contact) {
            Contact contact = (Contact) object;
            setVisibility(VISIBLE);

            // First name, last name and email ignore account settings and depend only on having a
            // non-empty value.
            showField(true, R.string.first_name, contact.getFirstName(), firstNameLayout);
            showField(true, R.string.last_name, contact.getLastName(), lastNameLayout);
            showField(true, R.string.email, contact.getEmail(), emailLayout);

            AccountSettings accountSettings
                    = ClientCommonApplication.getInstance().getAccountSettings();

            // Furigana rows are hidden when the contact has no furigana at all, even if the
            // account enables furigana; otherwise the setting and each part's own value decide.
            if (TextUtils.isEmpty(contact.getFurigana())) {
                showField(false, R.string.furigana_first_name, null, furiganaFirstNameLayout);
                showField(false, R.string.furigana_last_name, null, furiganaLastNameLayout);
            } else {
                showField(accountSettings.isFuriganaEnabled(), R.string.furigana_first_name, contact.getFuriganaFirstName(), furiganaFirstNameLayout);
                showField(accountSettings.isFuriganaEnabled(), R.string.furigana_last_name, contact.getFuriganaLastName(), furiganaLastNameLayout);
            }
            showField(accountSettings.isTitleEnabled(), R.string.title, contact.getTitle(), titleLayout);
            showField(accountSettings.isDepartmentEnabled(), R.string.department, contact.getDepartment(), departmentLayout);
            showField(accountSettings.isGroupIdEnabled(), R.string.group_id, contact.getGroupId(), groupIdLayout);

            ExtendedStatus extendedStatus = contact.getExtendedStatus();
            if (extendedStatus != null) {
                showField(true, R.string.street, extendedStatus.getStreet(), streetLayout);
                showField(true, R.string.city, extendedStatus.getCity(), cityLayout);
                showField(true, R.string.postal_code, extendedStatus.getPostalCode(), postalCodeLayout);
                showField(true, R.string.country, extendedStatus.getCountry(), countryLayout);
            } else {
                // With no extended status there are no address values, so the four address rows
                // are hidden directly instead of going through showField.
                streetLayout.setVisibility(GONE);
                cityLayout.setVisibility(GONE);
                postalCodeLayout.setVisibility(GONE);
                countryLayout.setVisibility(GONE);
            }
        } else if (object instanceof com.belrito.android.xsilibrary.contact.Contact) {
                com.belrito.android.xsilibrary.contact.Contact contact
                    = (com.belrito.android.xsilibrary.contact.Contact) object;
            setVisibility(VISIBLE);

            showField(true, R.string.first_name, contact.getFirstName(), firstNameLayout);
            showField(true, R.string.last_name, contact.getLastName(), lastNameLayout);
            showField(true, R.string.email, contact.getEmail(), emailLayout);

            AccountSettings accountSettings
                    = ClientCommonApplication.getInstance().getAccountSettings();

            // In this branch the furigana rows depend on composeName being non-empty and, when it
            // is, show the phonetic given and family names under the furigana setting.
            if(TextUtils.isEmpty(contact.composeName())) {
                showField(false, R.string.furigana_first_name, null, furiganaFirstNameLayout);
                showField(false, R.string.furigana_last_name, null, furiganaLastNameLayout);
            } else {
                showField(accountSettings.isFuriganaEnabled(), R.string.furigana_first_name, contact.getPhoneticGiven(), furiganaFirstNameLayout);
                showField(accountSettings.isFuriganaEnabled(), R.string.furigana_last_name, contact.getPhoneticFamily(), furiganaLastNameLayout);
            }

            showField(accountSettings.isTitleEnabled(), R.string.title, contact.getPostalCode(), titleLayout);
            showField(accountSettings.isDepartmentEnabled(), R.string.department, contact.getNickname(), departmentLayout);
            showField(accountSettings.isGroupIdEnabled(), R.string.group_id, contact.getPhoneticMiddle(), groupIdLayout);

            // Address values come from an ExtendedStatus built from this contact, so in this
            // branch all four address rows always go through showField and show only if their
            // value is non-empty.
            ExtendedStatus extendedStatus = new ExtendedStatus(contact);
            showField(true, R.string.street, extendedStatus.getStreet(), streetLayout);
            showField(true, R.string.city, extendedStatus.getCity(), cityLayout);
            showField(true, R.string.postal_code, extendedStatus.getPostalCode(), postalCodeLayout);
            showField(true, R.string.country, extendedStatus.getCountry(), countryLayout);
        } else {
            setVisibility(GONE);
        }
    }

    private static void attachLongClickListener(View view, ClipboardCopyListener copyListener) {
        // The row must contain a phone_number_text child; if it does not, findViewById returns
        // null and this call throws a NullPointerException.
        view.findViewById(R.id.phone_number_text).setOnLongClickListener(copyListener);
    }

    private static void showField(boolean accountValue, int labelRes, String dataValue, View layout) {
        // A row is shown only when the flag is true and the value is neither null nor empty; for
        // example showField(true, R.string.city, "", cityLayout) hides the city row, and
        // showField(false, R.string.title, "abc", titleLayout) hides the title row even though it
        // has a value. When shown, the label is set again from the string resource each time, so
        // the row's layout text is always replaced.
        if (accountValue && !TextUtils.isEmpty(dataValue)) {
            layout.setVisibility(VISIBLE);
            ((TextView)layout.findViewById(R.id.phone_number_label))
                    .setText(labelRes);
            ((TextView)layout.findViewById(R.id.phone_number_text))
                    .setText(dataValue);
        } else {
            layout.setVisibility(GONE);
        }
    }
}
