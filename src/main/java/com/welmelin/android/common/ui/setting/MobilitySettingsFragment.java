/*
 * Shows a list of mobility settings, lets the user edit each one through a dialog, and writes
 * changes back through a shared MobilityRegistry. onCreate starts a LoadSettingsTask, which runs
 * registerMobility off the UI thread and then calls buildSettingList, so the rows appear only
 * after loading ends. A tap opens showSettingDialog for the row's setting id. Toggles go to
 * showEnableDialog, while the mobile number and phones-to-ring settings have their own dialogs.
 * Each confirmed change is applied on a worker thread, pushed with updateMobility, and followed by
 * loadSettings, so the list is rebuilt from the registry after every edit. A mobile number that
 * isNumberAssigned finds in use is routed to showDuplicateWarning instead of being saved directly.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.callfeatures.MobilityRegistry;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.fragments.SafeListFragment;
import com.belrito.android.common.push.PushNotificationHelper;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.core.DirectoryListing;
import com.belrito.android.xsilibrary.core.ListingEntry;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.XsiErrors;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * A list fragment whose rows are SettingItem objects held by SettingsAdapter. Every row's
 * settingId is one of the index constants below.
 */
public class MobilitySettingsFragment extends SafeListFragment
{
   private final String tag = Logger2.tagFor(MobilitySettingsActivity.class);

   /**
    * Stays null until the first buildSettingList call that finds the activity attached. Later
    * calls only swap its items.
    */
   private SettingsAdapter adapter = null;
   private Toolbar toolbar;
   private ListView listView;

   /* Labels for the different settings. Must be in the same order as the
      index constants below. */
   private static final int[] settingLabels =
   {R.string.mobility_enabled, R.string.moblity_mobile_number,
      R.string.mobility_phones_to_ring, R.string.mobility_click_to_dial,
      R.string.mobility_group_paging_calls, R.string.mobility_call_controll,
      R.string.mobility_prevent_diverting_calls,
      R.string.mobility_answer_confirmation, R.string.mobility_call_anchoring};

   /**
    * These are constant variables (final with constant initialisers), which lets them serve as
    * switch case labels. They are also the settingId stored in each row and the index into
    * settingLabels.
    */
   final int indexEnabled = 0;
   final int indexMobileNumber = 1;
   final int indexPhonesToRing = 2;
   final int indexClickToDial = 3;
   final int indexGroupPaging = 4;
   final int indexCallControl = 5;
   final int indexPreventDiverting = 6;
   final int indexAnswerConfirmation = 7;
   final int indexCallAnchoring = 8;

   /**
    * Shared by the UI thread, the dialog worker threads and LoadSettingsTask. Every dialog reads
    * its starting value from here, and every save writes here before calling updateMobility.
    */
   MobilityRegistry settings;

   XsiClient xsiService;

   /**
    * Looked up in onViewCreated, so LoadSettingsTask must check it for null when loading starts
    * before the view exists.
    */
   private ProgressBar progressSpinner;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      xsiService = ClientCommonApplication.getInstance().getXsiManager();
      settings = new MobilityRegistry();
      // Loading starts before onCreateView, so LoadSettingsTask and buildSettingList both cope
      // with a spinner or list view that is not yet set.
      loadSettings();
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      toolbar = (Toolbar)view.findViewById(R.id.call_settings_toolbar);
      if (toolbar != null)
      {
         toolbar.setTitle(R.string.mobility_enabled);
         toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

         AppCompatActivity activity = (AppCompatActivity) getActivity();
         activity.setSupportActionBar(toolbar);

         toolbar.setNavigationOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               getActivity().onBackPressed();
            }
         });
      }

      progressSpinner = (ProgressBar) view.findViewById(R.id.progress_spinner);
      // Stays visible until LoadSettingsTask.onPostExecute hides it, whether or not loading
      // succeeded.
      progressSpinner.setVisibility(View.VISIBLE);
      listView = getListView();
      View headerView = LayoutInflater.from(getContext()).inflate(R.layout.description_view, null);
      TextView descTextView = (TextView) headerView.findViewById(R.id.description_text_view);
      descTextView.setText(R.string.mobility_description);
      // The description header takes list position 0, so adapter rows start at 1 and the click
      // handler below must subtract the header count.
      listView.addHeaderView(headerView);
      listView.setHeaderDividersEnabled(false);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // With one header view, a tap at list position 3 becomes adapter index 2, and a tap on
            // the header gives -1 and is ignored.
            position = position - listView.getHeaderViewsCount();
            if (position < 0)
            {
               return;
            }

            // Use the stored settingId rather than the position, because buildSettingList leaves
            // out rows whose feature is off. For example, with phones-to-ring hidden, the
            // click-to-dial row sits at adapter index 2 but carries settingId 3.
            int settingId = adapter.items.get(position).settingId;

            showSettingDialog(settingId);
         }
      });
   }

   @Override
   public void onResume()
   {
      Logger2.debug(tag, "onResume()#started");
      super.onResume();
      ClientCommonApplication.getInstance().getScreenStateManager().updateState();
      if (toolbar != null)
      {
         AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
      }
      Logger2.debug(tag, "onResume()#finished");
   }

   @Override
   public void onStop()
   {
      ClientCommonApplication.getInstance().onActivityStateChanged();
      super.onStop();
   }

   /**
    * Called from worker threads after saves, so the task is posted to the UI thread. An AsyncTask
    * must be executed from the UI thread.
    */
   final void loadSettings() {
      runOnUiThreadSafely(new Runnable() {
         @Override
         public void run() {
            new LoadSettingsTask(getActivity()).execute();
         }
      });
   }

   /**
    * Maps the raw server key to a display label. "Fixed" and "Mobile" match exactly and
    * case-sensitively; any other value, including null, shows the "both" label.
    */
   private String phonesToRingLabel(String key)
   {
      String label;
      if ("Fixed".equals(key))
      {
         label = getString(R.string.mobility_phones_to_ring_fixed);
      }
      else if ("Mobile".equals(key))
      {
         label = getString(R.string.mobility_phones_to_ring_mobile);
      }
      else
      {
         label = getString(R.string.mobility_phones_to_ring_both);
      }
      return (label);
   }

   /**
    * Trims the given text and compares it with the resource string, ignoring case. The argument
    * must not be null, because trim is called on it.
    */
   private boolean equalsResource(int resId, String string)
   {
      string = string.trim();
      return (string.equalsIgnoreCase(getString(resId)));
   }

   //checkbox dialog used to toggle any of the on/off settings
   private void showEnableDialog(final boolean initialValue, final int settingIndex)
   {
      LinearLayout.LayoutParams params;
      params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

      LinearLayout contentDialogLayout = new LinearLayout(getActivity());
      int offset = CommonUtils.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
      contentDialogLayout.setPadding(0, offset, 0, offset);
      // Starts checked or unchecked to match the current value. The OK handler compares against
      // that value to decide whether anything changed.
      final CheckBox checkBox = new CheckBox(getActivity());

      checkBox.setChecked(initialValue);
      checkBox.setText(R.string.enable_question);
      contentDialogLayout.addView(checkBox, params);

      CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
      DialogInterface.OnClickListener launchSettingsScreen = new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            final boolean newValue = checkBox.isChecked();
            // An unchanged checkbox does nothing but dismiss. A changed value is applied on a new
            // thread, which keeps the registry update and the reload off the UI thread.
            if (newValue != initialValue) {
               new Thread() {
                  @Override
                  public void run() {
                     // The order matters: the new value goes into the registry first, then
                     // updateMobility pushes the whole registry, then loadSettings rebuilds the
                     // list from it.
                     saveSettingValue(newValue, settingIndex);
                     FragmentActivity activity = getActivity();
                     if (activity != null && !isDetached()) {
                        // When callback is on and no local number is stored, an error is shown,
                        // but updateMobility still runs with the new value.
                        if (settings.isCallBackEnabled() && TextUtils.isEmpty(settings.getLocalNumber()))
                           XsiErrors.showXsiError(activity, new MissingNumberException());
                        settings.updateMobility(activity);
                        // The push helper is called only when callback ends up enabled and the
                        // push preference is on, and it is given the stored local number.
                        if (settings.isCallBackEnabled() && AppPreferences.isPushPreferenceEnabled())
                           PushNotificationHelper.showLocationEnabledIfOwnNumber(settings.getLocalNumber());
                     }
                     // Runs even when the activity is gone, because loadSettings hands the work to
                     // runOnUiThreadSafely.
                     loadSettings();
                  }
               }.start();
            }
            dialog.dismiss();
         }
      };

      // The dialog title comes from settingLabels[settingIndex], so settingIndex must be a valid
      // index constant. Cancel has a null listener and simply closes the dialog.
      builder.setCustomView(contentDialogLayout).setTitle(settingLabels[settingIndex]).setPositiveButton(R.string.call_ok, launchSettingsScreen)
              .setNegativeButton(R.string.call_cancel, null).create().show();
   }

   /**
    * Strips separators from the number, then looks for a match first among the call appearance
    * names and, if none is found, among the policy listing entry names. An exception in either
    * lookup is swallowed and counts as no match, so the method returns true only for a match
    * actually found.
    */
   final boolean isNumberAssigned(String number) throws XsiException
   {
      number = PhoneNumberUtils.stripSeparators(number);
      boolean result = false;
      try
      {
         CallAppearanceState state = xsiService.getCallCriteria();
         // Side effect: the fetched appearance state is stored in CallSettings even when no match
         // is found.
         CallSettings.getInstance().setAnywhereData(state);
         for (CallAppearance appearance : state.getCallAppearances())
         {
            if (StringUtils.isSameNumber(number, appearance.getName()))
            {
               result = true;
               break;
            }
         }
      }
      catch (Exception e)
      {
      }

      // The policy listing is fetched only when the appearance check found nothing.
      if (!result)
      {
         try
         {
            DirectoryListing policy = xsiService.getPolicy();
            for (ListingEntry entry : policy.getItems())
            {
               if (StringUtils.isSameNumber(number, entry.getName()))
               {
                  result = true;
                  break;
               }
            }
         }
         catch (Exception e)
         {
         }
      }

      return (result);
   }

   /**
    * The argument is a setting id (an index constant), not a list position. Toggle settings read
    * their current value from the registry and share showEnableDialog, while the number and
    * phones-to-ring settings build their own dialogs.
    */
   private void showSettingDialog(int position)
   {
      switch (position)
      {
         case indexEnabled:
         {
            boolean initialValue = settings.isCallBackEnabled();
            showEnableDialog(initialValue, position);
         }
         break;

         /* Mobile number */
         case indexMobileNumber:
         {
            // If the registry has no local number, this is null. equalsIgnoreCase(null) returns
            // false, so any entry, even an empty one, is then treated as a change and saved.
            final String currentNumber = settings.getLocalNumber();
            final EditText field;
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout contentDialogLayout = new LinearLayout(getActivity());
            int offset = CommonUtils.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
            contentDialogLayout.setPadding(0, offset, 0, offset);
            field = new EditText(getActivity());

            field.setText(currentNumber);
            // Shows the phone keypad. Separators typed here are stripped later, in
            // isNumberAssigned, before comparison.
            field.setInputType(InputType.TYPE_CLASS_PHONE);
            contentDialogLayout.addView(field, params);

            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
            DialogInterface.OnClickListener launchSettingsScreen = new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  final String number = field.getText().toString();

                  // Compares ignoring case. An identical number skips the worker thread entirely,
                  // and the dialog just closes.
                  if (!number.equalsIgnoreCase(currentNumber))
                  {
                     new Thread()
                     {
                        @Override
                        public void run() {
                           // Runs on the worker thread because saveMobileNumber may call
                           // isNumberAssigned and updateMobility before it reloads the list.
                           saveMobileNumber(number);
                        }
                     }.start();
                  }
                  dialog.dismiss();
               }
            };

            builder.setCustomView(contentDialogLayout).setTitle(R.string.moblity_mobile_number)
                    .setPositiveButton(R.string.call_ok, launchSettingsScreen).setNegativeButton(R.string.call_cancel, null).create()
                    .show();
         }
         break;

         /* Phones to ring */
         case indexPhonesToRing:
         {
            // The registry holds the key ("Fixed", "Mobile" or other), which is turned into a
            // label here so the radio buttons can be matched by label text.
            final String rawValue = settings.getRemoteNumber();
            final String phonesToRing = phonesToRingLabel(rawValue);
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout contentDialogLayout = new LinearLayout(getActivity());
            int offset = CommonUtils.getPixelOffset(getActivity(), R.dimen.viewOffsetMedium);
            contentDialogLayout.setPadding(0, offset, 0, offset);
            final RadioGroup group = new RadioGroup(getActivity());
            RadioButton radioButton;
            radioButton = new RadioButton(getActivity());
            radioButton.setText(R.string.mobility_phones_to_ring_fixed);
            // The button id is the string resource id itself, so in the OK handler
            // getString(checkedId) gives back that button's label.
            radioButton.setId(R.string.mobility_phones_to_ring_fixed);
            group.addView(radioButton, params);
            // Each button is checked by comparing its label with the current label. Because
            // phonesToRingLabel maps unknown keys to "both", exactly one button starts checked.
            radioButton.setChecked(equalsResource(R.string.mobility_phones_to_ring_fixed, phonesToRing));
            radioButton = new RadioButton(getActivity());
            radioButton.setText(R.string.mobility_phones_to_ring_mobile);
            radioButton.setId(R.string.mobility_phones_to_ring_mobile);
            radioButton.setChecked(equalsResource(R.string.mobility_phones_to_ring_mobile, phonesToRing));
            group.addView(radioButton, params);
            radioButton = new RadioButton(getActivity());
            radioButton.setText(R.string.mobility_phones_to_ring_both);
            radioButton.setId(R.string.mobility_phones_to_ring_both);
            radioButton.setChecked(equalsResource(R.string.mobility_phones_to_ring_both, phonesToRing));
            group.addView(radioButton, params);
            contentDialogLayout.addView(group, params);
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
            DialogInterface.OnClickListener launchSettingsScreen = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  int checkedId = group.getCheckedRadioButtonId();
                  String value = getString(checkedId);
                  // Choosing the option already shown does nothing but dismiss the dialog.
                  if (!phonesToRing.equalsIgnoreCase(value))
                  {
                     // Turns the chosen label back into the server key, the reverse of
                     // phonesToRingLabel. Any label other than fixed or mobile becomes "Both".
                     if (value.equals(getString(R.string.mobility_phones_to_ring_fixed)))
                     {
                        settings.setRemoteNumber("Fixed");
                     }
                     else if (value.equals(getString(R.string.mobility_phones_to_ring_mobile)))
                     {
                        settings.setRemoteNumber("Mobile");
                     }
                     else
                     {
                        settings.setRemoteNumber("Both");
                     }

                     // The registry is already updated on the UI thread, so the worker thread only
                     // pushes it and reloads.
                     new Thread() {
                        @Override
                        public void run() {
                           FragmentActivity activity = getActivity();
                           if (activity != null && !isDetached()) {
                              settings.updateMobility(activity);
                           }
                           loadSettings();
                        }
                     }.start();
                  }
                  dialog.dismiss();
               }
            };
            builder.setCustomView(contentDialogLayout).setTitle(R.string.mobility_phones_to_ring)
                    .setPositiveButton(R.string.call_ok, launchSettingsScreen).setNegativeButton(R.string.call_cancel, null).create()
                    .show();
         }
         break;

         /* Click-to-dial */
         case indexClickToDial:
         {
            boolean initialValue = settings.isCallThroughEnabled();
            showEnableDialog(initialValue, position);
         }
         break;

           /* Group paging calls */
         case indexGroupPaging:
         {
            boolean initialValue = settings.isIdentityEnabled();
            showEnableDialog(initialValue, position);
         }
         break;

         /* Call control */
         case indexCallControl:
         {
            boolean initialValue = settings.isAudioEnabled();
            showEnableDialog(initialValue, position);
         }
         break;

         /* Prevent diverting calls */
         case indexPreventDiverting:
         {
            boolean initialValue = settings.isVideoEnabled();
            showEnableDialog(initialValue, position);
         }
         break;

         /* Answer confirmation */
         case indexAnswerConfirmation:
         {
            boolean initialValue = settings.isSubscribed();
            showEnableDialog(initialValue, position);
         }
         break;

         /* Call anchoring */
         case indexCallAnchoring:
         {
            boolean initialValue = settings.isRegistered();
            showEnableDialog(initialValue, position);
         }
      }
   }

   /**
    * Builds one SettingItem per label in index order, but adds a row only when its feature flag in
    * the account config allows it. The enabled setting and the mobile number row are always added.
    * Toggle rows show the on or off string, and the number row shows the raw local number.
    */
   private void buildSettingList()
   {
      ArrayList<SettingItem> list = new ArrayList<SettingItem>();

      for (int i = 0; i < settingLabels.length; i++)
      {
         SettingItem item = new SettingItem();
         final AccountSettings userConfig = ClientCommonApplication.getInstance().getUserConfig();

         switch (i)
         {
            case indexEnabled:
               //call back service
               if (settings.isCallBackEnabled())
               {
                  item.setValue(i, getString(R.string.call_setting_on));
               }
               else
               {
                  item.setValue(i, getString(R.string.call_setting_off));
               }

               list.add(item);
               break;

            case indexMobileNumber:
               item.setValue(i, settings.getLocalNumber());
               list.add(item);
               // On servers where isBroadWorksVersionAbove20 is true, the number row is still
               // listed but disabled. The adapter's isEnabled then blocks taps on it. The flag is
               // set after list.add, which is fine because the list holds the same object.
               if(CallSettings.getInstance().isBroadWorksVersionAbove20())
               {
                  item.enabled = false;
               }
               break;

            case indexPhonesToRing:
               // From here on, each row is gated by its own config flag. A skipped row leaves a
               // gap in the settingIds the list holds, which is why the click handler looks up
               // settingId rather than using the position.
               if (userConfig.isMuteEnabled())
               {
                  item.setValue(i, phonesToRingLabel(settings.getRemoteNumber()));
                  list.add(item);
               }
               break;

            case indexClickToDial:
               if (userConfig.isDtmfEnabled())
               {

                  //call through service
                  if (settings.isCallThroughEnabled())
                  {
                     item.setValue(i, getString(R.string.call_setting_on));
                  }
                  else
                  {
                     item.setValue(i, getString(R.string.call_setting_off));
                  }

                  list.add(item);
               }
               break;

            case indexGroupPaging:
               if (userConfig.isFaxEnabled())
               {
                  //group paging service
                  if (settings.isIdentityEnabled())
                  {
                     item.setValue(i, getString(R.string.call_setting_on));
                  }
                  else
                  {
                     item.setValue(i, getString(R.string.call_setting_off));
                  }

                  list.add(item);
               }
               break;

            case indexCallControl:
               if (userConfig.isPushNotify())
               {
                  //Call Control service
                  if (settings.isAudioEnabled())
                  {
                     item.setValue(i, getString(R.string.call_setting_on));
                  }
                  else
                  {
                     item.setValue(i, getString(R.string.call_setting_off));
                  }

                  list.add(item);

               }
               break;

            case indexPreventDiverting:
               if (userConfig.isDialerEnabled())
               {
                  //Prevent diverting calls service
                  if (settings.isVideoEnabled())
                  {
                     item.setValue(i, getString(R.string.call_setting_on));
                  }
                  else
                  {
                     item.setValue(i, getString(R.string.call_setting_off));
                  }

                  list.add(item);
               }
               break;

            case indexAnswerConfirmation:
               if (userConfig.isHistoryEnabled())
               {
                  //Answer confirmation service
                  if (settings.isSubscribed())
                  {
                     item.setValue(i, getString(R.string.call_setting_on));
                  }
                  else
                  {
                     item.setValue(i, getString(R.string.call_setting_off));
                  }

                  list.add(item);
               }
               break;

            case indexCallAnchoring:
               if (userConfig.isSpeedDial())
               {
                  //Call anchoring service
                  if (settings.isRegistered())
                  {
                     item.setValue(i, getString(R.string.call_setting_on));
                  }
                  else
                  {
                     item.setValue(i, getString(R.string.call_setting_off));
                  }

                  list.add(item);
               }
               break;
         }
      }

      // The first successful build creates the adapter and attaches it only if the list view
      // exists. Later builds replace the item list and notify, so scroll position and the adapter
      // instance are kept.
      if (adapter == null)
      {
         FragmentActivity activity = getActivity();
         if (activity != null && !isDetached()) {
            adapter = new SettingsAdapter(activity, list);
            if (listView != null)
               setListAdapter(adapter);
         }
      }
      else
      {
         adapter.items = list;
         adapter.notifyDataSetChanged();
      }
   }

   /**
    * Runs on a worker thread. When presence is supported and the number is already assigned, the
    * save is handed to showDuplicateWarning; otherwise the number is stored and pushed. An
    * XsiException is shown as an error only while the fragment is still attached.
    */
   private void saveMobileNumber(String number)
   {
      try
      {
         final AccountSettings userConfig = ClientCommonApplication.getInstance().getUserConfig();
         // Check if number already assigned
         if (userConfig.isPresenceSupported() && isNumberAssigned(number))
         {
            // Dialogs must be built on the UI thread, so the warning is posted there from this
            // worker thread.
            runOnUiThreadSafely(new Runnable() {
               public void run() {
                  showDuplicateWarning(number);
               }
            });
            // Returns without reloading: the duplicate dialog now owns the outcome and reloads
            // after the user confirms.
            return;
         }

         // Stored in the registry before the push, so updateMobility sends the new number.
         settings.setLocalNumber(number);
         FragmentActivity activity = getActivity();
         if (activity != null && !isDetached()) {
            settings.updateMobility(activity);
         }
      }
      catch (XsiException e)
      {
         FragmentActivity activity = getActivity();
         if (activity != null && !isDetached()) {
            XsiErrors.showXsiError(activity, e);
         }
      }
      // Reached after both a successful save and an XsiException, so the list is refreshed from
      // the registry either way.
      loadSettings();
   }

   /**
    * Writes one toggle into the registry. The mobile number and phones-to-ring settings are saved
    * by their own dialogs, so they have no case here, and any other index leaves the registry
    * untouched.
    */
   private void saveSettingValue(boolean newValue, int index)
   {
      switch (index)
      {
         case indexEnabled:
            settings.setCallBackEnabled(newValue);
            break;

         case indexPreventDiverting:
            settings.setVideoEnabled(newValue);
            break;

         case indexClickToDial:
            settings.setCallThroughEnabled(newValue);
            break;

         case indexAnswerConfirmation:
            settings.setSubscribed(newValue);
            break;

         case indexCallAnchoring:
            settings.setRegistered(newValue);
            break;

         case indexGroupPaging:
            settings.setIdentityEnabled2(newValue);
            break;

         case indexCallControl:
            settings.setAudioEnabled(newValue);
            break;
      }
   }

   /**
    * Asks whether to take over a number already in use. OK stores and pushes the number, removes
    * the matching entry from the policy listing, and saves the listing; Cancel reopens the number
    * dialog. Nothing happens if the fragment has no activity or is detached.
    */
   private void showDuplicateWarning(final String number)
   {
      FragmentActivity activity = getActivity();
      if (activity == null || isDetached())
         return;

      CustomDialog.DialogBuilder dialog = new CustomDialog.DialogBuilder(activity);
      dialog.setTitle(R.string.xsi_duplicate_title);

      String text;
      // If formatting the warning with the setting name throws, the plain warning string is used
      // instead.
      try
      {
         String description = getString(R.string.mobility_enabled);
         text = getString(R.string.xsi_duplicate_warning, description);
      }
      catch (Exception e)
      {
         text = getString(R.string.xsi_duplicate_warning);
      }
      dialog.setMessage(text);

      dialog.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which)
         {
            // The registry update, the listing edit and the reload all run on a new thread, away
            // from the UI thread.
            new Thread()
            {
               @Override
               public void run() {
                  try
                  {
                     settings.setLocalNumber(number);
                     FragmentActivity activity = getActivity();
                     if (activity != null && !isDetached()) {
                        settings.updateMobility(activity);
                     }
                     // The listing is fetched fresh, and only the first entry whose name matches
                     // the number is removed.
                     DirectoryListing policy = xsiService.getPolicy();
                     for (ListingEntry entry : policy.getItems())
                     {
                        if (StringUtils.isSameNumber(number, entry.getName()))
                        {
                           // Removing from the list being iterated is safe here only because the
                           // loop breaks at once; continuing the for-each after a remove would
                           // throw ConcurrentModificationException.
                           policy.getItems().remove(entry);
                           // When the last entry is removed, the listing is also marked as having
                           // no more entries before it is saved.
                           if (policy.getItems().size() == 0)
                           {
                              policy.setHasMore(false);
                           }
                           break;
                        }
                     }
                     // The reachability check comes before the policy update, so an XsiException
                     // from it skips the update and goes to the error branch.
                     xsiService.isNumberReachable(number);
                     xsiService.updateCallPolicy(policy);
                  }
                  catch (XsiException e)
                  {
                     FragmentActivity activity = getActivity();
                     if (activity != null && !isDetached()) {
                        XsiErrors.showXsiError(activity, e);
                     }
                  }
                  loadSettings();
               }
            }.start();

            dialog.dismiss();
         }
      });
      dialog.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
            // Cancelling returns the user to the number dialog, which is filled from the registry,
            // so the unsaved number they typed is not shown again.
            showSettingDialog(indexMobileNumber);
         }
      });
      dialog.setCancelable(true);
      dialog.create().show();
   }


   /**
    * One list row. settingId indexes settingLabels for the title, summary is the value text
    * (hidden when empty), and enabled decides whether the row accepts taps.
    */
   static final class SettingItem
   {
      public String summary = null;
      public int settingId = 0;
      public boolean enabled = true;

      final void setValue(int id, String summary)
      {
         this.settingId = id;
         this.summary = summary;
      }
   }

   /**
    * Adapts the current SettingItem list to rows. The outer fragment swaps items and calls
    * notifyDataSetChanged instead of making a new adapter.
    */
   public static final class SettingsAdapter extends BaseAdapter
   {
      private ArrayList<SettingItem> items;
      private LayoutInflater inflater;
      private Context context;

      public SettingsAdapter(Context context, ArrayList<SettingItem> items)
      {
         this.context = context;
         this.items = items;
         inflater = LayoutInflater.from(context);
      }

      /**
       * ListView asks for this per row, so a row marked disabled cannot be clicked.
       */
      public final boolean isEnabled(int position)
      {
         return (items.get(position).enabled);
      }

      public final int getCount()
      {
         return (items.size());
      }

      public final Object getItem(int position)
      {
         return (items.get(position));
      }

      /**
       * The id is the setting index, not the position, so it stays stable when hidden rows shift
       * positions.
       */
      public final long getItemId(int position)
      {
         return (items.get(position).settingId);
      }

      public final View getView(int position, View convertView, ViewGroup parent)
      {
         ViewHolder holder;

         // A new view is inflated only when none is recycled. Its title and summary views are
         // cached in a ViewHolder in the tag, so reused views skip the findViewById lookups.
         if (convertView == null)
         {
            convertView = inflater.inflate(R.layout.preference, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
            holder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);
            convertView.setTag(holder);
         }
         else
         {
            holder = (ViewHolder) convertView.getTag();
         }

         final int id = items.get(position).settingId;
         // settingId must be a valid index into settingLabels; buildSettingList only assigns ids
         // from 0 to settingLabels.length - 1.
         holder.titleView.setText(context.getString(settingLabels[id]));

         final String summary = items.get(position).summary;
         // Both null and empty summaries hide the view. Visibility is set in both branches because
         // a recycled view may carry the previous row's state.
         if (TextUtils.isEmpty(summary))
         {
            holder.summaryView.setVisibility(View.GONE);
         }
         else
         {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.summaryView.setText(summary);
         }

         // Greys out the row to match isEnabled, so a disabled number row looks disabled as well
         // as ignoring taps.
         convertView.setEnabled(isEnabled(position));

         return (convertView);
      }

      static final class ViewHolder
      {
         TextView titleView;
         TextView summaryView;
      }
   }

   /**
    * Loads the registry off the UI thread, then, back on the UI thread, either closes the activity
    * or rebuilds the list. It is inner, not static, because it reads settings, progressSpinner and
    * the fragment state.
    */
   private final class LoadSettingsTask extends AsyncTask<Void, Void, Boolean>
   {
      private Context context;

      public LoadSettingsTask(Context context)
      {
         this.context = context;
      }

      @Override
      protected void onPreExecute()
      {
         if (progressSpinner != null)
            progressSpinner.setVisibility(View.VISIBLE);
      }

      @Override
      protected Boolean doInBackground(Void... params)
      {
         // Runs on the background thread with the context taken when the task was created. Its
         // boolean result decides what onPostExecute does.
         return settings.registerMobility(context);
      }

      @Override
      protected void onPostExecute(Boolean success)
      {
         if (progressSpinner != null)
            progressSpinner.setVisibility(View.GONE);
         // The activity is closed only when loading failed and the registry holds no data from
         // before. A failed reload after an earlier success keeps the screen and rebuilds it from
         // the data already held.
         if (!success && !settings.hasMobilityData())
         {
            Activity activity = getActivity();
            if (activity != null && !isDetached())
               activity.finish();
            return;
         }
         // Skipped when the fragment has lost its activity while the task ran, because
         // buildSettingList needs getString and an activity.
         if (getActivity() != null && !isDetached())
            buildSettingList();
      }
   }
}
