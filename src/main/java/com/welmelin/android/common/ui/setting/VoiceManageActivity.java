/*
 * Shows voice-messaging settings as a list and lets the user change them through small dialogs.
 * loadSettings fetches a FormField on a worker thread, keeps it in the settings field and builds
 * list rows on the UI thread. Each row carries an option id that indexes optionLabelIds for its
 * title and picks the dialog to show. A dialog's OK writes the new value into the same settings
 * object on a worker thread, sends the whole object with updateAuthInfo, then calls loadSettings,
 * which replaces settings with a fresh copy. Toggle rows use a checkbox dialog and the two address
 * rows use a text dialog.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.xsilibrary.core.FormField;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.XsiErrors;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Voice Management features
 *
 */

public class VoiceManageActivity extends ListActivity
{
    /**
     * Titles are indexed by option id, so every id put in a row must lie between 0 and 6; the
     * entry at 4 has no matching constant and never becomes a row.
     */
    private static final int optionLabelIds[] = {
            R.string.voicemail_voice_messaging,
            R.string.voicemail_send_all_calls,
            R.string.voicemail_send_busy_calls,
            R.string.voicemail_send_unanswed_calls,
            R.string.voicemail_number_of_messages,
            R.string.voicemail_carbon_copy,
            R.string.voicemail_notify_me_mail
            };

   
    /**
     * Each is final with a constant value, which makes it usable as a case label; dropping final
     * would break every switch below.
     */
    final int voiceMessagingIndex = 0;
    final int sendAllCallsIndex = 1;
    final int sendBusyCallsIndex = 2;
    final int sendUnansweredCallsIndex = 3;
    /**
     * There is no constant for 4, so the list has six rows from seven labels; this id's row shows
     * the carbon-copy address under the carbon copy label.
     */
    final int messageCountIndex = 5;
    /**
     * This id's row shows the notify address under the notify-by-mail label.
     */
    final int carbonCopyIndex = 6;
    
    /**
     * Replaced by each successful load; until the first load finishes the list is empty, so no
     * click reads this initial object.
     */
    private FormField settings = new FormField();

    private ListView listView;
    /**
     * Created by the first successful load and reused by later ones.
     */
    private VoiceManageAdapter adapter = null;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise this call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ClientCommonApplication.setScreenshotFlags(this);
        
        setContentView(R.layout.voice_manage_activity_layout);

        toolbar = findViewById(R.id.call_settings_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.callsettings_voice_managment);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The spinner stays visible until a load succeeds or fails.
        setProgressBarIndeterminateVisibility(true);

        listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                int index = 0;

                // Uses the row's option id, not its position, because id 4 is skipped; tapping the
                // fifth row (position 4) yields id 5 and opens the carbon-copy address dialog.
                index = adapter.items.get(position).optionId;

                switch(index)
                {
                case voiceMessagingIndex:
                {
                    showToggleDialog(settings.isVoiceMessagingEnabled(), voiceMessagingIndex);
                    break;
                }
                case sendAllCallsIndex:
                {
                    showToggleDialog(settings.isSendAllCallsEnabled(), sendAllCallsIndex);
                    break;
                }
                case sendBusyCallsIndex:
                {
                    showToggleDialog(settings.isSendBusyCallsEnabled(), sendBusyCallsIndex);
                    break;
                }
                case sendUnansweredCallsIndex:
                {
                    showToggleDialog(settings.isSendUnansweredCallsEnabled(), sendUnansweredCallsIndex);
                    break;
                }
                case messageCountIndex:
                {
                    // The dialog starts from the current carbon-copy address and later writes the
                    // carbon-copy address back.
                    showNumberDialog(settings.getCarbonCopyAddress(), messageCountIndex);
                    break;
                    }
                case carbonCopyIndex:
                {
                    // The dialog starts from the current notify address and later writes the
                    // notify address back.
                    showNumberDialog(settings.getNotifyAddress(), carbonCopyIndex);
                    break;
                }
                }

            }
        });

        loadSettings();
    }
    
    /**
     * One list row: the option id selects the title and the click action, and the summary is the
     * text shown under the title.
     */
    static final class VoiceManageItem
    {
        public String summary = null;
        public int optionId = 0;
        
        final void setItem(int optId, String summ)
        {
            optionId = optId;
            summary = summ;
        }
    }
    
    /**
     * The adapter that maps the voice management items to the ListView
     *
     */
    public static final class VoiceManageAdapter extends BaseAdapter
    {
        private LayoutInflater  inflater;
        private Context context;
        private ArrayList<VoiceManageItem> items;

        public VoiceManageAdapter(Context context, ArrayList<VoiceManageItem> items)
        {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public final int getCount()
        {
            return items.size();
        }

        public final Object getItem(int position)
        {
            return items.get(position);        
        }

        public final long getItemId(int position)
        {
            // Rows are identified by option id, so each id stays with its setting whatever the row
            // order.
            return items.get(position).optionId;            
        }
        
        static final class ItemViewHolder
        {
            TextView title;
            TextView summaryView;            
        }
        
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            ItemViewHolder holder;
            
            // Inflates a row only when no recycled view is given, and keeps its two text views in
            // a holder tag so reuse skips the lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.preference, null);               
                holder = new ItemViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);               
                holder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ItemViewHolder)convertView.getTag();
            }

            int optId = items.get(position).optionId;
            // The title comes from optionLabelIds at the row's option id, not at its position.
            holder.title.setText(context.getString(optionLabelIds[optId]));
            String item = items.get(position).summary;
            // Visibility is set in both branches because a recycled view may come from a row whose
            // summary was hidden.
            if(TextUtils.isEmpty(item))
            {
                holder.summaryView.setVisibility(View.GONE);
            }
            else
            {               
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(item);
            }
            
            return convertView;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ClientCommonApplication.getInstance().getScreenStateManager().onScreenResumed();

        if (toolbar != null) {
            AccessibilityAnnouncer.announceScreenTitle(this, findViewById(android.R.id.content), toolbar.getTitle());
        }
    }

    @Override
    protected void onStop()
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.onActivityStateChanged();
        super.onStop();
    }
    
    /**
     * Called from onCreate and again after every change attempt, so the list shows whatever the
     * latest load returned.
     */
    private void loadSettings()
    {
        new Thread()
        {
            public final void run()
            {
                final ClientCommonApplication app = ClientCommonApplication.getInstance();

                try
                {
                    // Replaces the shared settings object, dropping any values set locally on the
                    // old one.
                    settings = app.getXsiManager().getServiceProfile();
                    runOnUiThread(new Runnable()
                    {
                        public final void run()
                        {
                            // Stores the voice messaging state in the shared CallSettings each
                            // time settings load.
                            CallSettings.getInstance().setHasVoiceMail(settings.isVoiceMessagingEnabled());
                            ArrayList<VoiceManageItem> voiceSettings = new ArrayList<VoiceManageItem>();
                            // Index 4 matches no case, so no item is added for it; each other
                            // index adds exactly one.
                            for(int index = 0; index < optionLabelIds.length; index++)
                            {
                                VoiceManageItem item = new VoiceManageItem();  
                                switch(index)
                                {
                                case voiceMessagingIndex:
                                {
                                    // Toggle rows show an on or off text as their summary.
                                    if(settings.isVoiceMessagingEnabled())
                                    {
                                        item.setItem(index, getString(R.string.call_setting_on));
                                    }
                                    else
                                    {
                                        item.setItem(index, getString(R.string.call_setting_off));
                                    }
                                    voiceSettings.add(item);
                                    break;
                                }
                                case sendAllCallsIndex:
                                {
                                    if(settings.isSendAllCallsEnabled())
                                    {
                                        item.setItem(index, getString(R.string.call_setting_on));
                                    }
                                    else
                                    {
                                        item.setItem(index, getString(R.string.call_setting_off));
                                    }
                                    voiceSettings.add(item);
                                    break;
                                }
                                case sendBusyCallsIndex:
                                {
                                    if(settings.isSendBusyCallsEnabled())
                                    {
                                        item.setItem(index, getString(R.string.call_setting_on));
                                    }
                                    else
                                    {
                                        item.setItem(index, getString(R.string.call_setting_off));
                                    }
                                    voiceSettings.add(item);
                                    break;
                                }
                                case sendUnansweredCallsIndex:
                                {
                                    if(settings.isSendUnansweredCallsEnabled())
                                    {
                                        item.setItem(index, getString(R.string.call_setting_on));
                                    }
                                    else
                                    {
                                        item.setItem(index, getString(R.string.call_setting_off));
                                    }
                                    voiceSettings.add(item);
                                    break;
                                }
                                // Address rows show the address itself; an empty or null one makes
                                // getView hide the summary line.
                                case messageCountIndex:
                                {
                                    item.setItem(index, settings.getCarbonCopyAddress());
                                    voiceSettings.add(item);
                                    break;
                                }
                                case carbonCopyIndex:
                                {
                                    item.setItem(index, settings.getNotifyAddress());
                                    voiceSettings.add(item);
                                    break;
                                }
                                }
                            }

                            // The first load sets the adapter; later loads swap its list and
                            // notify it so the existing ListView redraws.
                            if (adapter == null)
                            {
                                adapter = new VoiceManageAdapter(VoiceManageActivity.this, voiceSettings);
                                setListAdapter(adapter);
                            }
                            else
                            {
                                adapter.items = voiceSettings;
                                adapter.notifyDataSetChanged();
                            }

                            setProgressBarIndeterminateVisibility(false);
                                                        
                        }
                    });                        

                }
                catch (XsiException err)
                {
                    // On failure the error is shown and the spinner hidden; the list keeps what it
                    // showed before, or stays empty on the first load.
                    XsiErrors.showXsiError(VoiceManageActivity.this, err);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }
            }
        }.start();
    }
    
    /**
     * Shows a checkbox preset to the current state; only a changed state confirmed with OK
     * triggers a server update.
     */
    private void showToggleDialog(boolean enabled, final int index)
    {
        // Captured so the OK handler can tell whether the box was changed.
        final boolean originalEnabled = enabled;
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(VoiceManageActivity.this);

        final CheckBox checkBox = new CheckBox(VoiceManageActivity.this);
        checkBox.setChecked(enabled);
        checkBox.setText(R.string.enable_question);

        dialog.setView(checkBox);
        dialog.setTitle(R.string.mobility_enabled);

        dialog.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface d, int id)
            {
                final boolean newEnabled = checkBox.isChecked();

                // Pressing OK without changing the box sends nothing and skips the reload.
                if(newEnabled != originalEnabled)
                {
                    new Thread()
                    {
                        public final void run()
                        {
                            
                            // Only the four toggle ids set a value; any other index would send
                            // settings unchanged.
                            switch(index)
                            {
                                case voiceMessagingIndex:
                                {
                                    settings.setVoiceMessagingEnabled(newEnabled);
                                    break;
                                }
                                case sendAllCallsIndex:
                                {                                                                          
                                    settings.setSendAllCallsEnabled(newEnabled);
                                    break;
                                }
                                case sendBusyCallsIndex:
                                {                                                                          
                                    settings.setSendBusyCallsEnabled(newEnabled);
                                    break;
                                }
                                case sendUnansweredCallsIndex:
                                {
                                    settings.setSendUnansweredCallsEnabled(newEnabled);
                                    break;
                                }
                            }
                            try
                            {                               
                                // The whole settings object is sent; the voice messaging flag in
                                // CallSettings is updated only when this call succeeded.
                                ClientCommonApplication.getInstance().getXsiManager().updateAuthInfo(settings);
                                if (index == voiceMessagingIndex) CallSettings.getInstance().setHasVoiceMail(newEnabled);
                            }
                            catch (XsiException err)
                            {
                                XsiErrors.showXsiError(VoiceManageActivity.this, err);
                            }
                            // Reloads even after a failure, so the list reflects what the reload
                            // returns rather than the local edit.
                            loadSettings();
                        }
                    }.start();
                }
            }
        });
        dialog.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which)
            {
                // Cancel only closes the dialog; settings and the list stay as they were.
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Empty input, or text equal to the original ignoring case, sends nothing. Otherwise the
     * address of the row at index (carbon copy or notify) is set and sent.
     */
    private void showNumberDialog(String number, final int index)
    {
        final String originalNumber = number;
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(VoiceManageActivity.this);

        // Starts with the current address so the user edits it rather than retyping it.
        final EditText numberField = new EditText(VoiceManageActivity.this);
        numberField.setText(number);
        // This shows the keyboard for an e-mail address.
        numberField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog.setView(numberField);

        dialog.setTitle(R.string.moblity_mobile_number);

        dialog.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface d, int id)
            {
                final String newNumber = numberField.getText().toString();

                if(!TextUtils.isEmpty(newNumber) && !newNumber.equalsIgnoreCase(originalNumber))
                {
                    new Thread()
                    {
                        public final void run()
                        {
                            switch(index)
                            {
                                // Index 5 writes the carbon-copy address and index 6 the notify
                                // address, matching what those rows display.
                                case messageCountIndex:
                                {
                                    settings.setCarbonCopyEmailAddress(newNumber);
                                    break;
                                }
                                case carbonCopyIndex:
                                {
                                    settings.setNotifyEmailAddress(newNumber);
                                    break;
                                }
                            }
                            try
                            {
                                // Sends the whole settings object, including the new address.
                                ClientCommonApplication.getInstance().getXsiManager().updateAuthInfo(settings);
                            }
                            catch (XsiException err)
                            {
                                XsiErrors.showXsiError(VoiceManageActivity.this, err);
                            }
                            // Reloads whether or not the send succeeded, so the row shows the
                            // address the reload returns.
                            loadSettings();
                        }
                    }.start();
                }
            }
        });
        dialog.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
}
