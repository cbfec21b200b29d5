/*
 * Lets the user pick a phone number from an XMPP contact, a directory contact, a call-log record
 * or a typed number. It then hands that number to the application's call controller as a new voice
 * or video call, a transfer or a conference, depending on the call request mode. The instance
 * setters first wipe every earlier source, then store one source and call updateContentState,
 * which picks what to show and enables the accept buttons only when selectedNumber is non-empty.
 * Static helpers such as callXmppContact dial without this fragment's layout, opening a number
 * list dialog when a contact has several numbers. While the view exists the fragment is registered
 * with the ring manager, so contact and presence changes re-render the card.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.avatar.AvatarUtils;
import com.belrito.android.common.listeners.ChatEventListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactIdentity;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Fragment for choosing a contact phone number for a call.
 */
public class ContactChooserFragment extends FocusFragment implements ChatEventListener {
    private static final String TAG = Logger2.getTag(ContactChooserFragment.class);
    /**
     * Static, so a dialog opened by the static callXmppContact can be closed from anywhere through
     * dismissChooser. Only one dialog is tracked at a time, because each new one first dismisses
     * the previous one.
     */
    private static CustomDialog dialog = null;
    /**
     * Taken once when the fragment is constructed; it supplies the ring manager, the call
     * controller and the user configuration.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Read by updateModeButtons to choose the title and the accept buttons; when null,
     * updateModeButtons returns without touching them.
     */
    private ICallRequestMode callRequestMode;
    // Data
    private Contact xmppContact;
    /**
     * One of three contact sources. After any setter at most one is non-null, because
     * clearSelection nulls all three first; each factory method also sets at most one.
     */
    private com.belrito.android.xsilibrary.contact.Contact xsiCallEntry;
    /**
     * Call-log record source; when it is the only source, showContactContent renders it through
     * the generic phone row.
     */
    private CallRecord xsiContact;
    /**
     * When non-empty it takes priority in updateContentState: the dial-number header is shown even
     * if a contact source is also set.
     */
    private String dialNumber;
    /**
     * Rebuilt in showContactContent from whichever source is present. The fill and select methods
     * read numbers from it, so they depend on showContactContent having just run.
     */
    private ContactModel contactModel;
    /**
     * Reset to the empty string, not null, by clearSelection; every check uses TextUtils.isEmpty
     * or StringUtils.isEmpty, so both values mean nothing is selected.
     */
    private String selectedNumber; // any selected number: chosen by string explicitly, or selected by a phone row

    // Views
    private TextView dialedNumberText;
    private TextView selectionText;
    private LinearLayout defaultView;
    private ScrollView contactCard;
    private TextView firstAcceptButton;
    private TextView secondAcceptButton;
    private TextView cancelButton;
    private ImageView avatarView;
    private TextView nameText;
    private TextView statusText;
    private TextView locationText;
    private TextView workNumberText;
    private TextView homeNumberText;
    private TextView extNumberText;
    private TextView mobileNumberText;
    private TextView titleModeText;

    /**
     * Each row layout holds a label, a number text and a check image, all found through the same
     * child ids.
     */
    private View workPhoneLayout;
    private View homePhoneLayout;
    /**
     * Generic row used only for call-log records. It gets no click listener and its check image is
     * never looked up, so it cannot change the selection.
     */
    private View phoneLayout;
    private View extPhoneLayout;
    private View mobilePhoneLayout;
    private TextView phoneLayoutNumberText;

    /**
     * Check marks inside the four clickable rows; the select methods show one of them after
     * hidePhoneCheckmarks has hidden all four.
     */
    private View workCheckImage;
    private View homeCheckImage;
    private View mobileCheckImage;
    private View extCheckImage;
    private View confLayout;


    /**
     * Factory methods only store fields: views do not exist yet, so rendering waits for
     * refreshView in onViewCreated. They skip clearSelection and do not set selectedNumber.
     */
    public static ContactChooserFragment newInstance(ICallRequestMode mode) {
        final ContactChooserFragment newFragment = new ContactChooserFragment();
        newFragment.callRequestMode = mode;
        return newFragment;
    }

    /**
     * A SortableItem that is not a Contact is dropped, so the fragment starts with the selection
     * prompt.
     */
    public static ContactChooserFragment newInstanceForXmppContact(ICallRequestMode requestMode, SortableItem entry) {
        final ContactChooserFragment newFragment = new ContactChooserFragment();
        newFragment.callRequestMode = requestMode;
        if (entry instanceof Contact) {
            newFragment.xmppContact = (Contact) entry;
        }
        return newFragment;
    }

    public static ContactChooserFragment newInstanceForXsiContact(ICallRequestMode requestMode, CallRecord entry) {
        final ContactChooserFragment newFragment = new ContactChooserFragment();
        newFragment.callRequestMode = requestMode;
        newFragment.xsiContact = entry;
        return newFragment;
    }

    public static ContactChooserFragment newInstanceForXsiCallEntry(ICallRequestMode requestMode, com.belrito.android.xsilibrary.contact.Contact entry) {
        final ContactChooserFragment newFragment = new ContactChooserFragment();
        newFragment.callRequestMode = requestMode;
        newFragment.xsiCallEntry = entry;
        return newFragment;
    }

    /**
     * dialNumber is set but selectedNumber is not, so the header shows the number while the accept
     * buttons start disabled; setNumber sets both.
     */
    public static ContactChooserFragment newInstanceForNumber(ICallRequestMode requestMode, String dialString) {
        final ContactChooserFragment newFragment = new ContactChooserFragment();
        newFragment.callRequestMode = requestMode;
        newFragment.dialNumber = dialString;
        return newFragment;
    }

    /** Sets the call request mode: conference/transfer/new call*/
    public final void setCallRequestMode(ICallRequestMode mode) {
        // The earlier source and number are discarded and the view re-rendered. refreshView
        // touches bound views and may call getView, so this must not run before onViewCreated.
        this.callRequestMode = mode;
        clearSelection();
        refreshView();
    }

    /**
     * Only a Contact is kept. Its main number is stored first, but when the card renders,
     * highlightSelectedRow replaces selectedNumber with the default or work number.
     */
    public final void setXmppContact(SortableItem entry) {
        clearSelection();
        if (entry instanceof Contact) {
            this.xmppContact = (Contact) entry;
            selectedNumber = xmppContact.getMainNumber();
        }
        updateContentState();
    }

    public final void setXsiContact(CallRecord entry) {
        clearSelection();
        // entry must be non-null, since it is read before being stored. fillCallEntryContent never
        // changes selectedNumber, so the accept buttons send this formatted number.
        selectedNumber = entry.getFormattedNumber();
        xsiContact = entry;
        updateContentState();
    }

    public final void setXsiCallEntry(com.belrito.android.xsilibrary.contact.Contact entry) {
        clearSelection();
        // fillXsiContent leaves selectedNumber alone, so the primary number is what gets sent,
        // even though the card shows the work number and extension rows.
        selectedNumber = entry.getPrimaryNumber();
        xsiCallEntry = entry;
        updateContentState();
    }

    public final void setNumber(String number) {
        clearSelection();
        // Setting both fields makes the header show the number and, if it is non-empty, enables
        // the buttons. For example, setNumber("1234") shows 1234 with the buttons enabled, while
        // setNumber("") shows the prompt with them disabled.
        selectedNumber = number;
        dialNumber = number;
        updateContentState();
    }


    @Override
    protected final View getFocusView() {
        // No particular child view is offered for focus.
        return null;
    }

    /**
     * Called to create the content view for this Fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        final View view = inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
        return view;
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, android.view.ViewGroup, android.os.Bundle)}.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fill buttons
        titleModeText = (TextView) view.findViewById(R.id.title_mode);
        // Every view used later is bound here; all other methods assume these fields are non-null.
        selectionText = (TextView) view.findViewById(R.id.selection_text);
        defaultView = (LinearLayout) view.findViewById(R.id.default_view);
        contactCard = (ScrollView) view.findViewById(R.id.contact_card);
        dialedNumberText = (TextView) view.findViewById(R.id.dialed_number);

        firstAcceptButton = (TextView) view.findViewById(R.id.first_accept_button);
        secondAcceptButton = (TextView) view.findViewById(R.id.second_accept_button);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        // Cancel is wired once. The accept buttons get their listeners per mode in
        // updateModeButtons, because the action depends on the request mode.
        cancelButton.setOnClickListener(cancelListener);

        // fill contact card
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameText = (TextView) view.findViewById(R.id.name_view);
        statusText = (TextView) view.findViewById(R.id.status_text);
        locationText = (TextView) view.findViewById(R.id.location_text);
        // Parts of the shared contact card layout that have no role in choosing a number are
        // hidden once.
        final View buddyTriangle = view.findViewById(R.id.buddy_triangle);
        buddyTriangle.setVisibility(View.GONE);
        final View ownMessage = view.findViewById(R.id.own_message);
        ownMessage.setVisibility(View.GONE);
        // Also hidden again by hideContactViews on every render.
        confLayout = view.findViewById(R.id.conf_layout);
        confLayout.setVisibility(View.GONE);

        workPhoneLayout = view.findViewById(R.id.work_phone_layout);
        // All four selectable rows share one listener, which tells them apart by comparing view
        // identity.
        workPhoneLayout.setOnClickListener(phoneRowClickListener);

        homePhoneLayout = view.findViewById(R.id.home_phone_layout);
        homePhoneLayout.setOnClickListener(phoneRowClickListener);
        mobilePhoneLayout = view.findViewById(R.id.mobile_phone_layout);
        mobilePhoneLayout.setOnClickListener(phoneRowClickListener);
        extPhoneLayout = view.findViewById(R.id.ext_phone_layout);
        extPhoneLayout.setOnClickListener(phoneRowClickListener);
        // phoneLayout gets a label below but no click listener.
        phoneLayout = view.findViewById(R.id.phone_layout);

        // Labels are set once; the number texts are filled on each render.
        setPhoneRow(workPhoneLayout, R.string.work_phone);
        setPhoneRow(homePhoneLayout, R.string.personal_phone);
        setPhoneRow(mobilePhoneLayout, R.string.mobile_phone);
        setPhoneRow(extPhoneLayout, R.string.work_extension);
        setPhoneRow(phoneLayout, R.string.phone);

        workCheckImage = workPhoneLayout.findViewById(R.id.check_image_view);
        homeCheckImage = homePhoneLayout.findViewById(R.id.check_image_view);
        mobileCheckImage = mobilePhoneLayout.findViewById(R.id.check_image_view);
        extCheckImage = extPhoneLayout.findViewById(R.id.check_image_view);

        workNumberText = (TextView) workPhoneLayout.findViewById(R.id.phone_number_text);
        homeNumberText = (TextView) homePhoneLayout.findViewById(R.id.phone_number_text);
        mobileNumberText = (TextView) mobilePhoneLayout.findViewById(R.id.phone_number_text);
        extNumberText = (TextView) extPhoneLayout.findViewById(R.id.phone_number_text);
        phoneLayoutNumberText = (TextView) phoneLayout.findViewById(R.id.phone_number_text);

        // Paired with removeListener in onDestroy; while registered, onContactChanged and
        // onPresenceChanged can re-render the card.
        app.getRingManager().addListener(this);

        // Must run after every view is bound, because both the enabled and the disabled layout
        // paths touch them.
        refreshView();
        // The navigation drawer stays off while the chooser is shown; onHiddenChanged switches it
        // back on or off as visibility changes.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).disableNavigationDrawer();
        }
    }

    /**
     * Static because it only touches the given row. The buttons container is made visible but its
     * voice and video buttons are hidden, so the row works only as a selectable number line.
     */
    private static void setPhoneRow(View row, int labelStringId) {
        final TextView voiceTextView = (TextView) row.findViewById(R.id.phone_number_label);
        voiceTextView.setText(labelStringId);
        final View buttonsLayout = row.findViewById(R.id.buttons_layout);
        buttonsLayout.setVisibility(View.VISIBLE);
        final View voiceCallButton = row.findViewById(R.id.voice_call_button);
        voiceCallButton.setVisibility(View.GONE);
        final View videoCallButton = row.findViewById(R.id.video_call_button);
        videoCallButton.setVisibility(View.GONE);
    }

    /**
     * Only the four clickable rows have tracked check marks.
     */
    private void hidePhoneCheckmarks() {
        workCheckImage.setVisibility(View.GONE);
        homeCheckImage.setVisibility(View.GONE);
        mobileCheckImage.setVisibility(View.GONE);
        extCheckImage.setVisibility(View.GONE);
    }

    /**
     * Dials an XMPP item without the chooser layout. A Contact with exactly one number dials it;
     * with more than one, a list dialog opens and the method returns; with none, dial stays null
     * and the toast below appears. For any other item the label is used as the title and the type
     * string as the number.
     */
    public static void callXmppContact(final Activity activity, final SortableItem xmppEntry) {
        String dial = null;
        String title = null;
        if (xmppEntry instanceof Contact) {
            Contact contact = (Contact) xmppEntry;
            ArrayList<ContactIdentity> numbers = contact.getAllNumbers();
            title = DisplayNames.getDisplayName(contact);
            // For example, numbers [a] dial a, [a, b] open the dialog, and [] falls through to the
            // empty-number toast.
            if (numbers.size() == 1) {
                dial = numbers.get(0).toKey();
            } else if (numbers.size() > 1) {
                // several numbers: let the user pick one from a list
                final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
                for (ContactIdentity number : numbers) {
                    ActionItem actionItem = new ActionItem(number.toKey());
                    items.add(actionItem);
                }
                final ItemListAdapter adapter = new ItemListAdapter(activity, items);
                final ListView numbersListView = new ListView(activity);
                // Divider drawable taken from a color resource, one pixel high.
                numbersListView.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                numbersListView.setDividerHeight(1);
                numbersListView.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                numbersListView.setAdapter(adapter);

                CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
                builder
                        .setTitle(title)
                        .setCustomView(numbersListView)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside();
                // Effectively final copy of the title, so the item click listener can capture it.
                final String displayName = title;
                // Closes any dialog still tracked before the static field is overwritten.
                dismissChooser();
                dialog = builder.create();
                // Clears the field only when the dismissed dialog is still the tracked one, so an
                // older dialog's dismiss event cannot drop a newer dialog. When dismissChooser
                // runs it has already nulled the field, so this check then does nothing.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dismissed) {
                        if (dialog == dismissed) {
                            dialog = null;
                        }
                    }
                });
                numbersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dismissChooser();
                        // The number is read back from the item title, which is the toKey string
                        // built above.
                        final String number = adapter.getEntry(position).getTitle().toString();
                        dialNumber(number, activity, displayName);
                    }
                });
                dialog.show();
                // Returns early because dialing now happens from the item click.
                return;
            }
        } else {
            title = xmppEntry.getLabel();
            // For non-Contact items the type string serves as the number to dial.
            dial = xmppEntry.getType();
        }

        // Covers both a Contact with no numbers (dial still null) and an empty type string.
        if (TextUtils.isEmpty(dial)) {
            ToastHelper.showToast(activity, activity.getString(R.string.nophonenumber));
            return;
        }
        dialNumber(dial, activity, title);
    }

    public static void callXsiContact(final Activity activity, CallRecord xsiCall) {
        // For call-log records the formatted number is dialed and getCallerName supplies the shown
        // name.
        String dial = xsiCall.getFormattedNumber();
        if (TextUtils.isEmpty(dial)) {
            ToastHelper.showToast(activity, activity.getString(R.string.call_log_has_no_number));
            return;
        }
        String displayName = DisplayNames.getCallerName(xsiCall);
        dialNumber(dial, activity, displayName);
    }

    public static void callXsiCallEntry(final Activity activity, com.belrito.android.xsilibrary.contact.Contact xsiCall) {
        // For directory contacts the primary number is dialed.
        String dial = xsiCall.getPrimaryNumber();
        if (TextUtils.isEmpty(dial)) {
            ToastHelper.showToast(activity, activity.getString(R.string.call_log_has_no_number));
            return;
        }
        String displayName = DisplayNames.getDisplayName(xsiCall);
        dialNumber(dial, activity, displayName);
    }

    public static void callNumber(final Activity activity, String dial) {
        if (TextUtils.isEmpty(dial)) {
            ToastHelper.showToast(activity, activity.getString(R.string.numberremind));
            return;
        }
        // No name is available, so the number doubles as the display name.
        dialNumber(dial, activity, dial);
    }

    public static void dismissChooser() {
        // Does nothing when no dialog is tracked.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Finish chooser and handle dialed number.
     */
    static void dialNumber(String dial, Activity activity, String displayName) {
        // Back navigation is triggered before the controller receives the number. This static path
        // always goes through onNumberChosen, whatever the request mode.
        activity.onBackPressed();
        ClientCommonApplication.getInstance().getCallController().onNumberChosen(activity, dial, displayName);
    }


    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown, matching the addListener call in
        // onViewCreated.
        app.getRingManager().removeListener(this);
        super.onDestroy();
    }

    /** Updates UI depending on screen size and current mode*/
    private void refreshView() {
        // Only tablets get the interactive layout. Elsewhere every chooser view is hidden and the
        // background made transparent.
        if (ClientCommonApplication.getInstance().isTablet()) {
            showEnabledLayout();
        } else {
            showDisabledLayout();
        }
    }

    private void showEnabledLayout() {
        updateModeButtons();
        updateContentState();
    }

    private void showDisabledLayout() {
        // getView must be non-null here, which holds from onViewCreated onward.
        getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        titleModeText.setVisibility(View.GONE);
        selectionText.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        dialedNumberText.setVisibility(View.GONE);
        contactCard.setVisibility(View.GONE);
        firstAcceptButton.setVisibility(View.GONE);
        secondAcceptButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    private void updateModeButtons() {
        // Placeholder that each of the three cases replaces with a title resource.
        int titleMode = -1;
        if (callRequestMode == null) {
            return;
        }
        // Request types 1, 2 and 3 match the new call, transfer and conference cases marked below.
        switch (callRequestMode.getRequestType()) {
            case 1: // new call
                titleMode = R.string.new_call;
                firstAcceptButton.setText(R.string.contextmenu_voicecall);
                firstAcceptButton.setOnClickListener(newVoiceCallListener);
                // The video button appears only when the call controller reports video as enabled.
                if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                    secondAcceptButton.setText(R.string.contextmenu_videocall);
                    secondAcceptButton.setVisibility(View.VISIBLE);
                    secondAcceptButton.setOnClickListener(newVideoCallListener);
                } else {
                    secondAcceptButton.setVisibility(View.GONE);
                }
                break;

            case 2: // transfer
                titleMode = R.string.transfer_mode;
                boolean hasBackgroundCalls = false;
                // Which check is used depends on the call type: type 2 asks hasBackgroundCalls,
                // type 1 asks hasBackgroundXsiCalls, and any other type leaves the flag false.
                if (callRequestMode.getCallType() == 2) {
                    hasBackgroundCalls = app.getCallController().hasBackgroundCalls();
                } else if (callRequestMode.getCallType() == 1) {
                    hasBackgroundCalls = app.getCallController().hasBackgroundXsiCalls();
                }
                AccountSettings config = app.getUserConfig();
                // These two configuration flags, together with hasBackgroundCalls, decide which
                // transfer buttons appear.
                boolean talkFirst = config.isTalkFirstOrFullTransfer();
                boolean blind = config.isBlindOrFullTransfer();

                // Because && binds tighter than ||, this reads (background and blind) or (blind
                // and not talkFirst). With blind and talkFirst both true: background calls give
                // direct only, none give both buttons. With blind false and talkFirst true and no
                // background calls, only talk-first shows. With blind and talkFirst both false,
                // both buttons show. With blind false, talkFirst true and background calls, the
                // inner check fails and the buttons keep their earlier setup.
                if (hasBackgroundCalls && blind || (blind && !talkFirst)) {
                    firstAcceptButton.setText(R.string.transfer);
                    firstAcceptButton.setOnClickListener(transferDirectListener);
                    secondAcceptButton.setVisibility(View.GONE);

                } else if (!blind && talkFirst) {
                    if (!hasBackgroundCalls) {
                        firstAcceptButton.setText(R.string.transfer_call_first);
                        firstAcceptButton.setOnClickListener(transferFirstListener);
                        secondAcceptButton.setVisibility(View.GONE);
                    }
                } else {
                    firstAcceptButton.setText(R.string.transfer);
                    firstAcceptButton.setOnClickListener(transferDirectListener);
                    secondAcceptButton.setVisibility(View.VISIBLE);
                    secondAcceptButton.setText(R.string.transfer_call_first);
                    secondAcceptButton.setOnClickListener(transferFirstListener);
                }
                break;

            case 3: // conference
                titleMode = R.string.conference_mode;
                firstAcceptButton.setText(R.string.btn_call_add_to_conference);
                firstAcceptButton.setOnClickListener(conferenceListener);
                secondAcceptButton.setVisibility(View.GONE);
                break;
        }
        // Applied once after the switch, so every case only needs to choose the resource.
        titleModeText.setText(titleMode);
    }

    /**
     * Shows dial number label\selection prompt\dialed number\contact card
     * (depending on setXmppContact\setNumber was called before) and updates buttons state.
     */
    private void updateContentState() {
        // Order of priority: a typed number wins, then the prompt when no source exists at all,
        // otherwise the contact card.
        if (!TextUtils.isEmpty(dialNumber)) {
            showDialNumberHeader();
        } else if (xmppContact == null && xsiCallEntry == null && xsiContact == null) {
            showSelectionPrompt();
        } else {
            showContactContent();
        }
        // Runs after the content step, because rendering an XMPP contact may have just set
        // selectedNumber through highlightSelectedRow.
        if (TextUtils.isEmpty(selectedNumber)) {
            firstAcceptButton.setEnabled(false);
            firstAcceptButton.setAlpha(0.5f);
            secondAcceptButton.setEnabled(false);
            secondAcceptButton.setAlpha(0.5f);
        } else {
            firstAcceptButton.setEnabled(true);
            firstAcceptButton.setAlpha(1f);
            secondAcceptButton.setEnabled(true);
            secondAcceptButton.setAlpha(1f);
        }
    }

    private void showSelectionPrompt() {
        // Shown when nothing has been chosen yet; both the header and the card are hidden.
        selectionText.setText(R.string.selection_text);
        dialedNumberText.setVisibility(View.GONE);
        contactCard.setVisibility(View.GONE);
        defaultView.setVisibility(View.VISIBLE);
    }

    private void showDialNumberHeader() {
        // Shows the typed number in place of any contact card.
        selectionText.setText(R.string.dial_number);
        dialedNumberText.setVisibility(View.VISIBLE);
        dialedNumberText.setText(dialNumber);
        contactCard.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
    }

    /** Shows contact data*/
    private void showContactContent() {
        // Exactly one source branch below runs, checked in the order XMPP contact, directory
        // contact, call-log record.
        selectionText.setText(R.string.selection_number);
        contactCard.setVisibility(View.VISIBLE);
        dialedNumberText.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        // Resets every optional row so rows from an earlier contact do not stay visible; each
        // branch then shows only its own rows.
        hideContactViews();
        // Local copies are taken so each branch works on the value it checked, even if a listener
        // replaces the field.
        Contact xmppContact = this.xmppContact;
        if (xmppContact != null) {
            contactModel = new ContactModel(xmppContact);
            showXmppPresence();
            fillXmppContent();
            return;
        }
        com.belrito.android.xsilibrary.contact.Contact xsiCallEntry = this.xsiCallEntry;
        if (xsiCallEntry != null) {
            contactModel = new ContactModel(xsiCallEntry);
            showXsiContentRows();
            fillXsiContent();
            return;
        }

        CallRecord xsiContact = this.xsiContact;
        if (xsiContact != null) {
            contactModel = new ContactModel(xsiContact);
            showPhoneLayout();
            fillCallEntryContent();
            return;
        }
    }

    private void hideContactViews() {
        statusText.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);

        mobilePhoneLayout.setVisibility(View.GONE);
        homePhoneLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        workPhoneLayout.setVisibility(View.GONE);
        extPhoneLayout.setVisibility(View.GONE);
        confLayout.setVisibility(View.GONE);
    }

    /**
     * Directory contacts always show the work row and show the extension row only when an
     * extension exists; the home and mobile rows stay hidden.
     */
    private void showXsiContentRows() {
        workPhoneLayout.setVisibility(View.VISIBLE);
        String ext = xsiCallEntry.getExtension();
        if (!StringUtils.isEmpty(ext)) {
            extPhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    private void fillXsiContent() {
        nameText.setText(DisplayNames.getDisplayName(contactModel));
        AvatarUtils.showContactAvatar(avatarView, DisplayNames.getAvatarName(contactModel));
        workNumberText.setText(contactModel.getWorkNumber());
        extNumberText.setText(contactModel.getExtension());
    }

    private void fillCallEntryContent() {
        nameText.setText(DisplayNames.getDisplayName(contactModel));
        // The cast holds because contactModel was built from a CallRecord in this branch.
        CallHistoryManager.populateAvatar((CallRecord) contactModel.getSource(), avatarView);
        // The generic row shows the model's work number for call-log records.
        phoneLayoutNumberText.setText(contactModel.getWorkNumber());
        // Location is cleared and hidden because call records show no location here.
        locationText.setCompoundDrawables(null, null, null, null);
        locationText.setText("");
        locationText.setVisibility(View.GONE);
    }

    private void showPhoneLayout() {
        phoneLayout.setVisibility(View.VISIBLE);
    }

    private void showXmppPresence() {
        // Called from showContactContent only after xmppContact was checked to be non-null.
        Contact contactForPresence = xmppContact;
        if (xmppContact != null) {
            showXmppPhoneRows(contactForPresence);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private void showXmppPhoneRows(Contact contactForPresence) {
        XmppContact manangerContact = null;
        // The first JID is the roster lookup key. When the roster has no match, a contact is built
        // from the presence data; with no JIDs at all, no status line is shown.
        if (!contactForPresence.getJids().isEmpty()) {
            String mainJID = contactForPresence.getJids().get(0);
            manangerContact = ClientCommonApplication.getInstance().getRingManager().findContact(mainJID);
            if (manangerContact == null) {
                manangerContact = XmppContactManager.createContactFromPresence(contactForPresence);
            }
        }
        if (manangerContact != null) {
            // The presence status line appears only for contacts that are subscribed to or
            // requested.
            if (manangerContact.isSubscribedTo() || manangerContact.isRequested()) {
                statusText.setVisibility(View.VISIBLE);
            }
        }
        // Items whose type2 is "conference" get no phone rows. Other contacts show each row only
        // when its number list is non-empty.
        boolean conference = "conference".equals(contactForPresence.getType2());
        if (!conference && !contactForPresence.getWorkNumbers().isEmpty()) {
            workPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!conference && !contactForPresence.getExtensionNumbers().isEmpty()) {
            extPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!conference && !contactForPresence.getMobileNumbers().isEmpty()) {
            mobilePhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!conference && !contactForPresence.getHomeNumbers().isEmpty()) {
            homePhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    private void fillXmppContent() {
        nameText.setText(DisplayNames.getDisplayName(contactModel));
        // Location is updated only while the fragment is attached, because the presence drawable
        // and the view state depend on it.
        if (getActivity() != null && !isDetached()) {
            if (StringUtils.isEmpty(contactModel.getLocation())) {
                locationText.setCompoundDrawables(null, null, null, null);
                locationText.setText("");
                locationText.setVisibility(View.GONE);
            } else {
                Drawable drawable = PresenceUtils.getPresenceDrawable(R.drawable.profile_location, R.color.SecondaryText);
                locationText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                locationText.setText(contactModel.getLocation());
                locationText.setVisibility(View.VISIBLE);
            }
        }
        // avatar
        if (contactModel.usesDefaultAvatar() || contactModel.getAvatarUrl() == null) {
            avatarView.setTag(null);
            AvatarUtils.showDefaultAvatar(avatarView, DisplayNames.getAvatarName(contactModel));
        } else {
            avatarView.setTag(contactModel.getAvatarUrl());
            ClientCommonApplication.getInstance().getDisplayImageManager().loadAvatar(contactModel.getAvatarUrl(), avatarView, DisplayNames.getAvatarName(contactModel));
        }

        XmppContact presence = contactModel.getPresence();
        PresenceUtils.bindPresenceIcon(presence, statusText, 2, true);


        // Numbers are filled even for rows that showXmppPhoneRows left hidden.
        workNumberText.setText(contactModel.getWorkNumber());
        homeNumberText.setText(contactModel.getPersonalNumber());
        extNumberText.setText(contactModel.getExtension());
        mobileNumberText.setText(contactModel.getMobileNumber());
        // All marks are hidden first so highlightSelectedRow leaves exactly one visible.
        hidePhoneCheckmarks();
        highlightSelectedRow();
    }

    /** Marks the row with the contact's default number, if any; selects the work number otherwise*/
    private void highlightSelectedRow() {
        // Only reached from fillXmppContent, so xmppContact is non-null. For example, a default
        // equal to the mobile number checks the mobile row. An empty default, one equal to the
        // work number or one matching no row checks the work row. When several numbers equal the
        // default, the earlier test wins: home before extension before mobile.
        String defaultNumber = xmppContact.getDefaultNumber();
        if (StringUtils.isEmpty(defaultNumber)) {
            selectWorkNumber();
        } else if (defaultNumber.equals(contactModel.getPersonalNumber())) {
            selectHomeNumber();
        } else if (defaultNumber.equals(contactModel.getExtension())) {
            selectExtNumber();
        } else if (defaultNumber.equals(contactModel.getMobileNumber())) {
            selectMobileNumber();
        } else {
            selectWorkNumber();
        }
    }

    private void selectMobileNumber() {
        // Each select method shows its own check and stores the model's number. Callers hide the
        // other checks first.
        mobileCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactModel.getMobileNumber();
    }

    private void selectExtNumber() {
        extCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactModel.getExtension();
    }

    private void selectHomeNumber() {
        homeCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactModel.getPersonalNumber();
    }

    private void selectWorkNumber() {
        workCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactModel.getWorkNumber();
    }

    /**
     * Only fields change here; callers must re-render to update the views. The two strings become
     * empty rather than null.
     */
    private void clearSelection() {
        selectedNumber = "";
        dialNumber = "";
        xmppContact = null;
        xsiCallEntry = null;
        xsiContact = null;
    }

    @Override
    public final void refreshFocus() {
        if (getActivity() != null) {
            // Asks the activity to rebuild its options menu for the current focus.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    // =============================================================================================
    // OnClickListeners and handlers
    // =============================================================================================

    private View.OnClickListener conferenceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every accept listener follows the same order: refuse an empty selection with a
            // prompt toast, go back, then pass selectedNumber to the controller method for its
            // action.
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            // Sends the selection to be added to the conference.
            app.getCallController().onNumberChosenConference(getActivity(), selectedNumber);
        }
    };

    private View.OnClickListener transferFirstListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                ToastHelper.showToast(getActivity(), getString(R.string.selection_text));
                return;
            }
            getActivity().onBackPressed();
            // Transfer in which the target is called first.
            app.getCallController().onNumberChosenTransferTalkFirst(getActivity(), selectedNumber);
        }
    };

    private View.OnClickListener transferDirectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                ToastHelper.showToast(getActivity(), getString(R.string.selection_text));
                return;
            }
            getActivity().onBackPressed();
            // Transfer that goes straight to the target.
            app.getCallController().onNumberChosenTransferDirect(getActivity(), selectedNumber);
        }
    };


    private View.OnClickListener newVoiceCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            // New voice call to the selected number.
            app.getCallController().onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
        }
    };

    private View.OnClickListener newVideoCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            // New video call; this listener is wired only when the controller reports video as
            // enabled.
            app.getCallController().onNumberChosenNewVideoCall(getActivity(), selectedNumber);
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel only goes back; nothing is sent to the call controller.
            getActivity().onBackPressed();
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        final FragmentActivity activity = getActivity();
        // Keeps the drawer in step with visibility: enabled while this fragment is hidden,
        // disabled while it is shown.
        if (activity != null && activity instanceof MainActivity) {
            if (hidden) {
                ((MainActivity) activity).enableNavigationDrawer();
            } else {
                ((MainActivity) activity).disableNavigationDrawer();
            }
        }

    }

    /**
     * Package-private listener shared by the four selectable rows; phoneLayout is never wired to
     * it.
     */
    View.OnClickListener phoneRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // uncheck all, check current
            hidePhoneCheckmarks();
            if (v.equals(workPhoneLayout)) {
                selectWorkNumber();
            } else if (v.equals(homePhoneLayout)) {
                selectHomeNumber();
            } else if (v.equals(mobilePhoneLayout)) {
                selectMobileNumber();
            } else if (v.equals(extPhoneLayout)) {
                selectExtNumber();
            }
            // The choice is saved as the XMPP contact's default number. A later re-render, such as
            // one triggered by a presence change, then checks the same row again instead of
            // resetting to the work number.
            if (!StringUtils.isEmpty(selectedNumber) && xmppContact != null) {
                xmppContact.setDefaultNumber(selectedNumber);
            }
        }
    };

    // =============================================================================================
    // ChatEventListener, handlers
    // =============================================================================================

    @Override
    public final void onContactChanged(final XmppContact xmppContact) {
        // The change is matched by comparing the first JID of the current contact with the changed
        // contact's URI.
        if (this.xmppContact != null) {
            if (!this.xmppContact.getJids().isEmpty()) {
                String mainContactJID = this.xmppContact.getJids().get(0);
                String targetContactJID = xmppContact.getUri();
                if (mainContactJID.equals(targetContactJID)) {
                    // The contact is reloaded from the roster by id. A null result leaves no
                    // source, so the next render shows the selection prompt.
                    this.xmppContact = app.getRingManager().getRoster().getPresence(this.xmppContact.getId());
                    // The refresh goes through runOnUiThread2 instead of touching views inside the
                    // listener callback.
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            updateContentState();
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onPresenceChanged(Contact xmppContact) {
        // Only events for the contact being shown, by equals, are handled. The new instance
        // replaces the old so the re-render reads fresh presence data.
        if (this.xmppContact != null && this.xmppContact.equals(xmppContact)) {
            this.xmppContact = xmppContact;
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    updateContentState();
                }
            });
        }
    }
}
