/*
 * Shows and edits personal assistant call-forwarding settings as a four-row list: availability
 * (presence), until time, transfer number and ring splash. On creation it registers the presence
 * choices, shows a progress dialog and loads settings from the CallForwardingManager singleton in
 * the background; when loading succeeds, populateItems builds the rows from that manager's state.
 * Row clicks and switch toggles write straight into the manager and redraw the list, and the until
 * row swaps the list for a child UntilFragment on the back stack. The save button runs a
 * background save, closing the activity on success or rebuilding the rows after an error.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.adapters.ChoiceAdapter;
import com.belrito.android.common.adapters.ChoiceItem;
import com.belrito.android.common.callfeatures.CallForwardingManager;
import com.belrito.android.common.view.listeners.ItemToggleListener;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Implements ItemToggleListener so the adapter can report switch clicks back through
 * onItemToggled.
 */
public class PersonalAssistantFragment extends ListFragment implements ItemToggleListener {
    private static final String TAG = Logger2.getTag(PersonalAssistantFragment.class);
    /**
     * Rebuilt by every populateItems call; it wraps the same list object as items, so edits to row
     * objects show after notifyDataSetChanged.
     */
    SettingItemAdapter adapter;
    /**
     * Rows in fixed order availability, until, transfer, ring splash; the index constants below
     * and the direct get(1) and get(2) calls depend on that order. populateItems appends, so the
     * list must be empty before each call.
     */
    ArrayList<SettingItem> items;
    /**
     * Presence choices for the availability dialog, filled once in onCreate; their text doubles as
     * the mode string stored in the manager.
     */
    final ArrayList<ChoiceItem> presenceOptions = new ArrayList<>();
    /**
     * Shared CallForwardingManager singleton holding the loaded settings; every edit on this
     * screen goes to it before a save.
     */
    CallForwardingManager prefs;
    CustomDialog dialog;
    /**
     * Positions of each row in items, matching the order in which populateItems adds them.
     */
    final int availabilityIndex = 0;
    final int untilIndex = 1;
    final int transferIndex = 2;
    final int ringSplashIndex = 3;
    private Button saveButton;
    /**
     * Maps each mode string, plus the until forever sentinel, to its display string resource; a
     * mode missing from this map would fail when its label is looked up.
     */
    private HashMap<String, Integer> presenceLabels = new HashMap();
    private ProgressDialog progressDialog;
    private LinearLayout personalLayout;
    private LinearLayout untilLayout;
    /**
     * Kept so a second click on the transfer row while its dialog is showing does nothing.
     */
    private CustomDialog transferDialog;
    private SettingItem availabilityItem;
    private SettingItem untilItem;
    private SettingItem transferItem;
    private SettingItem ringSplashItem;
    private Toolbar toolbar;

    /**
     * Starts with an empty row list so the first populateItems, after loading, adds exactly four
     * rows.
     */
    public PersonalAssistantFragment() {
        this.items = new ArrayList();
    }

    /**
     * Presence options are registered before the load starts because populateItems and setPresence
     * read labels from presenceLabels. The load task runs with the progress dialog up and fills
     * the list in its onPostExecute.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = CallForwardingManager.getInstance();
        this.addPresence("None", R.string.presence_none);
        this.addPresence("Business Trip", R.string.presence_business_trip);
        this.addPresence("Gone for the Day", R.string.presence_gone_for_the_day);
        this.addPresence("Lunch", R.string.presence_launch);
        this.addPresence("Meeting", R.string.presence_meeting);
        this.addPresence("Out Of Office", R.string.presence_out_of_office);
        this.addPresence("Temporarily Out", R.string.presence_temprorarily_out);
        this.addPresence("Training", R.string.presence_training);
        this.addPresence("Unavailable", R.string.presence_unavailable);
        this.addPresence("Vacation", R.string.presence_vacation);
        // The forever sentinel gets its own label so the adapter can show it localized in the
        // until row.
        this.presenceLabels.put(UntilFragment.foreverLabel, R.string.forever);
        this.showProgress();
        (new LoadSettingsTask()).execute(new Void[0]);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_assistant_fragment_layout, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.saveButton = (Button) view.findViewById(R.id.save);
        // Saving shows the progress dialog and runs SaveSettingsTask, whose result decides whether
        // the activity finishes.
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View paramView) {
                PersonalAssistantFragment.this.showProgress();
                (PersonalAssistantFragment.this.new SaveSettingsTask()).execute(new Void[0]);
            }
        });
        // Hidden until a load or save task dismisses the progress dialog, which keeps the user
        // from saving before settings are loaded.
        this.saveButton.setVisibility(View.GONE);
        this.toolbar = (Toolbar) view.findViewById(R.id.personal_assistant_toolbar);
        FragmentActivity activity = this.getActivity();
        Toolbar currentToolbar = this.toolbar;
        // The toolbar is only installed as the action bar when the host is an AppCompatActivity.
        if (currentToolbar != null && activity instanceof AppCompatActivity) {
            currentToolbar.setTitle(R.string.personal_assitant);
            this.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            ((AppCompatActivity) activity).setSupportActionBar(this.toolbar);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public final void onClick(View paramView) {
                    PersonalAssistantFragment.this.getActivity().onBackPressed();
                }
            });
        }

        // When the child back stack empties, that is when the UntilFragment is popped, the list
        // returns and the rows are rebuilt from the manager so a newly chosen until time is shown.
        // The items list is replaced first because populateItems appends.
        this.getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public final void onBackStackChanged() {
                if (PersonalAssistantFragment.this.getChildFragmentManager().getBackStackEntryCount() == 0) {
                    PersonalAssistantFragment.this.personalLayout.setVisibility(View.VISIBLE);
                    PersonalAssistantFragment.this.untilLayout.setVisibility(View.GONE);
                    PersonalAssistantFragment.this.items = new ArrayList();
                    PersonalAssistantFragment.this.populateItems();
                }

            }
        });
        // These lookups run after the listener is registered, but the listener only reads them
        // later, when the back stack changes.
        this.personalLayout = (LinearLayout) view.findViewById(R.id.personal_assistant_layout);
        this.untilLayout = (LinearLayout) view.findViewById(R.id.until_fragment_layout);
    }

    /**
     * Refreshes the until row from the manager when returning; an enabled target is formatted, a
     * disabled one shows the forever sentinel. Skipped before the rows exist or while the until
     * row is disabled (mode None).
     */
    public void onResume() {
        super.onResume();
        if (this.untilItem != null && this.untilItem.isEnabled2()) {
            if (this.prefs.isEnabled()) {
                this.untilItem.setValue(this.formatTime(this.prefs.getTarget()));
            } else {
                this.untilItem.setValue(UntilFragment.foreverLabel);
            }

            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }

        // Refreshes the application's screen state, then announces the toolbar title for
        // accessibility services.
        ClientCommonApplication.getInstance().getScreenStateManager().refresh();
        if (this.toolbar != null) {
            AccessibilityAnnouncer.announce(this.getActivity(), this.getView(), this.toolbar.getTitle());
        }

    }

    /**
     * Notifies the application of the state change before the fragment's own stop handling.
     */
    public void onStop() {
        ClientCommonApplication.getInstance().onActivityStateChanged();
        super.onStop();
    }

    /**
     * Dispatches on the row's kind rather than its position. Rows whose item is disabled report
     * false from the adapter's isEnabled, so the ListView does not deliver clicks for them.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SettingItem item = this.items.get(position);
        switch (item.getKind()) {
            case 0:
                // Checks exactly the option whose text equals the current mode, e.g. mode Lunch
                // checks only the Lunch entry; if the mode matches none, nothing is checked.
                Iterator iterator = this.presenceOptions.iterator();

                while (iterator.hasNext()) {
                    ChoiceItem choiceItem = (ChoiceItem) iterator.next();
                    choiceItem.setChecked(choiceItem.getText().equals(this.prefs.getMode()));
                }

                // A fresh ChoiceAdapter and ListView are built for each dialog; the ChoiceItem
                // objects themselves are reused.
                ChoiceAdapter adapter = new ChoiceAdapter(this.getActivity(), this.presenceOptions);
                final ListView lv = new ListView(this.getActivity());
                lv.setDivider(ContextCompat.getDrawable(this.getContext(), R.color.Separators));
                lv.setDividerHeight(1);
                lv.setCacheColorHint(ContextCompat.getColor(this.getContext(), R.color.ContentBackground));
                lv.setAdapter(adapter);
                final CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this.getActivity());
                builder.setTitle((CharSequence) this.getActivity().getResources().getString(R.string.availability));
                builder.setCustomView(lv).setCancelable(true).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
                builder.setCanceledOnTouchOutside();
                this.dialog = builder.create();
                // Choosing an option applies it immediately through setPresence, which updates the
                // rows and writes the mode to the manager.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> av,
                                            View v, int index, long id) {
                        PersonalAssistantFragment.this.setPresence((PersonalAssistantFragment.this.presenceOptions.get(index)).getText());
                        // The dialog is built again on every click of this row, so the old one is
                        // dismissed.
                        PersonalAssistantFragment.this.dialog.dismiss();
                    }
                });
                // Cancelling leaves the mode unchanged.
                this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                this.dialog.show();
                break;
            // Shows the until editor: the list container is hidden and UntilFragment is added on
            // the child back stack, so Back pops it and the back stack listener restores the list.
            case 1:
                this.personalLayout.setVisibility(View.GONE);
                this.untilLayout.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
                transaction.add(this.untilLayout.getId(), new UntilFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 2:
                // Ignores the click while the previous transfer dialog is still on screen.
                if (this.transferDialog != null && this.transferDialog.isShowing()) {
                    break;
                }

                LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout editLayout = (LinearLayout) inflater.inflate(R.layout.personal_assistant_transfer_dialog, null);
                final EditText text = (EditText) editLayout.findViewById(R.id.configdialogedit);
                // Prefills the editor with the transfer row's current value, which populateItems
                // only sets when forwarding is active.
                String initialValue = this.items.get(2).getValue();
                if (!StringUtils.isEmpty(initialValue)) {
                    text.setText(initialValue);
                }

                CustomDialog.DialogBuilder transferDialogBuilder = new CustomDialog.DialogBuilder(this.getActivity());
                transferDialogBuilder.setCustomView(editLayout).setTitle((CharSequence) this.getString(R.string.transfer)).setCancelable(true).setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // An empty number turns forwarding off and any other text turns it on; the
                        // text is stored as the number either way, so clearing the field stores an
                        // empty number.
                        String number = text.getText().toString();
                        if (StringUtils.isEmpty(number)) {
                            PersonalAssistantFragment.this.prefs.setActive(false);
                        } else {
                            PersonalAssistantFragment.this.prefs.setActive(true);
                        }

                        PersonalAssistantFragment.this.prefs.setNumber(number);
                        PersonalAssistantFragment.this.items.get(2).setValue(number);
                        PersonalAssistantFragment.this.adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.call_cancel, null);
                this.transferDialog = transferDialogBuilder.create();
                this.transferDialog.show();
        }

    }

    /**
     * Builds the four rows from the manager's current mode and settings and installs a new
     * adapter. It appends to items, so callers clear the list first. Mode None leaves only the
     * availability row enabled, showing an off, disabled switch; other modes enable every row and
     * fill values from the manager.
     */
    final void populateItems() {
        this.availabilityItem = new SettingItem(this.getString(R.string.availability), 0);
        // The availability switch starts disabled and only becomes usable in a non-None mode.
        this.availabilityItem.setSwitchEnabled(false);
        this.untilItem = new SettingItem(this.getString(R.string.until), 1);
        this.transferItem = new SettingItem(this.getString(R.string.transfer), 2);
        this.ringSplashItem = new SettingItem(this.getString(R.string.callsettings_ringsplash), 3);
        if ("None".equals(this.prefs.getMode())) {
            this.availabilityItem.setSwitchOn(false);
            this.availabilityItem.showSwitch();
            this.untilItem.setEnabled(false);
            this.transferItem.setEnabled(false);
            this.ringSplashItem.setEnabled(false);
            this.ringSplashItem.showSwitch();
            this.ringSplashItem.setSwitchEnabled(false);
        } else {
            this.availabilityItem.showSwitch();
            this.availabilityItem.setSwitchEnabled(true);
            this.availabilityItem.setSwitchOn(true);
            // Looks up the localized label for the mode, e.g. mode Meeting shows the
            // presence_meeting string.
            this.availabilityItem.setValue(this.getString((this.presenceLabels.get(this.prefs.getMode())).intValue()));
            // An enabled target shows as a formatted time; otherwise the forever sentinel is
            // stored and the adapter shows the localized forever label.
            if (this.prefs.isEnabled()) {
                this.untilItem.setValue(this.formatTime(this.prefs.getTarget()));
            } else {
                this.untilItem.setValue(UntilFragment.foreverLabel);
            }

            // The transfer row gets a value only when forwarding is active, so an inactive number
            // stays hidden.
            if (this.prefs.isActive()) {
                this.transferItem.setValue(this.prefs.getNumber());
            }

            this.ringSplashItem.showSwitch();
            this.ringSplashItem.setEnabled(true);
            // The ring splash switch mirrors the manager's ringing-busy flag and is marked
            // clickable so the adapter lets it take clicks.
            this.ringSplashItem.setSwitchOn(this.prefs.isRingingBusy());
            this.ringSplashItem.markClickable();
        }

        this.items.add(this.availabilityItem);
        this.items.add(this.untilItem);
        this.items.add(this.transferItem);
        this.items.add(this.ringSplashItem);
        this.adapter = new SettingItemAdapter(this.getActivity(), this.items, this);
        this.setListAdapter(this.adapter);
    }

    /**
     * Reuses a dialog that is already showing instead of stacking another, e.g. a save pressed
     * while the load dialog is still up. The dialog is indeterminate, with an empty title.
     */
    private void showProgress() {
        String message = this.getString(R.string.please_wait);
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            this.progressDialog = ProgressDialog.show(this.getActivity(), "", message, true);
        }

    }

    /**
     * Applies a chosen presence: updates the availability label, enables or clears the other rows
     * and sets a default until time, then redraws and stores the mode last. The presence must be a
     * key in presenceLabels.
     */
    protected final void setPresence(String presence) {
        this.availabilityItem.setValue(this.getString((this.presenceLabels.get(presence)).intValue()));
        Iterator iterator;
        SettingItem item;
        Calendar calendar;
        // None disables and clears every other row, including switches and values, and turns the
        // availability switch off.
        if ("None".equals(presence)) {
            iterator = this.items.iterator();

            while (iterator.hasNext()) {
                item = (SettingItem) iterator.next();
                if (item.getKind() != 0) {
                    item.setSwitchOn(false);
                    item.setEnabled(false);
                    item.setSwitchEnabled(false);
                    item.setValue("");
                }
            }

            this.availabilityItem.setSwitchOn(false);
            this.availabilityItem.setSwitchEnabled(false);
        } else {
            iterator = this.items.iterator();

            while (iterator.hasNext()) {
                item = (SettingItem) iterator.next();
                if (item.getKind() != 0) {
                    item.setEnabled(true);
                }
            }

            // Any other presence re-enables the switches and makes the ring splash switch
            // clickable again.
            this.availabilityItem.setSwitchOn(true);
            this.availabilityItem.setSwitchEnabled(true);
            this.ringSplashItem.setSwitchEnabled(true);
            this.ringSplashItem.markClickable();
            // Default "until" per presence: forever, one hour from now, or end of today
            if (!"Out Of Office".equals(presence) && !"Unavailable".equals(presence) && !"Vacation".equals(presence)) {
                // Lunch, Meeting and Temporarily Out default to one hour from now.
                if (!"Lunch".equals(presence) && !"Meeting".equals(presence) && !"Temporarily Out".equals(presence)) {
                    // Business Trip, Gone for the Day and Training default to 23:59 today.
                    if ("Business Trip".equals(presence) || "Gone for the Day".equals(presence) || "Training".equals(presence)) {
                        calendar = Calendar.getInstance();
                        // E.g. at 10:20 this yields today at 23:59.
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        this.setUntilTime(CallForwardingManager.formatDate(calendar));
                    }
                } else {
                    calendar = Calendar.getInstance();
                    // Adds one to the 12-hour field; the lenient Calendar carries any overflow,
                    // e.g. 2:30 PM becomes 3:30 PM and 11:30 PM becomes 12:30 AM the next day.
                    calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + 1);
                    this.setUntilTime(CallForwardingManager.formatDate(calendar));
                }
            } else {
                // Out Of Office, Unavailable and Vacation have no end time.
                this.setUntilTime(UntilFragment.foreverLabel);
            }
        }

        // The mode is written after the rows change; the until time was already written by
        // setUntilTime.
        this.adapter.notifyDataSetChanged();
        this.prefs.setMode(presence);
    }

    /**
     * Writes an until value to the manager and, when the fragment is attached, to the until row.
     * The forever sentinel disables the target and stores an empty one; any other string is stored
     * as the target and enables it.
     */
    private void setUntilTime(String s) {
        if (UntilFragment.foreverLabel.equals(s)) {
            this.prefs.setEnabled(false);
            this.prefs.setTarget("");
        } else {
            this.prefs.setEnabled(true);
            this.prefs.setTarget(s);
        }

        // The manager is updated even when detached, e.g. by a late activity result, but the row
        // and adapter are touched only while attached.
        if (this.getActivity() != null && !this.isDetached()) {
            // The until row is addressed by index 1; formatTime returns the sentinel unchanged
            // when it fails to parse it, and the adapter then shows the forever label.
            this.items.get(1).setValue(this.formatTime(s));
            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Only the ring splash row reacts to its switch; other kinds fall through to the empty
     * default. The row flag is flipped locally and the manager's mode toggled, then the list is
     * redrawn.
     */
    @Override
    public final void onItemToggled(int position) {
        switch (this.items.get(position).getKind()) {
            case 3:
                // Uses ringSplashIndex rather than position; both equal 3 because populateItems
                // adds ring splash last.
                this.items.get(this.ringSplashIndex).toggleSwitch();
                this.prefs.toggleMode();
                this.adapter.notifyDataSetChanged();
            default:
        }
    }

    /**
     * Accepts a TIME extra only for request code 10 with RESULT_OK (-1), and passes it to
     * setUntilTime.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == -1) {
            this.setUntilTime(data.getExtras().getString("TIME"));
        }

    }

    /**
     * Parses a manager date string and formats it for display through UntilFragment. If parsing
     * fails, the error is logged and the input is returned unchanged, e.g. the forever sentinel or
     * an empty string.
     */
    private String formatTime(String time) {
        try {
            time = UntilFragment.formatUntil(CallForwardingManager.parseDate(time), this.getActivity());
        } catch (ParseException e) {
            Logger2.log(TAG, e.toString());
        }

        return time;
    }

    /**
     * Registers one option in both the dialog list and the label map under the same name, so the
     * two stay in step.
     */
    private void addPresence(String name, int labelId) {
        this.presenceOptions.add(new ChoiceItem(name, labelId));
        this.presenceLabels.put(name, labelId);
    }

    /**
     * Plain state for one row; the adapter reads it each time it binds a view. Defaults: enabled,
     * no switch, switch enabled but off, not clickable, and a null value that the adapter treats
     * as empty.
     */
    static final class SettingItem {
        private String title;
        private String value;
        private boolean enabled;
        private boolean hasSwitch;
        private boolean switchEnabled;
        private boolean switchOn;
        private boolean clickable;
        private int kind;

        public SettingItem(String title, int kind) {
            this.enabled = true;
            this.hasSwitch = false;
            this.switchEnabled = true;
            this.switchOn = false;
            this.clickable = false;
            this.title = title;
            this.kind = kind;
        }

        public final String getTitle() {
            return this.title;
        }

        public final String getValue() {
            return this.value;
        }

        public final void setValue(String value) {
            this.value = value;
        }

        /**
         * Row enabled flag; the adapter's isEnabled and the row view's enabled state both come
         * from it.
         */
        public final boolean isEnabled2() {
            return this.enabled;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public final boolean hasSwitch() {
            return this.hasSwitch;
        }

        /**
         * There is no way to hide the switch again; rows are rebuilt instead.
         */
        public final void showSwitch() {
            this.hasSwitch = true;
        }

        public final boolean isSwitchOn() {
            return this.switchOn;
        }

        public final void setSwitchOn(boolean isOn) {
            this.switchOn = isOn;
        }

        /**
         * Only the local flag flips; the manager is updated separately by onItemToggled.
         */
        public final void toggleSwitch() {
            this.switchOn = !this.switchOn;
        }

        public final int getKind() {
            return this.kind;
        }

        public final void setSwitchEnabled(boolean enabled) {
            this.switchEnabled = enabled;
        }

        /**
         * Clickable governs both whether the switch accepts clicks and whether it is focusable.
         */
        public final void markClickable() {
            this.clickable = true;
        }

        public final boolean isClickable() {
            return this.clickable;
        }

        public final boolean isSwitchEnabled() {
            return this.switchEnabled;
        }
    }

    /**
     * Binds SettingItem rows to recycled views and forwards switch clicks to the toggle listener
     * by position. It holds the same list passed in, so changes show after notifyDataSetChanged.
     */
    public final class SettingItemAdapter extends BaseAdapter {
        private ArrayList<SettingItem> items;
        private LayoutInflater inflater;
        ItemToggleListener toggleListener;

        public SettingItemAdapter(Context context, ArrayList<SettingItem> items, ItemToggleListener listener) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            this.toggleListener = listener;
        }

        /**
         * ListView uses this to decide which rows accept clicks, so disabled settings cannot be
         * opened.
         */
        public final boolean isEnabled(int position) {
            return ((SettingItem) this.items.get(position)).isEnabled2();
        }

        public final int getCount() {
            return this.items.size();
        }

        public final Object getItem(int position) {
            return this.items.get(position);
        }

        public final long getItemId(int position) {
            return (long) position;
        }

        /**
         * New views get a ViewHolder and a switch click listener once; recycled views reuse both.
         * The listener reads the position from the switch's tag, which each bind resets, so a
         * recycled view reports its current row.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            PersonalAssistantFragment.SettingItemAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.personal_assitant_preference, null);
                holder = this.new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                holder.toggle = (Switch) convertView.findViewById(R.id.toggle);
                holder.toggle.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View toggleView) {
                        int toggledPosition = (Integer) toggleView.getTag();
                        if (SettingItemAdapter.this.toggleListener != null) {
                            SettingItemAdapter.this.toggleListener.onItemToggled(toggledPosition);
                        }

                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (SettingItemAdapter.ViewHolder) convertView.getTag();
            }

            SettingItem item = this.items.get(position);
            holder.title.setText(item.getTitle());
            String value = item.getValue();
            // A null or empty value hides the summary line, e.g. the transfer row while forwarding
            // is inactive.
            if (TextUtils.isEmpty(value)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                // The forever sentinel is stored as a value but shown through its localized
                // string.
                if (UntilFragment.foreverLabel.equals(value)) {
                    holder.summary.setText(getString(presenceLabels.get(UntilFragment.foreverLabel)));
                } else {
                    holder.summary.setText(value);
                }
            }

            if (item.hasSwitch()) {
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setTag(position);
                holder.toggle.setChecked(item.isSwitchOn());
                // Focusable and clickable follow the clickable flag, while enabled follows
                // switchEnabled, so a switch can look enabled yet not take clicks.
                if (item.isClickable()) {
                    holder.toggle.setFocusable(true);
                } else {
                    holder.toggle.setFocusable(false);
                }

                holder.toggle.setClickable(item.isClickable());
                holder.toggle.setEnabled(item.isSwitchEnabled());
            }

            // Mirrors the adapter's isEnabled so disabled rows look disabled.
            convertView.setEnabled(this.isEnabled(position));
            return convertView;
        }

        /**
         * Caches the three child views, looked up once per inflated row.
         */
        final class ViewHolder {
            TextView title;
            TextView summary;
            Switch toggle;
        }
    }

    /**
     * Runs the manager's save off the main thread; the result is cast to Boolean when it returns.
     */
    private final class SaveSettingsTask extends AsyncTask {
        private SaveSettingsTask() {
        }

        protected final Object doInBackground(Object[] params) {
            return PersonalAssistantFragment.this.prefs.saveSettings();
        }

        /**
         * Dismisses the progress dialog and shows the save button only if that dialog is still
         * showing. The result is acted on only while attached and while the activity is not
         * finishing: success finishes the activity, failure shows an error whose OK rebuilds the
         * rows from the manager.
         */
        protected final void onPostExecute(Object result) {
            Boolean ok = (Boolean) result;
            if (PersonalAssistantFragment.this.progressDialog != null && PersonalAssistantFragment.this.progressDialog.isShowing()) {
                PersonalAssistantFragment.this.progressDialog.dismiss();
                PersonalAssistantFragment.this.saveButton.setVisibility(View.VISIBLE);
            }

            Activity activity = PersonalAssistantFragment.this.getActivity();
            if (!PersonalAssistantFragment.this.isDetached() && activity != null && !activity.isFinishing()) {
                if (ok) {
                    activity.finish();
                } else {
                    CustomDialog.DialogBuilder errorBuilder = new CustomDialog.DialogBuilder(PersonalAssistantFragment.this.getActivity());
                    errorBuilder.setMessage(PersonalAssistantFragment.this.getString(R.string.call_center_xsi_problem));
                    errorBuilder.setPositiveButton(R.string.call_ok, null);
                    CustomDialog errorDialog = errorBuilder.create();
                    errorDialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // The list is replaced before populateItems because it appends.
                            PersonalAssistantFragment.this.items = new ArrayList();
                            PersonalAssistantFragment.this.populateItems();
                            dialog.dismiss();
                        }
                    });
                    errorDialog.show();
                }
            }

        }
    }

    /**
     * Loads settings off the main thread at creation; the list stays empty until it succeeds.
     */
    private final class LoadSettingsTask extends AsyncTask {
        private LoadSettingsTask() {
        }

        protected final Object doInBackground(Object[] params) {
            return PersonalAssistantFragment.this.prefs.loadSettings();
        }

        /**
         * On success the rows are built; on failure an error dialog is shown and its OK finishes
         * the host activity. Both steps are skipped when the fragment is detached or the activity
         * is finishing.
         */
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            if (PersonalAssistantFragment.this.progressDialog != null && PersonalAssistantFragment.this.progressDialog.isShowing()) {
                PersonalAssistantFragment.this.progressDialog.dismiss();
                PersonalAssistantFragment.this.saveButton.setVisibility(View.VISIBLE);
            }

            if (!PersonalAssistantFragment.this.isDetached() && PersonalAssistantFragment.this.getActivity() != null && !PersonalAssistantFragment.this.getActivity().isFinishing()) {
                if (success) {
                    PersonalAssistantFragment.this.populateItems();
                } else {
                    CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(PersonalAssistantFragment.this.getActivity());
                    builder.setMessage(PersonalAssistantFragment.this.getString(R.string.call_center_xsi_problem));
                    builder.setPositiveButton(R.string.call_ok, null);
                    CustomDialog cd = builder.create();
                    cd.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            PersonalAssistantFragment.this.getActivity().finish();
                            dialog.dismiss();
                        }
                    });
                    cd.show();
                }
            }

        }
    }
}
