/*
 * Shows a list of call-service settings with one row per available service, and lets the user
 * change each one through a dialog or a separate screen. Rows come from refreshItems, which reads
 * the shared settingsData snapshot, the user configuration and the CallSettings singleton, and
 * every change rebuilds the whole row list. Network work runs on plain background threads that
 * call xsiClient and then post results through handler to the main thread. There settingsData is
 * updated before refreshItems runs. The first load fetches the subscription list, then
 * loadAllSettings fetches each service's details, and pendingLoads decides when the progress
 * spinner goes away.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.callfeatures.CallForwardingManager;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.fragments.SafeListFragment;
import com.belrito.android.common.push.PushNotificationHelper;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AccountState;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.XsiErrors;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * ListFragment whose list positions differ from setting indices. Each row carries a setting index
 * from 0 to 18, which selects its title in titleResIds and its service code in settingCodes.
 * onViewCreated must run before any loading method, because it creates handler, settingsData and
 * xsiClient, which all background callbacks use.
 */
public class CallSettingsFragment extends SafeListFragment {


    /**
     * Row titles, indexed by the setting index constants below (dndIndex is 0, dualPersonaIndex is
     * 18). The order must stay in step with those constants and with settingCodes.
     */
    private static final int[] titleResIds = {
            R.string.callsettings_dnd,
            R.string.callsettings_call_forward_always,
            R.string.callsettings_call_forward_busy,
            R.string.callsettings_call_forward_no_answer,
            R.string.callsettings_call_forward_unreachable,
            R.string.callsettings_remote_office,
            R.string.callsettings_hide_number,
            R.string.callsettings_broadworks_anywhere,
            R.string.mobility_enabled,
            R.string.callsettings_broadworks_dialing_service,
            R.string.callsettings_voip_calls,
            R.string.callsettings_sim_ringing,
            R.string.callsettings_call_waiting,
            R.string.callsettings_this_phone_number,
            R.string.my_room,
            R.string.callsettings_voice_managment,
            R.string.callsettings_support_third_party_voice_mail,
            R.string.personal_assitant,
            R.string.callsettings_dual_persona_dialog_title
    };

    /**
     * Choices for the no-answer ring count, 2 through 20. A spinner position p stands for p + 2
     * rings, so position 0 is 2 rings and position 18 is 20.
     */
    private static final Integer[] ringCountOptions = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    /**
     * The tag is taken from CallSettingsActivity, so log lines from this fragment appear under
     * that class's tag.
     */
    final String logTag = Logger2.getTag(CallSettingsActivity.class);
    private Toolbar toolbar;
    XsiClient xsiClient;
    /**
     * Snapshot of service state keyed by service code. The first load replaces it with the server
     * result, and after that each fetch or save callback patches it in place on the main thread.
     */
    CallSettings2 settingsData;

    ClientCommonApplication application;

    /**
     * Created in onViewCreated on the main thread, so it posts to the main looper; every
     * background thread here hands its UI work back through it.
     */
    Handler handler;

    ProgressDialog progressDialog;

    LinearLayout errorMessageView;

    private ListView listView;
    private ProgressBar progressSpinner;

    /**
     * Shared singleton holding the own phone number, the outgoing call option, the
     * VoIP-over-cellular state and the server version checks read throughout this fragment.
     */
    CallSettings callSettings = CallSettings.getInstance();

    /**
     * The last dialog built by any show method. Several methods return early while it is showing,
     * so only one of those dialogs is open at a time.
     */
    CustomDialog dialog;

    /**
     * Number of background loads from loadAllSettings still running. hideProgressIfDone decrements
     * it and resetPendingLoads sets it; both are synchronized on the fragment.
     */
    private volatile int pendingLoads = 0;

    /**
     * Setting indices. Each is a position in titleResIds and settingCodes and is the settingId
     * stored in a row; none of them is a list position.
     */
    final int dndIndex = 0;
    final int callForwardAlwaysIndex = 1;
    final int callForwardBusyIndex = 2;
    final int callForwardNoAnswerIndex = 3;
    final int callForwardUnreachableIndex = 4;
    final int remoteOfficeIndex = 5;
    final int hideNumberIndex = 6;
    final int broadWorksAnywhereIndex = 7;
    final int mobilityIndex = 8;
    final int dialingServiceIndex = 9;
    final int voipCallsIndex = 10;
    final int simRingingIndex = 11;
    final int callWaitingIndex = 12;
    final int ownNumberIndex = 13;
    final int myRoomIndex = 14;
    final int voiceManagementIndex = 15;
    final int voiceMailIndex = 16;
    final int personalAssistantIndex = 17;
    final int dualPersonaIndex = 18;

    /**
     * Adapter over SettingItem rows that renders each row with the preference layout. refreshItems
     * replaces its items list and calls notifyDataSetChanged instead of creating a new adapter.
     */
    public static final class SettingsAdapter extends BaseAdapter {

        private ArrayList<SettingItem> items;
        private LayoutInflater inflater;
        private Context context;

        public SettingsAdapter(Context c, ArrayList<SettingItem> data) {
            context = c;
            items = data;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the setting index rather than the position, so the id handed to click
            // listeners names the setting.
            return items.get(position).settingId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.preference, null);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(android.R.id.title);
                viewHolder.summaryView = (TextView) view.findViewById(android.R.id.summary);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            int id = items.get(position).settingId;
            // The title comes from the row's setting index. For example, a row with settingId 12
            // shows callsettings_call_waiting wherever it sits in the list.
            viewHolder.titleView.setText(context.getString(CallSettingsFragment.titleResIds[id]));

            String text = items.get(position).text;
            // Rows with null or empty text, such as voice management and my room, hide the summary
            // line entirely instead of showing a blank line.
            if (TextUtils.isEmpty(text)) {
                viewHolder.summaryView.setVisibility(View.GONE);
            } else {
                viewHolder.summaryView.setVisibility(View.VISIBLE);
                viewHolder.summaryView.setText(text);
            }
            // Reapplied on every bind, because a recycled view may still carry the enabled state
            // of a different row.
            if (!items.get(position).enabled) {
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
            }

            return view;
        }

        static final class ViewHolder {
            TextView titleView;
            TextView summaryView;
        }
    }

    /**
     * Created once in refreshItems while the fragment is attached and null until then; item clicks
     * read its items list.
     */
    private SettingsAdapter adapter = null;

    /**
     * Service codes sent to xsiClient, indexed by setting index. For example,
     * callForwardNoAnswerIndex (3) maps to 202 and callForwardBusyIndex (2) maps to 203. The
     * mobility and dialing service indices both map to 208, so both rows follow the same service
     * state.
     */
    final int[] settingCodes = {
            200,
            201,
            203,
            202,
            204,
            205,
            206,
            207,
            208,
            208,
            302,
            211,
            212,
            301,
            303,
            214,
            215,
            222,
            403
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        // The toolbar is optional in the layout. When present it becomes the support action bar,
        // and its back icon forwards to the activity's back handling.
        if (toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        progressSpinner = (ProgressBar) view.findViewById(R.id.progress_spinner);

        // The spinner stays visible until hideProgressIfDone brings pendingLoads down to zero or
        // below.
        progressSpinner.setVisibility(View.VISIBLE);

        errorMessageView = (LinearLayout) view.findViewById(R.id.error_message);
        handler = new Handler();
        // An empty snapshot, so refreshItems and the click checks work before the server answers;
        // if the load fails it stays in place.
        settingsData = new CallSettings2();
        xsiClient = ClientCommonApplication.getInstance().getXsiManager();

        listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Maps the clicked list position to its setting index, because rows are filtered
                // and are not in index order.
                int theId = adapter.items.get(position).settingId;

                if (broadWorksAnywhereIndex == theId) {

                    // The screen opens only when the service code reports dirty; otherwise the
                    // click does nothing.
                    if (settingsData.isDirty(settingCodes[theId])) {
                        Intent intent = new Intent(getActivity(), BroadWorksAnywhereActivity.class);
                        startActivity(intent);
                    }

                } else if (mobilityIndex == theId) {

                    if (settingsData.isDirty(settingCodes[theId])) {

                        // can happen that phone number is missing
                        String selfPhoneNumber = callSettings.getOwnPhoneNumber();
                        // The number counts as missing when it is empty, and also when it is null
                        // while isBroadWorksVersionAbove21 holds. In that case the user is asked
                        // to set it instead of the mobility screen opening.
                        if ((callSettings.isBroadWorksVersionAbove21() && selfPhoneNumber == null)
                                || TextUtils.isEmpty(selfPhoneNumber)) {
                            // show phone number dialog
                            showPhoneNumberNotSetDialog(false);
                        } else if (adapter.items.get(position).enabled || !callSettings.isBroadWorksVersionAbove21()) {
                            Intent intent = new Intent(getActivity(), MobilitySettingsActivity.class);
                            startActivity(intent);
                        }

                    }

                } else if (simRingingIndex == theId) {

                    if (settingsData.isDirty(settingCodes[theId])) {
                        Intent intent = new Intent(getActivity(), SimRingActivity.class);
                        startActivity(intent);
                    }

                } else if (voiceManagementIndex == theId) {
                    Intent intent = new Intent(getActivity(), VoiceManageActivity.class);
                    startActivity(intent);

                } else if(myRoomIndex == theId) {
                    Intent intent = new Intent(getActivity(), MyRoomCallBridgeCredentialsActivity.class);
                    startActivity(intent);

                } else if (dialingServiceIndex == theId && ClientCommonApplication.getInstance().getUserConfig().isWebRtc()) {

                    // Refreshes the user's service state on a background thread, and the dialing
                    // service dialog opens only after that finishes.
                    loadServiceInfo();

                } else if(callWaitingIndex == theId) {
                    // show call waiting dialog
                    showCallWaitingDialog();

                } else if(ownNumberIndex == theId) {
                    // show own phone number dialog
                    showOwnPhoneNumberDialog(false);

                } else if (voipCallsIndex == theId) {
                    showVoipOverCellularDialog();

                } else if (dualPersonaIndex == theId) {
                    // Dual persona needs the own number. When it is empty the user sets it first,
                    // and the number dialog can then open the persona dialog.
                    if (TextUtils.isEmpty(callSettings.getOwnPhoneNumber())) {
                        showPhoneNumberNotSetDialog(true);
                    } else {
                        showDualPersonaDialog();
                    }
                } else if (personalAssistantIndex == theId) {
                    Intent intent = new Intent(getActivity(), PersonalAssistantActivity.class);
                    startActivity(intent);
                } else if (settingsData.isDirty(settingCodes[theId])) {
                    showSettingEditDialog(theId);
                }
            }
        });

        // The first draw uses the empty snapshot, so only rows that need no server data appear
        // until the load finishes.
        refreshItems();

        // Load service settings
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallSettings2 settings = null;
                try {
                    // Replaces the snapshot from this worker thread and saves it to preferences.
                    // On failure, settings stays null and settingsData keeps the empty snapshot.
                    settings = xsiClient.getSubscriptions();
                    settingsData = settings;
                    AppPreferences.saveCallSettings(settingsData);
                } catch (XsiException e) {
                    FragmentActivity activity = getActivity();
                    // The error is shown only while the fragment still has an activity, since the
                    // load can outlive the screen.
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, e);
                    }
                }
                final CallSettings2 tmpSettingsData = settings;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null means the subscription load failed, so the error banner is shown.
                        // The rows are still refreshed and the per-service loads still start.
                        if(tmpSettingsData == null) {
                            errorMessageView.setVisibility(View.VISIBLE);
                        } else
                            errorMessageView.setVisibility(View.GONE);

                        refreshItems();
                        // Detail loads start only after the subscription list arrives, because
                        // they pick which codes to fetch through settingsData.isDirty.
                        loadAllSettings();
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onViewCreated runs, because refreshItems and the dialogs read strings
        // through it.
        application = ClientCommonApplication.getInstance();
    }

    /**
     * Rebuilds the whole row list from settingsData, the user configuration and callSettings, then
     * hands it to the adapter. Row order follows the order of these checks, not the index order.
     * Each block adds at most one row, so a setting appears at most once per rebuild. It must run
     * on the main thread because it updates the adapter.
     */
    final void refreshItems() {

        ArrayList<SettingItem> items = new ArrayList<SettingItem>();

        AccountSettings userConfig = ClientCommonApplication.getInstance().getUserConfig();
        // Which configuration flag gates which row is fixed only here. For example, isMonitor
        // gates the do not disturb row, isSecureCalls the always-forward row and isLockedSettings
        // the personal assistant row.
        if(userConfig.isMonitor()) {
            SettingItem dndItem = new SettingItem();
            addToggleItem(dndIndex, dndItem, items);
        }

        if (userConfig.isLockedSettings()) {
            SettingItem items1 = new SettingItem();
            addToggleItem(personalAssistantIndex, items1, items);
        }

        if(userConfig.isSecureCalls()) {
            SettingItem caFwdAlwaysItem = new SettingItem();
            addToggleItem(callForwardAlwaysIndex, caFwdAlwaysItem, items);
        }

        if(userConfig.isAutoHold()) {
            SettingItem caFwdBusyItem = new SettingItem();
            addToggleItem(callForwardBusyIndex, caFwdBusyItem, items);
        }

        if(userConfig.isBargeIn()) {
            SettingItem caFwdNoAnswerItem = new SettingItem();
            addToggleItem(callForwardNoAnswerIndex, caFwdNoAnswerItem, items);
        }

        if(userConfig.isAutoTransfer()) {
            SettingItem caFwdNAItem = new SettingItem();
            addToggleItem(callForwardUnreachableIndex, caFwdNAItem, items);
        }

        // The remote office row shows the forwarding number when enabled and the off text
        // otherwise. The cast expects the value stored under code 205 to be a CallForwarding.
        if (userConfig.isLineStatusEnabled() && settingsData.isDirty(settingCodes[remoteOfficeIndex])) {
            SettingItem item = new SettingItem();
            if (settingsData.isEnabled(settingCodes[remoteOfficeIndex])) {
                CallForwarding setting = (CallForwarding) settingsData.getValue(settingCodes[remoteOfficeIndex]);
                item.update(remoteOfficeIndex, setting.getNumber());
            } else {
                item.update(remoteOfficeIndex, application.getString(R.string.call_setting_off));
            }
            items.add(item);
        }

        // The dual persona and hide number rows are exclusive. The persona row wins when recording
        // is enabled, the version-above-21 check holds, and code 208 is both dirty and enabled.
        // Only otherwise can the hide number row appear, under the whisper flag.
        if (userConfig.isRecordEnabled() && callSettings.isBroadWorksVersionAbove21() &&
                settingsData.isDirty(settingCodes[mobilityIndex]) && settingsData.isEnabled(208)) {
            SettingItem item = new SettingItem();
            // Without an own number, the label is the personal format filled with the not-set
            // text. Otherwise it follows the stored persona through getPersonaLabel.
            item.update(dualPersonaIndex, TextUtils.isEmpty(callSettings.getOwnPhoneNumber())
                    ? String.format(application.getString(R.string.dual_persona_personal), application.getString(R.string.not_set))
                    : getPersonaLabel(AppPreferences.getPersona()));
            items.add(item);
        } else if (userConfig.isWhisper()) {
            SettingItem caFwdNAItem = new SettingItem();
            addToggleItem(hideNumberIndex, caFwdNAItem, items);
        }

        if (userConfig.isMwiEnabled() && settingsData.isDirty(settingCodes[broadWorksAnywhereIndex])) {

            SettingItem baItem = new SettingItem();
            baItem.update(broadWorksAnywhereIndex, application.getString(R.string.callsettings_configure_broadworks_anywhere));
            items.add(baItem);
        }

        if (userConfig.isTransferAttended() && settingsData.isDirty(settingCodes[mobilityIndex])) {
            SettingItem baItem = new SettingItem();
            // When the version-above-21 check holds and code 208 is not enabled, the row stays
            // listed but is disabled with the unavailable text. The click handler honours this
            // flag.
            if (callSettings.isBroadWorksVersionAbove21() && !settingsData.isEnabled(208)) {
                baItem.update(mobilityIndex, application.getString(R.string.unavailable));
                baItem.enabled = false;
            } else {
                baItem.update(mobilityIndex, application.getString(R.string.pre_mobility_settings));
                baItem.enabled = true;
            }
            items.add(baItem);
        }

        if(userConfig.isWebRtc()) {
            SettingItem baItem = new SettingItem();
            // The label follows the stored outgoing call option, numbered as in
            // showMobilityDialog: 0 call through, 1 call back, 2 mobile, 3 VoIP, 4 ask. Any other
            // value also shows ask.
            switch (callSettings.getOutgoingCallOption()) {
                case 4:
                    baItem.update(dialingServiceIndex, application.getString(R.string.callsettings_broadworks_option_ask));
                    items.add(baItem);
                    break;
                case 3:
                    baItem.update(dialingServiceIndex, application.getString(R.string.callsettings_broadworks_option_voip));
                    items.add(baItem);
                    break;
                case 2:
                    baItem.update(dialingServiceIndex, application.getString(R.string.callsettings_broadworks_option_mobile));
                    items.add(baItem);
                    break;
                case 1:
                    baItem.update(dialingServiceIndex, application.getString(R.string.callsettings_broadworks_option_call_back));
                    items.add(baItem);
                    break;
                case 0:
                    baItem.update(dialingServiceIndex, application.getString(R.string.callsettings_broadworks_option_call_through));
                    items.add(baItem);
                    break;
                default:
                    baItem.update(dialingServiceIndex, application.getString(R.string.callsettings_broadworks_option_ask));
                    items.add(baItem);
                    break;
            }

        }

        // The VoIP-over-cellular row needs audio enabled, the registration mode string
        // user-control, and an attached activity for reading the current state.
        if(ClientCommonApplication.getInstance().isAudioEnabled()
                && "user-control".equals(userConfig.getRegistrationMode())) {
            SettingItem baItem = new SettingItem();
            FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                baItem.update(voipCallsIndex, CallSettings.getInstance().getVOIPOverCellularState(activity));
                items.add(baItem);
            }
        }

        if(userConfig.isPaging()){
            SettingItem baItem = new SettingItem();
            if(settingsData.isDirty(settingCodes[simRingingIndex])) {
                baItem.update(simRingingIndex, application.getString(R.string.callsettings_sim_ringing_config));
                items.add(baItem);
            }
        }

        // Voice management is listed whenever its code is dirty, with no configuration flag and no
        // summary text.
        if (settingsData.isDirty(settingCodes[voiceManagementIndex])) {
            SettingItem baItem = new SettingItem();
            baItem.update(voiceManagementIndex, null);
            items.add(baItem);
        }

        if(userConfig.isCallerIdBlock()) {
            SettingItem baItem = new SettingItem();
            if(settingsData.isDirty(settingCodes[callWaitingIndex])) {
                if(settingsData.isEnabled(settingCodes[callWaitingIndex])) {
                    baItem.update(callWaitingIndex, application.getString(R.string.call_setting_on));
                } else {
                    baItem.update(callWaitingIndex, application.getString(R.string.call_setting_off));
                }
                items.add(baItem);
            }
        }

        // The own number row needs a phone on the device and the show-my-number flag. Its summary
        // is the stored number as is, and is hidden when the number is empty.
        if (CommonUtils.hasPhone(ClientCommonApplication.getInstance())
                && userConfig.isShowMyNumber()) {
            // show own phone number setting
            SettingItem baItem = new SettingItem();
            baItem.update(ownNumberIndex, CallSettings.getInstance().getOwnPhoneNumber());
            items.add(baItem);
        }

        // The my room row appears only when presence is off, isUvsCallingAllowed is false and auto
        // connect is on.
        if(!ClientCommonApplication.getInstance().getUserConfig().isXmppPresence() &&
            !LicenseManager.getInstance().isUvsCallingAllowed()) {
            if(userConfig.isXmppAutoConnect()) {
                SettingItem baItem = new SettingItem();
                baItem.update(myRoomIndex, null);
                items.add(baItem);
            }
        }

        // If the fragment is detached before the first build, no adapter is made and the built
        // list is dropped. The next call made while attached creates the adapter.
        if(adapter == null) {
            FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                // The adapter gets the application context rather than the activity.
                adapter = new SettingsAdapter(application, items);
                setListAdapter(adapter);
            }
        } else {
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the summary for a persona value: 0 is business with the user profile's number, 1 is
     * personal with callSettings' number, and 2 is hidden number. A value of 3, or any other
     * value, gives the always-ask text. A missing number shows the not-set text in its place.
     */
    private String getPersonaLabel(int persona) {
        String result = application.getString(R.string.dual_persona_always_ask);
        switch (persona) {
            case 0:
                String ownPhoneNumber = application.getUserProfile().getOwnPhoneNumber();
                result = TextUtils.isEmpty(ownPhoneNumber)
                        ? String.format(application.getString(R.string.dual_persona_business), application.getString(R.string.not_set))
                        : String.format(application.getString(R.string.dual_persona_business), ownPhoneNumber);
                break;
            case 1:
                ownPhoneNumber = callSettings.getOwnPhoneNumber();
                result = TextUtils.isEmpty(ownPhoneNumber)
                        ? String.format(application.getString(R.string.dual_persona_personal), application.getString(R.string.not_set))
                        : String.format(application.getString(R.string.dual_persona_personal), ownPhoneNumber);
                break;
            case 2:
                result = application.getString(R.string.dual_persona_hidden_number);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Adds an on/off row for a setting only when its service code is dirty. For example, settingId
     * 0 checks code 200 and gets the on text if that code is enabled.
     */
    private void addToggleItem(int settingId, SettingItem baItem,
            ArrayList<SettingItem> items) {
        if(settingsData.isDirty(settingCodes[settingId])) {
            if(settingsData.isEnabled(settingCodes[settingId])) {
                baItem.update(settingId, application.getString(R.string.call_setting_on));
            } else {
                baItem.update(settingId, application.getString(R.string.call_setting_off));
            }
            items.add(baItem);
        }
    }

    /**
     * One list row: a setting index, summary text (null hides the summary), and whether the row
     * view is enabled. update leaves enabled untouched.
     */
    private static final class SettingItem {
        public String text = null;
        public int settingId = 0;
        public boolean enabled = true;

        final void update(int settingId, String text) {
            this.settingId = settingId;
            this.text = text;
        }
    }

    @Override
    public void onResume() {
        Logger2.debug(logTag, "onResume()#started");
        super.onResume();
        application.getScreenStateManager().refresh();
        if (settingsData != null && settingsData.isDirty(222)) {
            loadRemoteOffice(false);
        }
        if (settingsData != null && settingsData.isDirty(208)) {
            loadDualPersona();
        }
        if (toolbar != null) {
            AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
        }
        Logger2.debug(logTag, "onResume()#finished");
    }

    /**
     * Fetches the user state for the dialing service dialog, then shows the dialog and closes the
     * progress dialog on the main thread. It skips everything while another dialog is showing.
     */
    private final void loadServiceInfo() {

        if(dialog != null && dialog.isShowing()) {
            return;
        }
        showProgress();

        new Thread(new Runnable() {

            @Override
            public void run() {

                AccountState userState = null;
                final CallSettings2 settings = ClientCommonApplication.getInstance().getCallController().getCachedCallSettingsData();
                // With no cached call settings, the state is not fetched and the dialog still
                // opens with the current callSettings values.
                if (settings != null) {
                    userState = xsiClient.getUserState(settings, callSettings.isBroadWorksVersionAbove20());
                    callSettings.setServiceInfo(userState);
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showMobilityDialog();
                        hideProgress();
                    }
                });
            }
        }).start();

    }

    /**
     * Opens a blocking progress dialog on the UI thread unless one is already showing, so
     * overlapping saves share a single dialog.
     */
    final void showProgress() {

        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                String message = application.getString(R.string.please_wait);
                String title = "";

                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }

                progressDialog = ProgressDialog.show(getActivity(), title, message, true);
            }
        });
    }

    @Override
    public void onStop() {
        // Tells the application about the state change before the base class stops the fragment.
        application.onActivityStateChanged();
        super.onStop();
    }


    /**
     * Shared by every dialog's cancel button; it only dismisses.
     */
    final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Saves one setting on a background thread, then reads it back from the server, so
     * settingsData stores what the server holds rather than what was typed. The progress dialog
     * covers the whole round trip. On failure the error and banner are shown and settingsData is
     * left unchanged.
     */
    final void saveSetting(final int settingId, final CallForwarding setting) {

        showProgress();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    xsiClient.updateServiceSettings(settingCodes[settingId], setting);

                    final CallForwarding newSetting = xsiClient
                    .getServiceSettings(settingCodes[settingId]);

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            hideProgress();

                            settingsData.setEnabled(settingCodes[settingId], newSetting.isEnabled());
                            settingsData.setValue(settingCodes[settingId], newSetting);
                            errorMessageView.setVisibility(View.GONE);

                            // Only the remote office code (205) also updates callSettings. The
                            // push helper gets the number that was entered, and only when that
                            // entry was enabled and push is on.
                            if(205 == settingCodes[settingId]) {
                                callSettings.setHasRemoteOffice(newSetting.isEnabled());
                                if (setting.isEnabled() && AppPreferences.isPushEnabled()) {
                                    PushNotificationHelper.showLocationEnabledIfOwnNumber(
                                            setting.getNumber());
                                }
                            }

                            refreshItems();
                        }
                    });
                } catch (XsiException err) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, err);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            errorMessageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Closes the progress dialog on the UI thread if it is showing; with no dialog open it does
     * nothing.
     */
    final void hideProgress() {

        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    /**
     * Edit dialog shared by the do not disturb, forwarding, remote office and hide number rows,
     * prefilled from the CallForwarding stored under the row's code. It does nothing if another
     * dialog is showing, no value is stored yet, or the fragment is detached.
     */
    private void showSettingEditDialog(final int selectedItem) {

        if(dialog != null && dialog.isShowing()) {
            return;
        }

        final CallForwarding setting =
                (CallForwarding) settingsData.getValue(settingCodes[selectedItem]);

        if (setting == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout configDialog = (LinearLayout) inflater.inflate(R.layout.configuration_dialog, null);
        final EditText editBox = (EditText) configDialog.findViewById(R.id.configdialogedit);
        final CheckBox checkBox = (CheckBox) configDialog.findViewById(R.id.configchkboxenable);
        final CheckBox splashBox = (CheckBox) configDialog.findViewById(R.id.configchkboxringsplash);
        final Spinner spinner = (Spinner) configDialog.findViewById(R.id.number_of_rings_spinner);
        checkBox.setChecked(setting.isEnabled());
        splashBox.setChecked(setting.isRingSplash());

        // Each case shows only the fields its setting uses; do not disturb and hide number have no
        // number field.
        switch(selectedItem) {

        case dndIndex:
            editBox.setVisibility(View.GONE);
            splashBox.setVisibility(View.VISIBLE);
            break;
        case callForwardAlwaysIndex:
            splashBox.setVisibility(View.VISIBLE);
            editBox.setText(setting.getNumber());
            break;
        case callForwardUnreachableIndex:
            editBox.setText(setting.getNumber());

            break;
        // The no-answer case falls through into the busy case, so its number field is filled as
        // well. The ring spinner appears only here.
        case callForwardNoAnswerIndex:
            (configDialog.findViewById(R.id.number_of_rings_layout)).setVisibility(View.VISIBLE);
            spinner.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,
                            Arrays.asList(ringCountOptions)));
            // Positions start at 2 rings, so a stored count of 5 selects position 3.
            spinner.setSelection(setting.getRingCount() - 2);
        case callForwardBusyIndex:
            editBox.setText(setting.getNumber());

            break;
        case remoteOfficeIndex:
            View descriptionView = configDialog.findViewById(R.id.description_view);
            descriptionView.setVisibility(View.VISIBLE);
            TextView descriptionTextView = (TextView) descriptionView.findViewById(R.id.description_text_view);
            descriptionTextView.setText(R.string.callsettings_remote_office_description);
            editBox.setText(setting.getNumber());
            break;
        case hideNumberIndex:
            editBox.setVisibility(View.GONE);
            break;
        default:
            break;
        }

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Values are read at click time, not when the dialog opened. For no-answer,
                // spinner position 0 becomes a ring count of 2.
                CallForwarding setting = new CallForwarding(
                        checkBox.isChecked(),
                        editBox.getText().toString(),
                        splashBox.isChecked(),
                        (spinner.getSelectedItemPosition() + 2));

                // Do not disturb and hide number need no number. Any other setting that is enabled
                // with an empty number is refused, and the dialog stays open.
                boolean needsNumber = (selectedItem != dndIndex &&
                        selectedItem != hideNumberIndex);

                if(setting.isEnabled() &&
                        TextUtils.isEmpty(setting.getNumber()) &&
                        needsNumber) {
                    XsiErrors.showXsiError(activity, new MissingNumberException());
                } else {

                    // The dialog closes as soon as the save starts; the result arrives later
                    // through saveSetting.
                    saveSetting(selectedItem, setting);
                    dialog.dismiss();
                }
            }
        };
        builder.setCustomView(configDialog)
        .setTitle(titleResIds[selectedItem])
        .setCancelable(true)
        .setPositiveButton(R.string.call_ok, positiveListener)
        .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Dialing service choice dialog. OK stores the option in callSettings and redraws the rows,
     * with no server call. Radio buttons are hidden or disabled by user flags and capabilities
     * before the current option is checked.
     */
    private void showMobilityDialog() {

        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout configDialog = (LinearLayout) inflater.inflate(R.layout.config_dialog_mobility, null);
        final RadioGroup mobilitySettings = (RadioGroup) configDialog.findViewById(R.id.mobility_settings);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                int checked = mobilitySettings.getCheckedRadioButtonId();
                // This numbering must match refreshItems and the switch below: call through 0,
                // call back 1, mobile 2, VoIP 3, and 4 for always ask or no selection.
                if(checked == R.id.mobility_mobile) {
                    callSettings.setOutgoingCallOption(2);
                } else if(checked == R.id.mobility_callback) {
                    callSettings.setOutgoingCallOption(1);
                } else if(checked == R.id.mobility_voip) {
                    callSettings.setOutgoingCallOption(3);
                } else if(checked == R.id.mobility_callthrough) {
                    callSettings.setOutgoingCallOption(0);
                } else {
                    callSettings.setOutgoingCallOption(4);
                }
                dlg.dismiss();
                refreshItems();
            }
        };
        builder.setCustomView(configDialog)
        .setTitle(R.string.callsettings_broadworks_dialing_service)
        .setCancelable(true)
        .setPositiveButton(R.string.call_ok, positiveListener)
        .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();

        AccountSettings user = ClientCommonApplication.getInstance().getUserConfig();

        RadioButton mobileRadioButton = (RadioButton) dialog.findViewById(R.id.mobility_mobile);
        // Each option is hidden when its configuration flags are off. When shown, it is enabled
        // only if the matching capability holds; for example, mobile needs a phone on the device.
        if(user.isMobileNotify() && user.isChatEnabled()) {
            mobileRadioButton.setEnabled(CommonUtils.hasPhone(ClientCommonApplication.getInstance()));
        } else {
            mobileRadioButton.setVisibility(View.GONE);
        }

        RadioButton callthroughRadioButton = (RadioButton) dialog.findViewById(R.id.mobility_callthrough);
        if(CommonUtils.hasPhone(ClientCommonApplication.getInstance()) && user.isPresenceAlerts()) {
            callthroughRadioButton.setEnabled(callSettings.canCallThrough());
        } else {
            callthroughRadioButton.setVisibility(View.GONE);
        }

        RadioButton callbackRadioButton = (RadioButton) dialog.findViewById(R.id.mobility_callback);
        if(user.isGroupChat()) {
            callbackRadioButton.setEnabled(callSettings.canCallBack());
        } else {
            callbackRadioButton.setVisibility(View.GONE);
        }

        RadioButton voipRadioButton = (RadioButton) dialog.findViewById(R.id.mobility_voip);
        if(user.isFileShare()) {
            voipRadioButton.setEnabled(ClientCommonApplication.getInstance().isSipActive());
        } else {
            voipRadioButton.setVisibility(View.GONE);
        }

        RadioButton alwaysAskButton = (RadioButton) dialog.findViewById(R.id.mobility_ask);
        // Always ask has no capability check; only the SIP message flag decides whether it is
        // shown.
        if (!user.isSipMessage()){
            alwaysAskButton.setVisibility(View.GONE);
        }

        // Pre-selects the stored option, and unknown values select always ask, the same way the
        // row label treats them.
        switch (callSettings.getOutgoingCallOption()) {
            case 0:
                mobilitySettings.check(R.id.mobility_callthrough);
                break;
            case 1:
                mobilitySettings.check(R.id.mobility_callback);
                break;
            case 3:
                mobilitySettings.check(R.id.mobility_voip);
                break;
            case 2:
                mobilitySettings.check(R.id.mobility_mobile);
                break;
            case 4:
                mobilitySettings.check(R.id.mobility_ask);
                break;
            default:
                mobilitySettings.check(R.id.mobility_ask);
                break;
        }
        dialog.show();
    }

    /**
     * Tells the user the own number is missing. The button dismisses first, so the is-showing
     * guard in showOwnPhoneNumberDialog lets the number dialog open. The flag is passed on so the
     * persona dialog can follow.
     */
    private void showPhoneNumberNotSetDialog(final boolean isDualPersonaAfterSettingNumber) {

        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showOwnPhoneNumberDialog(isDualPersonaAfterSettingNumber);
            }
        };
        builder.setMessage(R.string.phone_number_not_set)
                .setPositiveButton(R.string.set_number, positiveListener)
                .setCancelable(true)
                .setCanceledOnTouchOutside()
                .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Number entry dialog that reuses the configuration layout with its enable checkbox hidden. OK
     * saves the number locally at once. When the version-above-21 check holds and recording is
     * enabled, it then checks the number against the server identities in the background.
     */
    private void showOwnPhoneNumberDialog(final boolean isDualPersonaAfterSettingNumber) {
        if (dialog != null && dialog.isShowing()){
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout configDialog = (LinearLayout) inflater.inflate(R.layout.configuration_dialog, null);
        final EditText editBox = (EditText) configDialog.findViewById(R.id.configdialogedit);
        CheckBox checkBox = (CheckBox) configDialog.findViewById(R.id.configchkboxenable);
        checkBox.setVisibility(View.GONE);

        editBox.setText(callSettings.getOwnPhoneNumber());

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
         DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 // Separators are stripped before saving, so "(020) 555-0100" is stored as
                 // "0205550100". An empty entry is saved as empty.
                 final String plainNumber = PhoneNumberUtils.stripSeparators(editBox.getText().toString());
                 callSettings.setOwnPhoneNumber(plainNumber);
                 refreshItems();
                 dialog.dismiss();

                 // The identity check and the follow-on persona dialog happen only in this case;
                 // otherwise the number is just stored.
                 if (callSettings.isBroadWorksVersionAbove21() && application.getUserConfig().isRecordEnabled()){
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             try{
                                 // Check the Identity is correct
                                 final MobileIdentity identity = PushNotificationHelper.findMatchingIdentity(plainNumber);
                                 // If no identity has this number, only a toast is shown, and the
                                 // number already stored is kept.
                                 if (identity == null){
                                     handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             // show Error Toast - incorrect phone number
                                             Toast.makeText(application, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
                                         }
                                     });
                                 } else {
                                     // take over the enabled state of the matching identity
                                     callSettings.setIdentityEnabled(identity.isEnabled());
                                 }
                             } catch ( XsiException err ) {
                                 XsiErrors.showXsiError(activity, err);
                             }
                         }
                     }).start();

                     // Runs right after the thread starts, without waiting for the identity check,
                     // so the persona dialog opens even if the number later gets the
                     // incorrect-number toast.
                     if (isDualPersonaAfterSettingNumber && !TextUtils.isEmpty(plainNumber)) {
                         showDualPersonaDialog();
                     }
                 }

             }
         };
         builder.setCustomView(configDialog)
        .setTitle(R.string.callsettings_this_phone_number)
        .setCancelable(true)
        .setPositiveButton(R.string.call_ok, positiveListener)
        .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the call preferences' enabled flag on a background thread and stores it under code
     * 208, which gates the dual persona and mobility rows. Errors are only printed.
     */
    private void loadDualPersona () {
        new Thread() {
            @Override
            public void run() {
                try {
                    final boolean enabled = xsiClient.getCallPreferences(true).isEnabled();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            settingsData.setEnabled(208, enabled);
                            refreshItems();
                        }
                    });

                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Call waiting dialog with only the enable checkbox, prefilled from code 212. OK closes the
     * dialog at once and sends the new flag in the background; settingsData changes only after the
     * server accepts it.
     */
    private void showCallWaitingDialog() {
        if(dialog != null && dialog.isShowing()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout configDialog = (LinearLayout) inflater.inflate(R.layout.configuration_dialog, null);
        final EditText editBox = (EditText) configDialog.findViewById(R.id.configdialogedit);
        final CheckBox checkBox = (CheckBox) configDialog.findViewById(R.id.configchkboxenable);
        editBox.setVisibility(View.GONE);
        checkBox.setChecked(settingsData.isEnabled(212));
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgress();

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            xsiClient.updateFlag(checkBox.isChecked());

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    hideProgress();

                                    // Stores the checkbox state that was sent, not a value read
                                    // back from the server.
                                    settingsData.setEnabled(212, checkBox.isChecked());
                                    errorMessageView.setVisibility(View.GONE);
                                    refreshItems();
                                }
                            });
                        } catch (XsiException err) {
                            FragmentActivity activity = getActivity();
                            if (activity != null && !isDetached()) {
                                XsiErrors.showXsiError(activity, err);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    errorMessageView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();

                dialog.dismiss();
            }
        };
        builder.setCustomView(configDialog)
        .setTitle(R.string.callsettings_call_waiting)
        .setCancelable(true)
        .setPositiveButton(R.string.call_ok, positiveListener)
        .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * VoIP-over-cellular dialog. OK writes the preference, copies it into callSettings and
     * redraws. With neither button checked, the preference is left unchanged.
     */
    private void showVoipOverCellularDialog() {

        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout configDialog = (LinearLayout) inflater.inflate(R.layout.config_dialog_voip_over_celluar, null);
        final RadioGroup radioSettings = (RadioGroup) configDialog.findViewById(R.id.voip_over_cellular_settings);

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int checked = radioSettings.getCheckedRadioButtonId();
                if(checked == R.id.voip_over_cellular_off) {
                   AppPreferences.setVoipOverCellular(false);
                } else if(checked == R.id.voip_over_cellular_on) {
                   AppPreferences.setVoipOverCellular(true);
                }
                // callSettings takes the value read back from preferences, so both end up holding
                // the same state.
                callSettings.setVOIPOverCellularState(AppPreferences.isVoipOverCellular());
                Logger2.info(logTag, "VoIP over cellular enabled: " + AppPreferences.isVoipOverCellular());
                dialog.dismiss();
                refreshItems();
            }
        };
        builder.setCustomView(configDialog)
                .setTitle(R.string.callsettings_voip_calls)
                .setCancelable(true)
                .setPositiveButton(R.string.call_ok, positiveListener)
                .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();

        if(AppPreferences.isVoipOverCellular()) {
            radioSettings.check(R.id.voip_over_cellular_on);
        } else {
            radioSettings.check(R.id.voip_over_cellular_off);
        }
        dialog.show();
    }

    /**
     * Persona dialog with business, personal, hidden number and always ask choices. There is no OK
     * button: picking a choice applies it at once and closes the dialog.
     */
    private void showDualPersonaDialog() {

        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        final int hideNumberFeatureIndex = hideNumberIndex;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout configDialog = (LinearLayout) inflater.inflate(R.layout.config_dialog_persona_management, null);
        RadioButton businessPersona = (RadioButton) configDialog.findViewById(R.id.persona_management_business);
        // Business and personal labels carry their numbers, or the not-set text, through
        // getPersonaLabel.
        businessPersona.setText(getPersonaLabel(0));
        RadioButton personalPersona = (RadioButton) configDialog.findViewById(R.id.persona_management_personal);
        personalPersona.setText(getPersonaLabel(1));
        final RadioGroup radioSettings = (RadioGroup) configDialog.findViewById(R.id.dual_persona_settings);

        final RadioButton hideCallerIdButton = (RadioButton) configDialog.findViewById(R.id.persona_management_hidden_number);
        // Hidden number is offered under the same rule that adds the hide number row: its code is
        // dirty and the whisper flag is on.
        if(settingsData.isDirty(settingCodes[hideNumberFeatureIndex])
                && ClientCommonApplication.getInstance().getUserConfig().isWhisper()) {
            hideCallerIdButton.setVisibility(View.VISIBLE);
        } else {
            hideCallerIdButton.setVisibility(View.GONE);
        }

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
        builder.setCustomView(configDialog)
                .setTitle(R.string.callsettings_dual_persona_dialog_title)
                .setCancelable(true)
                .setCanceledOnTouchOutside()
                .setNegativeButton(R.string.call_cancel, dismissListener);
        dialog = builder.create();

        // Pre-selects the stored persona; values other than 0, 1 and 2 select always ask. This
        // runs before the listener is set, so the initial check does not trigger a save.
        switch (AppPreferences.getPersona()) {
            case 0:
                radioSettings.check(R.id.persona_management_business);
                break;
            case 1:
                radioSettings.check(R.id.persona_management_personal);
                break;
            case 2:
                radioSettings.check(R.id.persona_management_hidden_number);
                break;
            default:
                radioSettings.check(R.id.persona_management_always_ask);
                break;
        }

        radioSettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // hide number option
                if (checkedId == R.id.persona_management_hidden_number) {
                    // Every choice saves the hide number setting, on for the hidden choice and off
                    // for all others, so moving away from hidden clears it on the server.
                    saveHideNumber(true);
                } else {
                    saveHideNumber(false);
                }

                switch(checkedId) {
                    // Business and personal go through the server and are stored only if the
                    // number matches an identity. Hidden number and always ask are stored locally
                    // as 2 and 3.
                    case R.id.persona_management_business:
                        setPersona(false);
                        break;
                    case R.id.persona_management_personal:
                        setPersona(true);
                        break;
                    case R.id.persona_management_hidden_number:
                        AppPreferences.setPersona(2);
                        break;
                    case R.id.persona_management_always_ask:
                        AppPreferences.setPersona(3);
                        break;
                    default:
                        break;
                }
                // Closes and redraws right away. Persona changes that go through the server redraw
                // again when setPersona finishes.
                dialog.dismiss();
                refreshItems();
            }
        });
        dialog.show();
    }

    /**
     * Saves hide number (code 206) as a CallForwarding with the given enabled flag, no number, no
     * ring splash and a ring count of -1, through the usual save and read-back path.
     */
    private void saveHideNumber(boolean searchNumber) {
        CallForwarding hideNumberSettings = new CallForwarding(searchNumber, null, false, -1);
        saveSetting(hideNumberIndex, hideNumberSettings);
    }

    /**
     * Finds the server identity whose number equals the own number and marks its calling line id
     * as used or not. The persona is stored (1 personal, 0 business) only when such an identity
     * exists; otherwise a toast is shown.
     */
    private void setPersona(final boolean isPersonal) {
        showProgress();
        new Thread(new Runnable() {
            // Written on the worker thread and read in the posted runnable; it stays false when no
            // identity matches.
            boolean validNumber;
            @Override
            public void run() {
                try {
                    String existingNumber = CallSettings.getInstance().getOwnPhoneNumber();
                    String id = findDirectoryEntryId(existingNumber);
                    if (!TextUtils.isEmpty(id)) {
                        validNumber = true;
                        xsiClient.setIdentityCallingLineIdUsed(id, isPersonal);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (!validNumber) {
                                Toast.makeText(application, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
                            } else if (isPersonal) {
                                AppPreferences.setPersona(1);
                            } else {
                                AppPreferences.setPersona(0);
                            }

                            hideProgress();
                            errorMessageView.setVisibility(View.GONE);
                            refreshItems();
                        }
                    });

                } catch (XsiException err) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, err);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            errorMessageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns the id of the first identity whose number equals the given one, or an empty string
     * when none matches. Callers test the result with TextUtils.isEmpty.
     */
    private String findDirectoryEntryId(String number) throws XsiException {
        for (MobileIdentity item : xsiClient.getMobileIdentities()) {
            if(StringUtils.areEqual(item.getPhoneNumber(), number)) {
                return item.getId();
            }
        }
        return "";
    }

    /**
     * Loads forwarding state through CallForwardingManager in the background and stores it under
     * code 222. Only loadAllSettings passes true, because only that load is counted in
     * pendingLoads.
     */
    private void loadRemoteOffice(final boolean hideProgress) {
        new Thread() {
            @Override
            public void run() {
                CallForwardingManager.getInstance().loadSettings();
                final boolean isEnabled = CallForwardingManager.getInstance().hasForwarding();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settingsData.setEnabled(222, isEnabled);
                        refreshItems();
                    }
                });

                // The count is decremented here on the worker thread; hideProgressIfDone posts the
                // spinner change to the main thread itself.
                if (hideProgress) {
                    hideProgressIfDone();
                }
            }
        }.start();
    }

    /**
     * Starts one background load for each dirty code. resetPendingLoads must run first so that
     * each finished load's decrement counts against the full total. Code 208 is loaded too but is
     * not counted.
     */
    private void loadAllSettings() {

        resetPendingLoads();

        if(settingsData.isDirty(201)) {
            fetchSetting(201);
        }

        if(settingsData.isDirty(200)) {
            fetchSetting(200);
        }

        if(settingsData.isDirty(202)) {
            fetchSetting(202);
        }

        if(settingsData.isDirty(203)) {
            fetchSetting(203);
        }

        if(settingsData.isDirty(204)) {
            fetchSetting(204);
        }

        if(settingsData.isDirty(205)) {
            fetchSetting(205);
        }

        if(settingsData.isDirty(206)) {
            fetchSetting(206);
        }

        // Call waiting has its own loader, because its state comes from isServiceEnabled rather
        // than getServiceSettings.
        if(settingsData.isDirty(212)) {

            new Thread() {
                @Override
                public void run() {

                    try {
                        final boolean enabled;
                        enabled = xsiClient.isServiceEnabled();
                        // Set on the UI thread, and the list is refreshed so the call waiting row
                        // shows it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                settingsData.setEnabled(212, enabled);
                                refreshItems();
                            }
                        });

                    } catch (XsiException err) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            XsiErrors.showXsiError(activity, err);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorMessageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Runs after success or failure alike, so a failed load still counts as
                    // finished for the spinner.
                    hideProgressIfDone();
                }
            }.start();
        }

        if (settingsData.isDirty(222)) {
            loadRemoteOffice(true);
        }

        if (settingsData.isDirty(208)) {
            loadDualPersona();
        }
    }

    /**
     * Fetches one service's settings by code, stores its enabled flag and value, then redraws.
     * Every path calls hideProgressIfDone exactly once, including a non-positive code that starts
     * no thread.
     */
    final void fetchSetting(final int settingId) {

        if (settingId > 0) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        final CallForwarding setting = xsiClient.getServiceSettings(settingId);

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                settingsData.setEnabled(settingId, setting.isEnabled());
                                settingsData.setValue(settingId, setting);
                                errorMessageView.setVisibility(View.GONE);
                                refreshItems();
                            }
                        });
                    } catch (XsiException err) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            XsiErrors.showXsiError(activity, err);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorMessageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    hideProgressIfDone();
                }
            }).start();
        } else {
            hideProgressIfDone();
        }
    }

    /**
     * Counts the loads loadAllSettings will start: codes 200 to 206, 212 and 222, each only if
     * dirty, so at most 9. For example, with 201, 205 and 222 dirty the count is 3, and the
     * spinner hides when the third load ends.
     */
    final synchronized void resetPendingLoads() {
        pendingLoads = 0;
        if(settingsData.isDirty(201)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(200)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(202)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(203)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(204)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(205)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(206)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(212)) {
            pendingLoads += 1;
        }
        if(settingsData.isDirty(222)) {
            pendingLoads += 1;
        }
        // With nothing to load, no decrement would ever come, so this call drops the count to -1
        // and hides the spinner at once.
        if(pendingLoads == 0) {
            hideProgressIfDone();
        }
    }

    /**
     * Each finished load decrements the count once, and at zero or below the spinner is hidden on
     * the main thread. It is synchronized with resetPendingLoads so that decrements from different
     * worker threads do not overwrite each other.
     */
    final synchronized void hideProgressIfDone() {

        pendingLoads -= 1;
        if (pendingLoads <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressSpinner.setVisibility(View.GONE);
                }
            });
        }
    }
}
