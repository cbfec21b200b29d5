/*
 * Shows the server call history as a filterable list, with a call button on each row, a long-press
 * action dialog, and deletion of one record or of the selected filter. History is fetched through
 * CallHistoryManager, which calls back onCallLogsFetched or onCallLogsFetchFailed. Results are
 * posted through the handler, stored in callLogData and turned into rows by loadCallLogs, using
 * the filter selected in the switcher bar. Deletes run on worker threads behind a progress dialog
 * and end by fetching again through onPresenceTapped. In mode 3 the row call buttons are hidden
 * and no long-press dialog is shown.
 */
package com.welmelin.android.common.calllog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryFetchListener;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.listeners.CallLogDeleteListener;
import com.belrito.android.common.listeners.CallLogListener;
import com.belrito.android.common.listeners.CallRecordRemovedListener;
import com.belrito.android.common.listeners.CallRecordSelectedListener;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.common.view.listener.FilterChangeListener;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;
import com.welmelin.android.common.display.XsiErrors;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * This class shows the call log information in a list.
 */
public class CallLogView extends LinearLayout
        implements View.OnCreateContextMenuListener, CallHistoryFetchListener, CallLogListener, FilterChangeListener, RoomsListener {

    private static final String TAG = "com.welmelin.android.common.a.a";
    private ListView          listView         = null;
    private CallLogAdapter    adapter          = null;
    /**
     * Created when the view is constructed; showLoading and the fetch callbacks post their view
     * changes through it.
     */
    private Handler           handler          = new Handler();
    private CallRecordSelectedListener listener;
    /**
     * Holds the last fetched log. The constructor replaces it with the manager's current data, and
     * onCallLogsFetched replaces it again. It may be null, which loadCallLogs treats as an empty
     * log.
     */
    private CallLog           callLogData      = new CallLog();
    private LinearLayout      loadingLayout    = null;
    private CallLogTypeSwitcherBar switcherBar;
    private TextView emptyText;
    private Activity activity;
    // 1: calls enabled, 3: chooser (read-only)
    private int mode = 1;
    /**
     * Holds the last long-press action dialog; isDialogShowing checks it so that row taps are
     * ignored while it is open.
     */
    private CustomDialog dialog;

    public CallLogView(Activity context, CallRecordSelectedListener listener) {
        super(context);
        activity = context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_log_tab, this, true);
        emptyText = (TextView) this.findViewById(R.id.callLogsEmptyText);
        switcherBar = (CallLogTypeSwitcherBar) this.findViewById(R.id.call_log_type_switcher_bar);
        // The view registers itself as both the filter and the delete listener of the switcher
        // bar, so filter changes and delete-all requests arrive at onFilterChanged and
        // requestDeleteAll.
        switcherBar.setFilterListener(this);
        switcherBar.setDeleteListener(this);
        switcherBar.hideReceivedButton();
        switcherBar.hidePlacedButton();
        // Only stores the cached log. No adapter exists yet, so rows appear only when loadCallLogs
        // runs after a fetch or a filter change.
        callLogData = CallHistoryManager.getInstance().getCurrentCallLogData();
        listView = (ListView) this.findViewById(R.id.callloglist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                // Taps are ignored while the long-press dialog is open, so a record is not
                // selected behind it.
                if (isDialogShowing()) {
                    return;
                }
                CallRecord callRecord = (CallRecord)parent.getItemAtPosition(position);
                if (callRecord != null) {
                    CallLogView.this.listener.onCallRecordSelected(CallLogView.this, callRecord);
                }
            }
        });
        listView.setOnCreateContextMenuListener(this);
        listView.setEmptyView(findViewById(R.id.emptyCallLogs));
        TextView loadingText = (TextView) this.findViewById(R.id.loadingcallhistory);
        loadingLayout = (LinearLayout) this.findViewById(R.id.loadingprogressbarwidget);
        loadingLayout.setVisibility(View.GONE);

        // If call logs are not visible retry fetching call logs
        if ((null == callLogData || callLogData.getAllCalls().isEmpty()) &&
                "history".equals(ClientCommonApplication.getInstance().getUserConfig().getInitialTab())) {
            // Runs only when nothing is cached (a null log or one with no calls) and the
            // configured initial tab is "history". onPresenceTapped then shows the loading widget
            // and starts a fetch.
            onPresenceTapped();
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    protected final void dismissDialog() {
        if (isDialogShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Only stores the mode. The adapter picks it up on the next loadCallLogs, and
     * onCreateContextMenu checks it on each long press.
     */
    public final void setReadOnly(final boolean isChooser) {
        if (isChooser) {
            mode = 3;
        } else {
            mode = 1;
        }
    }

    @Override
    public final void onPresenceTapped() {
        Logger2.info(TAG, "onTabSelected()#started");
        // We're going to fetch history asynchronously, but we should show a loading widget.
        showLoading();
        // Opening the history marks missed-call notifications as read, but only while the app
        // counts unread ones.
        if (ClientCommonApplication.getInstance().getUnreadNotificationCount() > 0) {
            ClientCommonApplication.getInstance().getAppController().getAppNotificationManager().notifyMissedCallRead();
        }
        // Works asynchronously. The result arrives in onCallLogsFetched or onCallLogsFetchFailed,
        // and both of them hide the loading widget again.
        CallHistoryManager.getInstance().fetchLatestCallHistory(this);
        Logger2.debug(TAG, "onTabSelected()#finished");
    }

    @Override
    public final void onMyRoomShown() {
        Logger2.debug(TAG, "onTabUnselected");

        if (ClientCommonApplication.getInstance().getUnreadNotificationCount() > 0) {
            ClientCommonApplication.getInstance().getAppController().getAppNotificationManager().notifyMissedCallRead();
        }
    }

    private void showLoading() {
        // Posted rather than set directly, because onPresenceTapped is also reached from the
        // delete worker threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public final void onRoomsShown() {
        // Unlike onPresenceTapped, this does not show the loading widget, so the list updates
        // without it.
        CallHistoryManager.getInstance().fetchLatestCallHistory(this);
    }

    /**
     * Filter codes: 32 missed, 64 received, 128 placed. Any other value, such as 16, shows all
     * calls.
     */
    private void loadCallLogs(final int index) {
        ArrayList<CallRecord> entries = null;

        if (callLogData != null) {
            if (index == 32) {
                entries = callLogData.getMissedCalls();
            } else if (index == 128) {
                entries = callLogData.getPlacedCalls();
            } else if (index == 64) {
                entries = callLogData.getReceivedCalls();
            } else {
                // Select All
                entries = callLogData.getAllCalls();
            }
        }

        // A null log, or a null list from it, becomes an empty list, so the adapter is always
        // given a list.
        if (entries == null) {
            entries = new ArrayList<>();
        }

        // The adapter is created on the first load and reused afterwards, when its list is swapped
        // and redrawn. For example, switching the filter from 16 to 32 puts getMissedCalls() into
        // entries and calls notifyDataSetChanged.
        if (adapter == null) {
            adapter = new CallLogAdapter(activity, entries);
            // Set before setAdapter so that the first drawing already follows the mode.
            adapter.setShowCallButtons(mode == 1);
            listView.setAdapter(adapter);
        } else {
            adapter.setShowCallButtons(mode == 1);
            adapter.entries = entries;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if ((v == listView) && (menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            // In chooser mode (3), a long press on a row opens no dialog.
            if (mode == 3) {
                return;
            }
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final CallRecord callRecord = (CallRecord) listView.getItemAtPosition(info.position);
            if (callRecord == null) {
                return;
            }
            // Action ids 1000 to 1003 are the values performContextAction switches on, so both
            // places must change together.
            ArrayList<ActionItem> actions = new ArrayList<>();
            String formattedNumber = callRecord.getFormattedNumber();
            // Voice and video actions are offered only for numbers that PhoneNumberUtils accepts
            // as global numbers, and each also needs its licence or the video flag. Details and
            // remove are added for every record that reaches this point.
            if (formattedNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(formattedNumber)) {
                if (LicenseManager.getInstance().canPlaceCalls()) {
                    actions.add(new ActionItem(activity.getString(R.string.contextmenu_voicecall),
                            1000));
                }
                if (ClientCommonApplication.getInstance().getAppController().isVideoEnabled()) {
                    actions.add(new ActionItem(activity.getString(R.string.contextmenu_videocall),
                            1001));
                }
            }
            actions.add(new ActionItem(activity.getString(R.string.contextmenu_call_details),
                    1002));
            actions.add(new ActionItem(activity.getString(R.string.remove),
                    1003));

            final ItemListAdapter itemAdapter = new ItemListAdapter(activity, actions);

            ListView view = new ListView(activity);
            Drawable divider = ContextCompat.getDrawable(activity, R.color.Separators);
            view.setDivider(divider);
            view.setDividerHeight(1);
            view.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
            view.setAdapter(itemAdapter);
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
            builder.setTitle(DisplayNames.formatPresenceName(callRecord))
                    .setCustomView(view)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside();
            // Stored in the field so that dismissDialog and the row-tap check can see it.
            dialog = builder.create();
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int action = itemAdapter.getEntry(position).getActionId();
                    // The dialog is closed before the chosen action runs.
                    dismissDialog();
                    performContextAction(callRecord, action);
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs one long-press action on a record; unknown ids do nothing. The details action calls the
     * same listener that a row tap calls.
     */
    public final void performContextAction(final CallRecord callRecord, int action) {
        CallHelper callHelper = new CallHelper(activity);
        switch (action) {
            case 1000:
                callHelper.makeVoiceCall(callRecord.getFormattedNumber());
                break;
            case 1001:
                callHelper.makeVideoCall(callRecord.getFormattedNumber());
                break;
            case 1002:
                listener.onCallRecordSelected(this, callRecord);
                break;
            case 1003:
                deleteCallLog(callRecord);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for the delete-all item, which opens the confirmation; any other item
     * returns false and is left unhandled.
     */
    public final boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.delete_all_logs) {
            showDeleteAllDialog();
            return true;
        }

        return false;
    }

    private void showDeleteAllDialog() {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getContext());
        builder.setTitle(getContext().getString(
                R.string.delete_call_history))
                .setMessage(getContext().getString(
                        R.string.confirm_call_history_deletion))
                .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs when OK is pressed. The progress dialog is shown here, and the
                        // client calls then run on a separate thread.
                        final ProgressDialog progressDialog = ProgressDialog.show(
                                activity, "", activity.getString(R.string.processing), true);
                        Thread thread = new Thread("Delete Call logs thread") {
                            @Override
                            public void run() {
                                ClientCommonApplication app = ClientCommonApplication.getInstance();
                                try {
                                    if (LicenseManager.getInstance().canXmppOutbound()) {
                                        // The switcher filter is read on the worker thread. 16
                                        // takes the delete-all branch; every other value goes to
                                        // the typed branch below.
                                        int filterType = switcherBar.getSelectedFilter();
                                        if (16 == filterType) {
                                            // If Delete ALL, then directly delete All
                                            app.getXsiClient().isSupportedConfiguration();
                                        } else {
                                            // Delete by filterType
                                            int deleteType = -1;
                                            // The filter code is passed on unchanged for 32, 64
                                            // and 128; any other value except 16 leaves deleteType
                                            // at -1.
                                            if (32 == filterType) {
                                                deleteType = 32;
                                            } else if (64 == filterType) {
                                                deleteType = 64;
                                            } else if (128 == filterType) {
                                                deleteType = 128;
                                            }
                                            app.getXsiClient().isCallLogTypeAvailable(deleteType);
                                        }
                                    } else {
                                        // Without canXmppOutbound the selected filter is ignored
                                        // and a different client call is made.
                                        app.getXsiClient().checkSession();
                                    }
                                } catch (XsiException x) {
                                    // The error is reported, and the refresh and dismissals below
                                    // still run.
                                    XsiErrors.showXsiError(app, x);
                                }
                                // Fetches again with the loading widget, so the list is rebuilt
                                // from the server's current history.
                                CallLogView.this.onPresenceTapped();
                                dialog.dismiss();
                                progressDialog.dismiss();
                            }
                        };
                        thread.start();
                    }
                });
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public final void onFilterChanged(int newType) {
        // The filter code from the switcher bar goes straight to loadCallLogs, which re-filters
        // the cached log without a new fetch.
        loadCallLogs(newType);
    }

    @Override
    public final void requestDeleteAll() {
        // A delete-all request from the switcher bar uses the same confirmation as the options
        // menu.
        showDeleteAllDialog();
    }

    @Override
    public final void deleteCallLog(final CallRecord callRecord) {
        // Removes one record on a worker thread behind a modal progress dialog, then notifies the
        // activity and fetches the history again.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                activity.getString(R.string.processing), true);

        Thread thread = new Thread() {
            @Override
            public void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                try {
                    app.getXsiClient().isServiceAllowed(callRecord);
                } catch (XsiException x) {
                    // A failure is reported, but the activity is still notified and the history is
                    // still fetched.
                    XsiErrors.showXsiError(app, x);
                }

                // The activity is notified only if it still exists, is not finishing and
                // implements CallRecordRemovedListener.
                if (activity != null && !activity.isFinishing() &&
                        activity instanceof CallRecordRemovedListener) {
                    ((CallRecordRemovedListener) activity).onCallRecordRemoved(callRecord);
                }

                progressDialog.dismiss();
                CallLogView.this.onPresenceTapped();
            }
        };

        thread.start();
    }

    /**
     * Select the provided {@link CallRecord}
     */
    public final void selectItem(final CallRecord callRecord) {
        if (adapter != null) {
            adapter.setSelectedItem(callRecord);
        }
    }

    public final void clearSelection() {
        if (adapter != null) {
            adapter.clearSelectedItem();
        }
    }

    /**
     * ListAdapter for Call Logs
     */
    public static final class CallLogAdapter extends BaseAdapter {
        /**
         * loadCallLogs assigns this field directly and then calls notifyDataSetChanged, so the
         * adapter shows whatever list it was last given.
         */
        private ArrayList<CallRecord> entries;
        private LayoutInflater  inflater;
        private Activity        activity;
        private Drawable        huntGroupIcon;
        private Drawable        missedIcon;
        private Drawable        outgoingIcon;
        private Drawable        incomingIcon;
        /**
         * Compared with equals in getView to choose the highlighted background; null means no row
         * is highlighted.
         */
        private CallRecord selectedItem;
        private boolean showCallButtons = true;

        public CallLogAdapter(Activity ctx, ArrayList<CallRecord> logEntries) {
            activity = ctx;
            entries = logEntries;
            inflater = LayoutInflater.from(ctx);

            // The four row icons are tinted once per adapter and then shared by every row.
            huntGroupIcon = PresenceUtils.getPresenceDrawable(R.drawable.hunt_group, R.color.SecondaryContentText);
            missedIcon = PresenceUtils.getPresenceDrawable(R.drawable.missed, R.color.AccentMissedCalls);
            outgoingIcon = PresenceUtils.getPresenceDrawable(R.drawable.outgoing, R.color.SecondaryContentText);
            incomingIcon = PresenceUtils.getPresenceDrawable(R.drawable.incoming, R.color.SecondaryContentText);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids shift whenever the list is swapped.
            return position;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.call_log_entry, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callButton = (ImageView) convertView.findViewById(R.id.buttonCallVoice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CallRecord callRecord = entries.get(position);

            String display = DisplayNames.formatPresenceName(callRecord);
            holder.nameView.setText(display);

            // The first matching check sets the name colour, so a missed hunt-group call gets
            // the missed colour.
            if (callRecord.isMissed()) {
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.AccentMissedCalls));
            } else if (callRecord.isHuntGroup()) {
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.AccentText));
            } else {
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.PrimaryContentText));
            }

            // For hunt-group calls, an arrow and getDirection() are appended after the number.
            String calledNumber = CallHistoryManager.getCallLogNumber(callRecord, activity, false);
            if (callRecord.isHuntGroup()) {
                String direction = " \u21e2 " + callRecord.getDirection();
                calledNumber += direction;
            }
            holder.numberView.setText(calledNumber);
            holder.dateView.setText(formatDate(callRecord.getDate()));
            // The icon and spoken description come from the first check that matches. A hunt-group
            // icon needs the record to be both selected and a hunt-group call; otherwise missed
            // comes first, then placed, and anything else is shown as received.
            if (callRecord.isSelected() && callRecord.isHuntGroup()) {
                holder.numberView.setCompoundDrawablesWithIntrinsicBounds(huntGroupIcon, null, null, null);
                holder.numberView.setContentDescription(activity.getString(R.string.hunt_group) + " " + calledNumber);
            } else if (callRecord.isMissed()) {
                holder.numberView.setCompoundDrawablesWithIntrinsicBounds(missedIcon, null, null, null);
                holder.numberView.setContentDescription(activity.getString(R.string.missed) + " " + calledNumber);
            } else if (callRecord.isPlaced()) {
                holder.numberView.setCompoundDrawablesWithIntrinsicBounds(outgoingIcon, null, null, null);
                holder.numberView.setContentDescription(activity.getString(R.string.placed) + " " + calledNumber);
            } else {
                holder.numberView.setCompoundDrawablesWithIntrinsicBounds(incomingIcon, null, null, null);
                holder.numberView.setContentDescription(activity.getString(R.string.received) + " " + calledNumber);
            }

            CallHistoryManager.populateAvatar(callRecord, holder.avatar);

            // The listener is set on every bind because rows are recycled and must dial the record
            // they currently show.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallHelper callHelper = new CallHelper(activity);
                    callHelper.makeVoiceCall(callRecord.getFormattedNumber());
                }
            });
            holder.callButton.setContentDescription(activity.getString(R.string.text_call) + " " + display);

            // The call button is visible only when buttons are enabled (mode 1), the number passes
            // isGlobalPhoneNumber and the licence allows calls. For example, in chooser mode it is
            // hidden whatever the number is.
            if (showCallButtons) {
                String formattedNumber = callRecord.getFormattedNumber();
                if (formattedNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(formattedNumber)) {
                    if (LicenseManager.getInstance().canPlaceCalls()) {
                        holder.callButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.callButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.callButton.setVisibility(View.GONE);
                }
            } else {
                holder.callButton.setVisibility(View.GONE);
            }

            // Both backgrounds are set explicitly because a recycled row may still carry the
            // selected one.
            if (callRecord.equals(selectedItem)) {
                convertView.setBackgroundResource(R.drawable.listitem_background_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.listitem_background);
            }

            return convertView;
        }

        static final class ViewHolder {
            ImageView avatar;
            TextView nameView;
            TextView numberView;
            TextView dateView;
            ImageView callButton;
        }

        public void setSelectedItem(CallRecord selected) {
            selectedItem = selected;
            // Redraws every row so that the old selection loses its highlight.
            notifyDataSetChanged();
        }

        public void clearSelectedItem() {
            selectedItem = null;
            notifyDataSetChanged();
        }

        public void setShowCallButtons(boolean show) {
            showCallButtons = show;
        }

        /**
         * Returns the Date String.
         */
        private String formatDate(Date date) {
            StringBuilder sb = new StringBuilder();
            // A null date gives an empty string. Today's calls show only the time inside the today
            // string, and older calls show both date and time. If formatting throws, the same
            // string resource is read without arguments.
            if (date != null) {
                if (DateUtils.isToday(date.getTime())) {
                    String dateFormat;
                    try {
                        dateFormat = activity.getString(R.string.calllog_title_today,
                                DateFormat.getTimeInstance().format(date));
                    } catch (Exception e) {
                        dateFormat = activity.getString(R.string.calllog_title_today);
                    }
                    sb.append(dateFormat);
                } else {
                    String dateFormat;
                    try {
                        dateFormat = activity.getString(R.string.calllog_title_not_today,
                                DateFormat.getDateInstance().format(date),
                                DateFormat.getTimeInstance().format(date));
                    } catch (Exception e) {
                        dateFormat = activity.getString(R.string.calllog_title_not_today);
                    }
                    sb.append(dateFormat);
                }
            }
            return sb.toString();
        }
    }

    @Override
    public void onCallLogsFetched(final CallLog callLog) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The new log is applied inside the handler post, so the field and the views
                // change on the handler's thread.
                callLogData = callLog;
                loadingLayout.setVisibility(View.GONE);
                // The currently selected switcher filter is applied again, so a fresh fetch keeps
                // the filter the user chose.
                loadCallLogs(switcherBar.getSelectedFilter());
            }
        });
    }

    @Override
    public void onCallLogsFetchFailed(XsiException e) {
        // The error is shown directly from this callback; only hiding the loading widget is posted
        // through the handler.
        XsiErrors.showXsiError(activity, e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Nothing happens here; the fragment still forwards the event to this method.
     */
    @Override
    public final void onMyRoomHidden() {
    }
}
