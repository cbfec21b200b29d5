/*
 * Lets the user choose how long call forwarding stays enabled: forever, a fixed span from now, or
 * a custom date and time. onCreate reads the stored target from CallForwardingManager into
 * untilCalendar, and onViewCreated builds the six options and their adapter. onListItemClick
 * computes the new end time, writes it back to the manager and calls refreshUntil to redraw the
 * labels. For the custom option, a dialog's date and time pickers share one Calendar with their
 * listeners, and the OK listener updates untilCalendar and the manager itself. foreverSelected
 * records whether no end time is in force.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.callfeatures.CallForwardingManager;
import com.belrito.android.support.AccessibilityAnnouncer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class UntilFragment extends ListFragment {

    public static String foreverLabel = "Forever";

    private TextView activeUntilView;
    /**
     * Shared by reference with OptionAdapter. Its order must match the option constants, because
     * refreshUntil and updateActiveText read positions 5 and 0 directly.
     */
    private ArrayList<ListOption> options = new ArrayList<ListOption>();
    private OptionAdapter optionAdapter;
    private Toolbar toolbar;

    /**
     * End time in force. Each list click replaces it with a fresh Calendar, and the custom
     * dialog's OK button replaces it with the dialog's calendar.
     */
    Calendar untilCalendar;

    CallForwardingManager preferences;

    /**
     * These are constant variables, so they can serve as switch labels. Each equals the list
     * position of its option as added in onViewCreated.
     */
    final int optionForever = 0;
    final int optionOneHour = 1;
    final int optionTwoHours = 2;
    final int optionFourHours = 3;
    final int optionOneDay = 4;
    final int optionCustom = 5;

    /**
     * True when forwarding has no end time; it makes updateActiveText show the Forever label
     * instead of a date.
     */
    private boolean foreverSelected = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = CallForwardingManager.getInstance();
        // A disabled manager and a target that parseDate rejects both fall back to the current
        // time with Forever selected.
        if(preferences.isEnabled()) {
            Calendar until;
            try {
                until = CallForwardingManager.parseDate(preferences.getTarget());
                untilCalendar = until;
            } catch (ParseException e) {
                untilCalendar = Calendar.getInstance();
                foreverSelected = true;
            }
        } else {
            untilCalendar = Calendar.getInstance();
            foreverSelected = true;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.until_fragment_layout, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        options.clear();
        options.add(new ListOption(getString(R.string.forever), optionForever));
        options.add(new ListOption(getString(R.string.hour_1), optionOneHour));
        options.add(new ListOption(getString(R.string.hours_2), optionTwoHours));
        options.add(new ListOption(getString(R.string.hours_4), optionFourHours));
        options.add(new ListOption(getString(R.string.day_1), optionOneDay));
        // The custom option starts labelled with one month from now. Setting MONTH past December
        // rolls into January of the next year, because Calendar is lenient by default.
        Calendar oneMonth = Calendar.getInstance();
        oneMonth.set(Calendar.MONTH, oneMonth.get(Calendar.MONTH)+1);
        options.add(new ListOption(formatUntil(oneMonth, getActivity()), optionCustom));

        optionAdapter = new OptionAdapter(getActivity(), options);
        setListAdapter(optionAdapter);

        activeUntilView = (TextView)view.findViewById(R.id.active_until);
        // activeUntilView must be bound before this call, since updateActiveText writes to it.
        updateActiveText(getUntilText());

        toolbar = (Toolbar) view.findViewById(R.id.until_toolbar);
        FragmentActivity parent = getActivity();
        // The toolbar is installed as the action bar only when the host is an AppCompatActivity.
        if (toolbar != null && parent instanceof AppCompatActivity) {
            toolbar.setTitle(R.string.until);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            ((AppCompatActivity)parent).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back navigation pops the parent fragment's child back stack, so this relies
                    // on the fragment being added as a child fragment.
                    getParentFragment().getChildFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redraws the active text and the custom label from untilCalendar each time the screen
        // returns.
        refreshUntil();
        ClientCommonApplication.getInstance().getScreenStateManager().onScreenVisible();

        if(toolbar != null) {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public final void onStop() {
        ClientCommonApplication.getInstance().onActivityStateChanged();
        super.onStop();
    }

    private String getUntilText() {
        return formatUntil(untilCalendar, getActivity());
    }

    @Override
    public final void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Every choice starts from the current time, and the cases below add their offset to it.
        untilCalendar = Calendar.getInstance();

        int value = options.get(position).getValue();
        // Option values are unique, so exactly the clicked row ends up checked.
        for(ListOption opt : options) {
            opt.setChecked(opt.getValue() == value);
        }
        optionAdapter.notifyDataSetChanged();

        foreverSelected = false;
        switch (value) {
            case optionForever:
                // This empty text is replaced by refreshUntil at the end of the method, which runs
                // with foreverSelected true and shows the Forever label.
                updateActiveText("");
                foreverSelected = true;
            break;

            case optionOneHour:
                // Calendar.HOUR is the 12-hour field, and lenient normalisation carries any
                // overflow. For example, 11:30 AM becomes HOUR 12, which resolves to 12:30 PM.
                untilCalendar.set(Calendar.HOUR, untilCalendar.get(Calendar.HOUR)+1);
            break;
            case optionTwoHours:
                untilCalendar.set(Calendar.HOUR, untilCalendar.get(Calendar.HOUR)+2);
            break;
            case optionFourHours:
                untilCalendar.set(Calendar.HOUR, untilCalendar.get(Calendar.HOUR)+4);
            break;
            case optionOneDay:
                // Under lenient normalisation, day 31 plus one becomes the first day of the next
                // month.
                untilCalendar.set(Calendar.DAY_OF_MONTH, untilCalendar.get(Calendar.DAY_OF_MONTH)+1);
            break;
            case optionCustom:
                // defaultCal starts one month from now. It is the single Calendar that both picker
                // listeners change and that the OK listener adopts.
                final Calendar defaultCal = Calendar.getInstance();
                defaultCal.add(Calendar.MONTH, 1);

                CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(getActivity());

                // Without an attached activity no dialog appears, and the click ends without
                // touching the preferences.
                if (getActivity() != null && !isDetached()) {
                    LayoutInflater customDateTimeInflater = getActivity().getLayoutInflater();
                    final View customDateTimeLayout = customDateTimeInflater
                            .inflate(R.layout.time_and_date_picker_layout, null);
                    dialogBuilder.setCustomView(customDateTimeLayout);

                    dialogBuilder.setTitle(getString(R.string.choose_date));
                    dialogBuilder.setPositiveButton(R.string.call_ok, new UntilOkListener(this,
                            defaultCal));
                    dialogBuilder.setNegativeButton(R.string.call_cancel, new CancelListener(this));

                    TimePicker timePicker = (TimePicker) customDateTimeLayout
                            .findViewById(R.id.timePicker);
                    timePicker.setOnTimeChangedListener(new TimeChangeListener(this, defaultCal));
                    // setHour and setMinute exist from API 23; older versions use the deprecated
                    // setters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(defaultCal.get(Calendar.HOUR_OF_DAY));
                        timePicker.setMinute(defaultCal.get(Calendar.MINUTE));
                    } else {
                        timePicker.setCurrentHour(defaultCal.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(defaultCal.get(Calendar.MINUTE));
                    }

                    DatePicker datePicker = (DatePicker) customDateTimeLayout
                            .findViewById(R.id.datePicker);
                    // init seeds the date picker from defaultCal and attaches the listener that
                    // writes later date changes back into it.
                    datePicker.init(defaultCal.get(Calendar.YEAR),
                            defaultCal.get(Calendar.MONTH),
                            defaultCal.get(Calendar.DAY_OF_MONTH),
                            new DateChangeListener(this, defaultCal));

                    dialogBuilder.create().show();
                }
            // The dialog's OK button stores the chosen date itself.
            return;
        }

        // Forever disables forwarding and clears the target. Any other span enables forwarding
        // with the formatted end time.
        if(foreverSelected) {
            preferences.setEnabled(false);
            preferences.setTarget("");
        } else {
            preferences.setEnabled(true);
            preferences.setTarget(CallForwardingManager.formatDate(untilCalendar));
        }

        refreshUntil();
    }

    /**
     * Does nothing until onViewCreated has created the adapter. After that, it updates the active
     * text and relabels the custom option at position 5 with the current end time.
     */
    final void refreshUntil() {
        if(options != null && optionAdapter != null) {
            updateActiveText(getUntilText());
            options.get(5).setLabel(getUntilText());
            optionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * value is shown only when foreverSelected is false; otherwise option 0's label is used.
     */
    private void updateActiveText(String value) {
        if(foreverSelected) {
            activeUntilView.setText(getString(R.string.active) + " " + options.get(0).getLabel());
        } else {
            activeUntilView.setText(getString(R.string.active_until) + " " + value);
        }
    }

    /**
     * Converts date to local readable format.
     */
    public static String formatUntil(Calendar date, Context context) {
        // A null date yields an empty string rather than a formatted time.
        if(date == null) {
            return "";
        }
        DateFormat format = getDateFormat(context);
        return format.format(date.getTime());
    }

    /**
     * Uses the system date-format setting with dashes turned into slashes, then appends the time
     * pattern. For example, "yyyy-MM-dd" on a 24-hour device becomes "yyyy/MM/dd HH:mm". Without a
     * setting it uses "MM/dd/yyyy" plus the time pattern.
     */
    private static DateFormat getDateFormat(Context context) {
        String dateFormat = Settings.System.getString(context.getContentResolver(),
                Settings.System.DATE_FORMAT);
        if (TextUtils.isEmpty(dateFormat)) {
            return new SimpleDateFormat("MM/dd/yyyy " + getTimeFormat(context));
        } else {
            dateFormat = dateFormat.replace("-", "/");
            return new SimpleDateFormat(dateFormat + " " + getTimeFormat(context));
        }
    }

    /**
     * Follows the device's 24-hour preference: "HH:mm", or "hh:mm a" with an AM/PM marker.
     */
    private static String getTimeFormat(Context context) {
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            return "HH:mm";
        } else {
            return "hh:mm a";
        }
    }

    /**
     * One list row, holding its display label, its checked state and the option constant it stands
     * for.
     */
    final static class ListOption {
        private String label;
        private boolean checked = false;
        private int value;

        public ListOption(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public final String getLabel() {
            return label;
        }

        public final void setLabel(String label) {
            this.label = label;
        }

        public final boolean isChecked() {
            return checked;
        }

        public final void setChecked(boolean checked) {
            this.checked = checked;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Renders rows straight from the list it was given. That is the fragment's own list, so label
     * and check changes appear after notifyDataSetChanged.
     */
    public final static class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ListOption> items;

        public OptionAdapter(Context context, ArrayList<ListOption> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return this.items.size();
        }

        public final Object getItem(int position) {
            return this.items.get(position);
        }

        public final long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        public final View getView(int position, View view, ViewGroup parent) {
            OptionViewHolder holder = null;

            // Inflates a row once and caches its label and radio views in a tag holder, which
            // recycled rows reuse.
            if (view == null) {
                view = this.inflater.inflate(R.layout.list_item_listpreference, null);

                holder = new OptionViewHolder();
                holder.label = (TextView)view.findViewById(androidx.appcompat.R.id.text);
                holder.radio = (RadioButton)view.findViewById(androidx.appcompat.R.id.radio);

                view.setTag(holder);

            } else {
                holder = (OptionViewHolder)view.getTag();
            }
            ListOption item = (ListOption)this.items.get(position);

            holder.label.setText(item.getLabel());
            holder.radio.setChecked(item.isChecked());

            return view;
        }

        final static class OptionViewHolder {
            TextView label;
            RadioButton radio;
        }
    }
}
