/*
 * Routes outgoing call requests from the UI to one of several dialing paths: call-through,
 * call-back, a native mobile call, VoIP over SIP, video, or a chooser dialog. Public entry points
 * wrap the number in a PhoneNumber and pass it to makeVoiceCall or makeVideoCall. Those first send
 * feature access codes over VoIP while a native call is active, then run shouldMakeCall's
 * validation and emergency routing, then dispatch on an option code. The switch in makeVoiceCall
 * gives the codes their meaning: 0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask, 5 video.
 * Network work runs in AsyncTasks, and each task shows and later dismisses the one shared
 * ProgressDialog field.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.activity.view.StyledEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.common.config.StringPair;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permissions.PermissionChecks;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.helpers.IntentFactory;
import com.belrito.android.helpers.StringUtils;
import com.belrito.android.helpers.UiUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.core.CallForwarding;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.belrito.app.res.R;

/**
 * Helper class to handle UI details in call creation and associated processes.
 */
public class CallHelper
{
	/**
	 * Log tag for the debug and error messages written by VoIPCallStartTask and
	 * DualPersonaCallTask.
	 */
	public static final String TAG = "CallHelper";

	/**
	 * Item ids for the test-call chooser only. They are kept apart from the 0-5 outgoing option
	 * codes so the click handler can tell a voice choice from a video choice.
	 */
	public static final int CONTACT_COMMAND_CALL = 1000;
	public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;

	/**
	 * Host used for string lookups, toasts, dialogs and startActivity. A null or finishing
	 * activity makes every dialog-building method return early through isActivityFinishing.
	 */
	private Activity activity;

	/**
	 * Single progress dialog shared by all tasks. Each showProgressDialog call replaces the
	 * reference, so dismissProgressDialog can only close the most recently shown one.
	 */
	private ProgressDialog dialog;

	public CallHelper(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Uses the user's configured outgoing option through the private overload. echoProtection is
	 * false, so emergency numbers still go through the emergency routing in shouldMakeCall.
	 */
	public void makeVoiceCall(String number)
	{
		makeVoiceCall(new PhoneNumber(number,null, false), false);
	}

	/**
	 * Forces option 4, so the chooser dialog appears whatever the outgoing setting is.
	 */
	public void makeVoiceCallAsk(String number)
	{
		makeVoiceCall(new PhoneNumber(number,null, false), 4, false);
	}

	/**
	 * Like the plain overload, but carries conference data so the handlers can replace a matching
	 * number with the conference's combined dial string.
	 */
	public void makeVoiceCall(String number, CallAddress conferenceData)
	{
		makeVoiceCall(new PhoneNumber(number, conferenceData, false), false);
	}

	/**
	 * Option 3 with echoProtection true, so shouldMakeCall skips the emergency branch. The
	 * empty-number check and the call-count limits still apply.
	 */
	public void makeVoIPCallBypassEmergencyCheck(String number)
	{
		makeVoiceCall(new PhoneNumber(number,null, false), 3, true);
	}

	public void makeVoIPCall(String number)
	{
		makeVoiceCall(new PhoneNumber(number,null, false), 3, false);
	}

	/**
	 * Always VoIP (option 3), whatever the outgoing setting, with conference data kept for the
	 * VoIP task.
	 */
	public void makeVoIPCall(String number, CallAddress conferenceData)
	{
		makeVoiceCall(new PhoneNumber(number, conferenceData, false), 3, false);
	}

	public void makeAudioOrVideoCall(String number, CallAddress conferenceData)
	{
		// Skips the FAC check and shouldMakeCall and goes straight to the chooser. isVideoCall
		// true adds the video item whenever VoIP is available and video is enabled.
		handleAsk(new PhoneNumber(number, conferenceData, false), true);
	}

	public void makeVoiceCallToURL(String number, CallAddress conferenceData)
	{
		// isURL true removes call-through and mobile from the chooser, so a URL can only be
		// reached by VoIP, video or call-back.
		PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, true);
		// The outgoing setting being 5 decides whether a FAC code diverted here starts as video or
		// voice.
		boolean isFACHandled =
			handleFACWhileInMobileCall(phoneNumber, CallSettings.getInstance().getOutgoingCallOption() == 5);

		if (!isFACHandled)
		{
			if (shouldMakeCall(phoneNumber, false))
			{
				// Only settings 1, 3 and 5 are dispatched directly. Any other value, including 0
				// (call-through) and 2 (mobile), falls through to the chooser, because neither
				// suits a URL.
				int option = CallSettings.getInstance().getOutgoingCallOption();

				if (option == 1)
				{
					handleCallBack(phoneNumber);
				}
				else if (option == 3)
				{
					handleVoIP(phoneNumber);
				}
				else if (option == 5)
				{
					makeVideoCall(phoneNumber);
				}
				else
				{
					handleAsk(phoneNumber, false);
				}
			}
		}
	}

	/**
	 * Honors the requested option only if getAvalableCallOptions lists it for this number;
	 * otherwise the chooser is shown. For example, a request for 2 on a device with no telephony
	 * radio gets a list without 2 and lands on option 4. The list never contains 4, so a direct
	 * request for the chooser also takes the else branch.
	 */
	public void makeUrlSchemeCall(String number, int callOption)
	{
		PhoneNumber phoneNumber = new PhoneNumber(number, null, false);

		ArrayList<Integer> callOptions = getAvalableCallOptions(phoneNumber);

		if (callOptions.contains(callOption))
		{
			if (callOption == 5)
			{
				// Video goes through makeVideoCall so its permission and network checks run.
				makeVideoCall(phoneNumber);
			}
			else
			{
				makeVoiceCall(phoneNumber, callOption, false);
			}
		}
		else
		{
			makeVoiceCall(phoneNumber, 4, false);
		}
	}

	/**
	 * Dials the configured call-pull code with the pull/retrieve option, which never uses the
	 * mobile path. Nothing happens when no code is configured.
	 */
	public void handleCallPull()
	{
		String callPull = CallController.getInstance().getFacCallPull();

		if (!TextUtils.isEmpty(callPull))
		{
			makeVoiceCall(new PhoneNumber(callPull, null, false), getCallOptionForCallPullRetrieve(), false);
		}
	}

	/**
	 * Park codes are always sent over VoIP, whatever the outgoing setting.
	 */
	public void handleCallPark()
	{
		String callPark = CallController.getInstance().getFacCallPark();

		if (!TextUtils.isEmpty(callPark))
		{
			makeVoiceCall(new PhoneNumber(callPark, null, false), 3, false);
		}
	}

	/**
	 * Same flow as call pull, using the retrieve code.
	 */
	public void handleCallParkRetrieve()
	{
		String callPark = CallController.getInstance().getFacCallRetrieve();

		if (!TextUtils.isEmpty(callPark))
		{
			makeVoiceCall(new PhoneNumber(callPark, null, false), getCallOptionForCallPullRetrieve(), false);
		}
	}

	/**
	 * Ignored without feedback when the device or configuration cannot place mobile calls.
	 */
	public void makeMobileCall(String number)
	{
		if (hasMobileCapabilities())
		{
			makeVoiceCall(new PhoneNumber(number, null, false), 2, false);
		}
	}

	/**
	 * Offers a voice/video choice only when video is enabled; otherwise it goes straight to a
	 * voice test call.
	 */
	public void handleTestCall()
	{
		if (CallController.getInstance().isVideoEnabled())
		{
			showTestCallTypeChooser();
		}
		else
		{
			handleTestCall(false);
		}
	}

	/**
	 * True when there is no activity or it is finishing. Each dialog-showing method checks this
	 * first so it never builds a window on a dying activity.
	 */
	private boolean isActivityFinishing()
	{
		return activity == null || activity.isFinishing();
	}

	private void showTestCallTypeChooser()
	{
		if (isActivityFinishing())
		{
			return;
		}

		// The second item uses the three-argument ActionItem constructor, unlike the first.
		ArrayList<ActionItem> items = new ArrayList<ActionItem>();
		items.add(new ActionItem(activity.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
		items.add(new ActionItem(activity.getString(R.string.contextmenu_videocall),
			CONTACT_COMMAND_VIDEO_CALL, (byte) 0));

		final ItemListAdapter adapter = new ItemListAdapter(activity, items);

		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity,
			R.color.CallContentBackground));
		listView.setAdapter(adapter);

		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);

		builder.setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside();

		final CustomDialog dialog = builder.create();

		// The listener is set after the dialog is created so the anonymous class can capture the
		// final dialog and dismiss it after handling the choice.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				switch (adapter.getEntry(position).getId())
				{
					case CONTACT_COMMAND_CALL:
					{
						handleTestCall(false);

						break;
					}
					case CONTACT_COMMAND_VIDEO_CALL:
					{
						handleTestCall(true);

						break;
					}
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Test calls need a connected SIP session. They become echo calls over VoIP (3) or video (5);
	 * otherwise a connection-lost toast is shown.
	 */
	private void handleTestCall(boolean isVideo)
	{
		if (CallController.getInstance().isSipConnected())
		{
			makeEchoCall(getTestNumber(), isVideo ? 5 : 3);
		}
		else
		{
			Toast.makeText(activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each StringPair holds a test number first and a language tag second. Locales are walked in
	 * the user's priority order, and the first pair whose language matches wins. For example,
	 * locales [de-DE, en-US] with pairs [(n1,"en"), (n2,"de")] return n2, because German is
	 * checked first.
	 */
	private String getTestNumber()
	{
		ArrayList<StringPair> testNumbers = CallController.getInstance().getUCConfiguration().getTestNumbers();

		//Find the first paired value from the prioritized locale list.
		//If no match found, return the first item in a list.
		if (Build.VERSION.SDK_INT >= 24)
		{
			// LocaleList only exists from API 24. Older devices fall back to the single
			// Configuration.locale below.
			final LocaleList localeList = CallController.getInstance().getContext().getResources().getConfiguration().getLocales();

			for (int i = 0; i < localeList.size(); ++i)
			{
				final Locale locale = localeList.get(i);
				for (StringPair testNumber : testNumbers)
				{
					if (isLocaleMatch(testNumber, locale))
					{
						return testNumber.getFirst();
					}
				}
			}
		}
		else
		{
			final Locale locale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
			for (StringPair testNumber : testNumbers)
			{
				if (isLocaleMatch(testNumber, locale))
				{
					return testNumber.getFirst();
				}
			}
		}

		// With no configured test numbers this returns the empty string, which makeEchoCall then
		// dials.
		return testNumbers.isEmpty() ? "" : testNumbers.get(0).getFirst();
	}

	/**
	 * Compares the language part only, so a tag "en" matches both en-US and en-GB. Any exception
	 * from building the Locale, such as a null tag, counts as no match.
	 */
	private boolean isLocaleMatch(final StringPair testNumber, final Locale locale)
	{
		try
		{
			return new Locale(testNumber.getSecond()).getLanguage().equals(locale.getLanguage());
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private void makeVoiceCall(PhoneNumber number, boolean echoProtection)
	{
		// Reads the outgoing option setting at call time, so a change in settings affects the very
		// next call.
		int option = CallSettings.getInstance().getOutgoingCallOption();

		makeVoiceCall(number, option, echoProtection);
	}

	/**
	 * Main dispatcher, run in this order: FAC diversion, the dual-persona prompt for options 0 and
	 * 2, shouldMakeCall, then the switch. Codes outside 0-5 fall through the switch and do
	 * nothing. The chooser re-enters here with the option the user picked, so these checks run
	 * again on that choice.
	 */
	private void makeVoiceCall(final PhoneNumber number, int option, boolean echoProtection)
	{
		boolean isFACHandled = handleFACWhileInMobileCall(number, (option == 5 ? true : false));
		if (!isFACHandled)
		{
			CallController controller = CallController.getInstance();

			// The dual-persona prompt applies only to call-through and mobile, the two paths that
			// present the user's own or business line.
			if ((controller.getUCConfiguration().isDualPersonaEnabled()) &&
				(option == 2 || option == 0))
			{
				final CallSettings settings = CallSettings.getInstance();

				if (!TextUtils.isEmpty(settings.getOwnPhoneNumber()))
				{
					// Persona management value 3 means ask on every call. Other values skip the
					// prompt and dial normally below.
					if (AppSettings.getPersonaManagement() == 3)
					{
						//Ask which persona to call with.
						if (shouldMakeCall(number, echoProtection))
						{
							showDualPersonaAskDialog(number, option);
						}

						// Returns even when shouldMakeCall refused, so the switch below never
						// dials a second time.
						return;
					}
				}
				else
				{
					// A missing own number only produces this toast. The call still continues
					// through the normal dispatch below.
					Toast toast = Toast.makeText(activity, activity.getString(R.string.please_configure_my_telephone_number_to_use),
						Toast.LENGTH_LONG);
					toast.show();
				}
			}

			if (shouldMakeCall(number, echoProtection))
			{
				switch (option)
				{
					case 0:
					{
						handleCallThrough(number);

						break;
					}
					case 1:
					{
						handleCallBack(number);

						break;
					}
					case 2:
					{
						handleMobile(number);

						break;
					}
					case 3:
					{
						handleVoIP(number);

						break;
					}
					case 4:
					{
						handleAsk(number, false);

						break;
					}
					case 5:
					{
						makeVideoCall(number);

						break;
					}
				}
			}
		}
	}

	/**
	 * Marks the next VoIP call as an echo call before starting it. This bypasses both the FAC
	 * check and shouldMakeCall. Option codes other than 3 and 5 are ignored.
	 */
	private void makeEchoCall(String number, int option)
	{
		final PhoneNumber phoneNumber = new PhoneNumber(number, null, false);

		switch (option)
		{
			case 3:
			{
				CallController.getInstance().getVoipManager().setNextCallIsEcho();
				handleVoIP(phoneNumber);

				break;
			}
			case 5:
			{
				CallController.getInstance().getVoipManager().setNextCallIsEcho();
				makeVideoCall(phoneNumber);

				break;
			}
		}
	}

	/**
	 * While a native call is in progress and SIP is active, connected and VoIP-enabled, numbers
	 * starting with '#' or '*' are sent over VoIP instead. This skips shouldMakeCall. Returns true
	 * when it has taken the number, so callers must not dial it again.
	 */
	private boolean handleFACWhileInMobileCall(PhoneNumber number, boolean isVideo)
	{
		CallController controller = CallController.getInstance();
		if (controller.isSipActive() && controller.isSipConnected() && controller.getUCConfiguration().isVoipEnabled()
			&& controller.isNativeCallInProgress() && isFACNumber(number.number))
		{
			if (isVideo)
			{
				// The video path starts the task directly and skips makeVideoCall's permission
				// checks. The isFAC argument is always true on this path.
				new VoIPCallStartTask(true, number, isFACNumber(number.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				handleVoIP(number);
			}

			return true;
		}

		return false;
	}

	/**
	 * Examples: "*72" and "#31#" are true; "72*", an empty string and null are false.
	 */
	public static boolean isFACNumber(String number)
	{
		return (!TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*")));
	}

	public void makeVoicemailCall()
	{
		// Does nothing when no voicemail number is configured.
		String voicemail = CallController.getInstance().getUCConfiguration().getVoicemailNumber();

		if (!TextUtils.isEmpty(voicemail))
		{
			makeVoiceCall(voicemail);
		}
	}

	public void makeVideoCall(String number)
	{
		makeVideoCall(new PhoneNumber(number, null, false));
	}

	public void makeVideoCall(String number, CallAddress callAddress)
	{
		makeVideoCall(new PhoneNumber(number, callAddress, false));
	}

	/**
	 * The checks run in order: video permission, then whether VoIP is allowed on the current
	 * network, then FAC diversion, then shouldMakeCall. Only after all of them does the video task
	 * start. A failed check leaves just a toast; unlike handleVoIP, there is no fallback to the
	 * chooser.
	 */
	private void makeVideoCall(PhoneNumber number)
	{
		if (!PermissionChecks.hasVideoPermission())
		{
			String permissionAudio = activity.getString(R.string.permission_group_camera);
			String permissionVideo = activity.getString(R.string.permission_group_audio);

			ToastHelper.showToast(activity, String.format(activity.getString(R.string.permission_error),
				permissionAudio + ", " + permissionVideo));
		}
		else if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI())
		{
			ToastHelper.showToast(activity, activity.getString(R.string.voip_over_celluar_disabled));
		}
		else
		{
			boolean isFACHandled = handleFACWhileInMobileCall(number, true);
			if (!isFACHandled)
			{
				if (shouldMakeCall(number, false))
				{
					new VoIPCallStartTask(true, number, isFACNumber(number.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	private int getCallOptionForCallPullRetrieve()
	{
		// Replace the mobile call option with ASK for call pull / retrieve
		int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
		// For example, a setting of 2 becomes 4, while 3 stays 3.
		if (outgoingCallOption == 2)
		{
			outgoingCallOption = 4;
		}

		return outgoingCallOption;
	}

	/**
	 * Returns true in only two cases: a native call is active and the XSI call manager holds a
	 * call, or none of the blocking conditions apply. Every emergency branch returns false,
	 * because the emergency branch places or hands off the call itself. Branch order matters: the
	 * empty check, then the native call, then the SIP call limit, then emergency routing.
	 */
	private boolean shouldMakeCall(PhoneNumber number, boolean echoProtection)
	{
		CallController controller = CallController.getInstance();

		String numberToCall = number.number;

		// The localized "unknown" caller label is compared case-insensitively and treated the same
		// as an empty number.
		if (TextUtils.isEmpty(numberToCall) || numberToCall.equalsIgnoreCase(activity.getString(R.string.call_unknown)))
		{
			ToastHelper.showToast(activity, activity.getString(R.string.please_enter_number));
		}
		else if (controller.isNativeCallInProgress())
		{
			// During a native call a new call is allowed only if the XSI call manager has a call;
			// otherwise the limit toast is shown.
			if (controller.getXsiCallManager().hasCall())
			{
				return true;
			}
			else
			{
				ToastHelper.showToast(activity, activity.getString(R.string.maximum_number_of_calls_reached));
			}
		}
		else if (controller.getSipCallManager().hasTwoOrMoreCalls())
		{
			ToastHelper.showToast(activity, activity.getString(R.string.maximum_number_of_calls_reached));
		}
		else if (controller.getUCConfiguration().isEmergencyNumber(numberToCall) && !echoProtection)
		{
			// Emergency routing is decided in this order: VoIP first, native dialer if allowed,
			// VoIP fallback, the native dialer when it is configured as the dialer type, and
			// finally an alert dialog activity.
			if (controller.getUCConfiguration().isEmergencyVoipFirst())
			{
				tryToMakeVoIPCall(number);
			}
			else if (controller.canCallEmergencyNumbers())
			{
				Call911Manager.prepopulateNativeDialer(activity, numberToCall);
			}
			else if (controller.getUCConfiguration().isEmergencyVoipFallback())
			{
				tryToMakeVoIPCall(number);
			}
			else if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyDialerType()))
			{
				Call911Manager.prepopulateNativeDialer(activity, numberToCall);
			}
			else
			{
				Intent intent = new Intent(activity, DialogActivity.class);
				intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
				intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
				activity.startActivity(intent);
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Goes straight to handleVoIP without running shouldMakeCall again, so the emergency check is
	 * not repeated.
	 */
	private void tryToMakeVoIPCall(PhoneNumber number)
	{
		CallController controller = CallController.getInstance();

		if (controller.isSipConnected())
		{
			handleVoIP(number);
		}
		else
		{
			Toast toast = Toast.makeText(activity, R.string.connectionlost,
				Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Asks for the user's own number when it is unknown. A leading '1' gets a '+' prefix, for
	 * example "1234" becomes "+1234". The number is saved only if the configuration allows it,
	 * then call-through starts. Empty input starts nothing but still hides the keyboard.
	 */
	private void createOwnNumberDialog(final String numberToCall)
	{
		if (isActivityFinishing())
		{
			return;
		}

		final StyledEditText input = new StyledEditText(activity);

		input.setInputType(InputType.TYPE_CLASS_PHONE);

		int resId = R.string.phonenumber;

		input.setHint(resId);

		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams ownNumberParams =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int offset = UiUtils.getPixelOffset(activity,
			R.dimen.viewOffsetMedium);

		layout.setPadding(0, offset, 0, offset);
		layout.addView(input, ownNumberParams);

		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);

		builder.setTitle(R.string.text_please_input_number);
		builder.setCustomView(layout).setCancelable(true);
		builder.setPositiveButton(R.string.text_call,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String phoneNumber = input.getText().toString();

					if (!TextUtils.isEmpty(phoneNumber))
					{
						if(phoneNumber.charAt(0) == '1')
						{
							phoneNumber = '+' + String.valueOf(phoneNumber);
						}

						if(CallController.getInstance().getUCConfiguration().isOwnNumberStorable())
						{
							CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
						}

						new CallThroughTask(phoneNumber, numberToCall)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					UiUtils.hideKeyboard(activity, input);
				}
			});

		CustomDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Items are added in the order VoIP, video, call-back, call-through, mobile, and each item's
	 * id is its option code. A selection goes back through makeVoiceCall, so FAC diversion and
	 * validation run again; choosing video reaches makeVideoCall through case 5. The dialog is
	 * shown and dismissed through CallController's proximity-aware methods, both on item click and
	 * on cancel.
	 */
	private void handleAsk(PhoneNumber number, boolean isVideoCall)
	{
		if (isActivityFinishing())
		{
			return;
		}

		final ArrayList<ActionItem> items = new ArrayList<ActionItem>();

		CallSettings settings = CallSettings.getInstance();

		if (isVoIPCallOptionAvailable())
		{
			items.add(new ActionItem(activity.getString(R.string.callsettings_broadworks_option_voip),
				3));

			if (CallController.getInstance().isVideoEnabled())
			{
				String voicemail = CallController.getInstance().getUCConfiguration().getVoicemailNumber();

				// Video is offered only for the voicemail number or when the caller asked for
				// video.
				if ((!TextUtils.isEmpty(voicemail) && voicemail.equals(number.number)) || isVideoCall)
				{
					items.add(new ActionItem(activity.getString(R.string.contextmenu_videocall),
						5));
				}
			}
		}

		if (isCallBackCallOptionAvailable(settings))
		{
			items.add(new ActionItem(activity.getString(R.string.callsettings_broadworks_option_call_back),
				1));
		}

		if (isCallThroughCallOptionAvailable(number, settings))
		{
			items.add(new ActionItem(activity.getString(R.string.callsettings_broadworks_option_call_through),
				0));
		}

		if (isMobileCallOptionAvailable(number))
		{
			items.add(new ActionItem(activity.getString(R.string.callsettings_broadworks_option_mobile),
				2));
		}

		// Toasts and shows no dialog when every option is unavailable.
		if (items.isEmpty())
		{
			ToastHelper.showToast(activity, activity.getString(R.string.no_calling_options_available));

			return;
		}

		final ItemListAdapter adapter = new ItemListAdapter(activity, items);

		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity,
			R.color.CallContentBackground));
		listView.setAdapter(adapter);

		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);

		builder.setTitle(R.string.callsettings_broadworks_dialing_service_title)
			.setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside();

		final CustomDialog dialog = builder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				CallController.getInstance().dismissDialogWithProximityChange(dialog);

				int option = adapter.getEntry(position).getId();

				makeVoiceCall(number, option, false);
			}
		});

		DialogInterface.OnCancelListener callControllerCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				CallController.getInstance().dismissDialogWithProximityChange(dialog);
			}
		};
		dialog.setOnCancelListener(callControllerCancelListener);
		CallController.getInstance().showDialogWithProximityChange(dialog);
	}

	/**
	 * Mirrors handleAsk's availability checks, but lists video whenever VoIP is available and
	 * video is enabled, without the voicemail or video-request condition. Code 4 is never added.
	 */
	private ArrayList<Integer> getAvalableCallOptions(PhoneNumber number)
	{
		final ArrayList<Integer> callOptions = new ArrayList<Integer>();

		CallSettings settings = CallSettings.getInstance();

		if (isVoIPCallOptionAvailable())
		{
			callOptions.add(3);
			if (CallController.getInstance().isVideoEnabled())
			{
				callOptions.add(5);
			}
		}

		if (isCallBackCallOptionAvailable(settings))
		{
			callOptions.add(1);
		}

		if (isCallThroughCallOptionAvailable(number, settings))
		{
			callOptions.add(0);
		}

		if (isMobileCallOptionAvailable(number))
		{
			callOptions.add(2);
		}

		return callOptions;
	}

	/**
	 * All of these must hold: audio permission, SIP active, no native call, no XSI call, and VoIP
	 * enabled. It does not require SIP to be connected; VoIPCallStartTask checks that later.
	 */
	private boolean isVoIPCallOptionAvailable()
	{
		CallController controller = CallController.getInstance();

		return PermissionChecks.hasAudioPermission() && controller.isSipActive() && !controller.isNativeCallInProgress() &&
			!controller.getXsiCallManager().hasCall() && controller.getUCConfiguration().isVoipEnabled();
	}

	/**
	 * Requires phone permissions, a user setting that allows it, configuration support, and a
	 * number that is not a URL.
	 */
	private boolean isCallThroughCallOptionAvailable(PhoneNumber number, CallSettings settings)
	{
		CallController controller = CallController.getInstance();

		return PermissionChecks.hasPhonePermissions() && settings.canCallThrough() &&
			controller.getUCConfiguration().isCallThroughEnabled() && !number.isURL;
	}

	private boolean isCallBackCallOptionAvailable(CallSettings settings)
	{
		CallController controller = CallController.getInstance();

		return settings.canCallBack() && controller.getUCConfiguration().isCallBackEnabled();
	}

	/**
	 * Also excludes FAC codes, URLs and any active XSI call, in addition to device capability and
	 * configuration.
	 */
	private boolean isMobileCallOptionAvailable(PhoneNumber number)
	{
		CallController controller = CallController.getInstance();

		return hasMobileCapabilities() && !controller.getXsiCallManager().hasCall() && !isFACNumber(number.number) &&
			controller.getUCConfiguration().isMobileCallOptionEnabled() && !number.isURL;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio, so tablets without one never get
	 * the mobile option.
	 */
	private boolean hasMobileCapabilities()
	{
		CallController controller = CallController.getInstance();

		return PermissionChecks.hasPhonePermissions()
			&& ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
			&& controller.getUCConfiguration().isMobileEnabled();
	}

	/**
	 * After the permission and empty-number checks, a matching conference number is replaced by
	 * its combined dial string. The called party is then reduced to its user part with separators
	 * stripped. A stored own number is normalized with '+' before a leading '1' and the task
	 * starts; with no own number the user is prompted first.
	 */
	private void handleCallThrough(PhoneNumber number)
	{
		if (!PermissionChecks.hasPhonePermissions())
		{
			ToastHelper.showToast(activity, String.format(
				activity.getString(R.string.permission_error),
				activity.getString(R.string.permission_group_calls)));

			return;
		}

		CallSettings callSettings = CallSettings.getInstance();

		String phoneNumber = callSettings.getOwnPhoneNumber();
		String callNumber = number.number;

		if (TextUtils.isEmpty(callNumber))
		{
			ToastHelper.showToast(activity, activity.getString(R.string.call_establish_failure));
		}
		else
		{
			CallAddress conferenceData = number.conferenceData;

			// The combined string is built lazily when empty, and a trailing '#' is ensured so the
			// conference entry is terminated.
			if (conferenceData != null && conferenceData.matchesUri(callNumber))
			{
				callNumber = conferenceData.getCombined();
				if (TextUtils.isEmpty(callNumber))
				{
					conferenceData.buildCombined();
					callNumber = conferenceData.getCombined();
				}

				if (!callNumber.contains("#"))
				{
					callNumber += "#";
				}
			}

			String calledParty = PhoneNumberUtils.stripSeparators(UiUtils.getUserPart(callNumber));

			if (!TextUtils.isEmpty(phoneNumber))
			{
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

				if(phoneNumber.charAt(0) == '1')
				{
					phoneNumber = '+' + String.valueOf(phoneNumber);
				}

				new CallThroughTask(phoneNumber, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				createOwnNumberDialog(calledParty);
			}
		}
	}

	/**
	 * Without audio permission only a toast is shown. When VoIP is not allowed on the current
	 * network, the user is told and then offered the chooser instead.
	 */
	private void handleVoIP(PhoneNumber number)
	{
		if (!PermissionChecks.hasAudioPermission())
		{
			String permissionAudio = activity.getString(R.string.permission_group_camera);
			String permissionVideo = activity.getString(R.string.permission_group_audio);

			ToastHelper.showToast(activity, String.format(activity.getString(R.string.permission_error),
				permissionAudio + ", " + permissionVideo));
		}
		else if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI())
		{
			ToastHelper.showToast(activity, activity.getString(R.string.voip_over_celluar_disabled));

			handleAsk(number, false);
		}
		else
		{
			new VoIPCallStartTask(false, number, isFACNumber(number.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Item ids are 0 for business, 1 for personal and 2 for hidden. The hidden item appears only
	 * when cached call settings exist, are dirty for service 206, and the configuration allows it.
	 * A selection runs DualPersonaCallTask with the original call option, then closes the dialog.
	 */
	private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption)
	{
		if (isActivityFinishing())
		{
			return;
		}

		CallSettings settings = CallSettings.getInstance();

		ArrayList<ActionItem> items = new ArrayList<ActionItem>();

		//Add business number option always
		items.add(new ActionItem(String.format(activity.getString(R.string.dual_persona_business),
			CallController.getInstance().getBusinessPhoneNumber()), 0));

		//Add personal number option
		items.add(new ActionItem(String.format(activity.getString(R.string.dual_persona_personal),
			settings.getOwnPhoneNumber()), 1));

		//Add hidden number option when the calling id blocking service is available.
		CallSettings2 callSettings = CallController.getInstance().getCachedCallSettingsData();
		if (null != callSettings)
		{
			if (callSettings.isDirty(206) &&
				CallController.getInstance().getUCConfiguration().isHiddenNumberAvailable())
			{
				items.add(new ActionItem(activity.getString(R.string.dual_persona_hidden_number),
					2));
			}
		}

		final ItemListAdapter adapter = new ItemListAdapter(activity, items);

		ListView listView = new ListView(activity);
		listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
		listView.setAdapter(adapter);

		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);

		builder.setTitle(R.string.callsettings_dual_persona_dialog_title).setCustomView(listView).setCancelable(true)
			.setCanceledOnTouchOutside();

		final CustomDialog dialog = builder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				int option = adapter.getEntry(position).getId();

				// execute() uses AsyncTask's serial executor, unlike the other tasks here, which
				// use the thread pool.
				new DualPersonaCallTask(phoneNumber, callOption, option).execute();

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Substitutes conference data like call-through, turns semicolons into commas, reduces to the
	 * user part with separators stripped, and hands the result to the system dialer. A missing
	 * dialer activity produces a toast instead of a crash.
	 */
	private void handleMobile(PhoneNumber number)
	{
		if (!PermissionChecks.hasPhonePermissions())
		{
			ToastHelper.showToast(activity, String.format(
				activity.getString(R.string.permission_error),
				activity.getString(R.string.permission_group_calls)));

			return;
		}

		String phoneNumber = number.number;

		CallAddress conferenceData = number.conferenceData;

		if (conferenceData != null && conferenceData.matchesUri(phoneNumber))
		{
			phoneNumber = conferenceData.getCombined();

			if (TextUtils.isEmpty(phoneNumber))
			{
				conferenceData.buildCombined();
				phoneNumber = conferenceData.getCombined();
			}

			if (!phoneNumber.contains("#"))
			{
				phoneNumber += "#";
			}
		}

		// Semicolon-delimited segments are turned into comma form before separators are stripped.
		phoneNumber = phoneNumber.replace(";", ",");

		phoneNumber = PhoneNumberUtils.stripSeparators(UiUtils.getUserPart(phoneNumber));

		try
		{
			activity.startActivity(IntentFactory.createCallIntent(phoneNumber));
		}
		catch (ActivityNotFoundException e)
		{
			Toast toast = Toast.makeText(activity, R.string.callsettings_broadworks_mobility_mobile_error, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void handleCallBack(PhoneNumber number)
	{
		new CallBackTask(number).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * When the activity is finishing no dialog is created, and the field keeps its previous
	 * reference.
	 */
	private void showProgressDialog(int message)
	{
		if (isActivityFinishing())
		{
			return;
		}

		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(message));
		dialog.show();
	}

	/**
	 * Does nothing if no dialog was ever shown or it is already closed.
	 */
	private void dismissProgressDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/**
	 * Holder passed through the whole dispatch chain. conferenceData may be null, and isURL
	 * removes call-through and mobile from the available options.
	 */
	private static class PhoneNumber
	{
		private String number;
		private CallAddress conferenceData;
		private boolean isURL;

		public PhoneNumber(String number, CallAddress conferenceData, boolean isURL)
		{
			this.number = number;
			this.conferenceData = conferenceData;
			this.isURL = isURL;
		}
	}

	/**
	 * Shows a progress dialog while the call-back request runs, and reports the result by toast.
	 * The progress dialog is dismissed in onPostExecute whether or not the request succeeded.
	 */
	private class CallBackTask extends AsyncTask<Void, Void, Void>
	{
		private PhoneNumber phoneNumber;

		public CallBackTask(PhoneNumber phoneNumber)
		{
			this.phoneNumber = phoneNumber;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			showProgressDialog(R.string.callsettings_broadworks_mobility_callback_performing);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			CallController controller = CallController.getInstance();

			CallAddress conferenceData = phoneNumber.conferenceData;

			String callNumber = phoneNumber.number;

			if (conferenceData != null && conferenceData.matchesUri(callNumber))
			{
				// The conference's dial string is preferred; the combined string is built and used
				// only when that is empty.
				callNumber = conferenceData.toDialString();

				if (TextUtils.isEmpty(callNumber))
				{
					conferenceData.buildCombined();
					callNumber = conferenceData.getCombined();
				}
			}

			// Commas become semicolons so both delimiters split the same way. For example,
			// "100,22#,33#" yields called party "100", room id "22" and password "33" after the
			// trailing '#' is removed.
			callNumber = callNumber.replace(",", ";");

			String[] callNumbers = callNumber.split(";");

			if (callNumbers.length > 0)
			{
				String calledParty = callNumbers[0];
				String roomId = null;
				String roomPassword = null;

				if (callNumbers.length > 1)
				{
					roomId = callNumbers[1];

					if (!TextUtils.isEmpty(roomId) && roomId.endsWith("#"))
					{
						roomId = roomId.substring(0, roomId.length() - 1);
					}
				}
				if (callNumbers.length > 2)
				{
					roomPassword = callNumbers[2];

					if (!TextUtils.isEmpty(roomPassword) && roomPassword.endsWith("#"))
					{
						roomPassword = roomPassword.substring(0, roomPassword.length() - 1);
					}
				}

				// Addresses containing '@' are kept whole; anything else is reduced to its user
				// part with separators stripped.
				if (!calledParty.contains("@"))
				{
					calledParty = PhoneNumberUtils.stripSeparators(UiUtils.getUserPart(calledParty));
				}

				try
				{
					String type = "Other";

					// A room id without known conference data triggers a lookup, so the type can
					// choose between the two call-back services.
					if (conferenceData == null && !TextUtils.isEmpty(roomId))
					{
						conferenceData = CallController.getInstance().getConferenceData(calledParty, roomId, roomPassword);
					}

					if (conferenceData != null && !TextUtils.isEmpty(conferenceData.getType()))
					{
						type = conferenceData.getType();
					}

					// No room id means a plain call-back. A typed conference on a newer server
					// gets the room-aware service. Otherwise a plain call-back is placed and a
					// different toast tells the user the conference could not be joined that way.
					if (TextUtils.isEmpty(roomId))
					{
						controller.getXsiRequestManager().startCallbackService(calledParty);

						ToastHelper.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_success));
					}
					else if (!"Other".equalsIgnoreCase(type) && CallSettings.getInstance().isBroadWorksVersionAbove20())
					{
						controller.getXsiRequestManager().startNewCallbackService(calledParty, roomId, roomPassword,
							"UVS".equalsIgnoreCase(type));

						ToastHelper.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_success));
					}
					else
					{
						controller.getXsiRequestManager().startCallbackService(calledParty);

						ToastHelper.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
					}
				}
				catch (XsiException e)
				{
					ToastHelper.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_error));
				}
			}
			else
			{
				ToastHelper.showToast(activity, activity.getString(R.string.call_establish_failure));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			dismissProgressDialog();
		}
	}

	/**
	 * callingParty is the user's own number. calledParty may carry extra comma- or
	 * semicolon-separated segments after the number.
	 */
	private class CallThroughTask extends AsyncTask<Void, Void, Void>
	{
		private String callingParty;
		private String calledParty;

		public CallThroughTask(String callingParty, String calledParty)
		{
			this.callingParty = callingParty;
			this.calledParty = calledParty;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			showProgressDialog(R.string.callsettings_broadworks_mobility_callthrough_performing);
		}

		@Override
		protected Void doInBackground(Void... arguments)
		{
			try
			{
				CallController controller = CallController.getInstance();

				// Only the first segment is sent to the server, which returns a dial string for
				// the own/called pair. That string replaces the number in place, so trailing
				// segments survive. For example, "100,22#" with a returned "X" becomes "X,22#".
				calledParty = calledParty.replace(";", ",");

				String[] calledNumbers = calledParty.split(",");

				if (calledNumbers.length > 0)
				{
					String number = calledNumbers[0];

					String callEstablishUrl = controller.getXsiRequestManager().loadResource(callingParty, number);
					// Pattern.quote is needed because replaceFirst takes a regex, and characters
					// such as '+' or '*' in a number would otherwise act as regex operators.
					String newNumber = calledParty.replaceFirst(Pattern.quote(number), callEstablishUrl);

					try
					{
						activity.startActivity(IntentFactory.createCallIntent(newNumber));
					}
					catch (ActivityNotFoundException e)
					{
						ToastHelper.showToast(activity, activity.getString(R.string.feature_not_supported));
					}
				}
				else
				{
					ToastHelper.showToast(activity, activity.getString(R.string.call_establish_failure));
				}
			}
			catch (XsiException e)
			{
				ToastHelper.showToast(activity, activity.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			dismissProgressDialog();
		}
	}

	/**
	 * doInBackground only checks readiness and hands placement to a separate thread, so it
	 * returns, and the progress dialog closes, before the SIP call is actually placed. A false
	 * result produces the connection-lost toast in onPostExecute.
	 */
	private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean>
	{
		private PhoneNumber phoneNumber;
		private boolean isVideo;
		private boolean isFAC;

		public VoIPCallStartTask(boolean isVideo, PhoneNumber number, boolean isFAC)
		{
			phoneNumber = number;
			this.isVideo = isVideo;
			this.isFAC = isFAC;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			Logger2.logDebug(TAG, "VoIPCallStartTask::onPreExecute");

			showProgressDialog(R.string.please_wait);
		}

		@Override
		protected Boolean doInBackground(Void... arguments)
		{
			Logger2.logDebug(TAG, "VoIPCallStartTask::doInBackground");

			boolean connected = CallController.getInstance().isSipConnected();

			boolean isRegLessReady = CallController.getInstance().isRegLessReady();
			// A call may proceed either over a connected SIP session or when registration-less
			// calling is ready.
			if (connected || isRegLessReady)
			{
				new Thread("OnOutgoingCallThread")
				{
					@Override
					public void run()
					{
						Logger2.logDebug(TAG, "VoIPCallStartTask in OnOutgoingCallThread");

						SipCallManager callManager = CallController.getInstance().getSipCallManager();

						String callNumber = phoneNumber.number;
						// The UC contact flag is computed from the raw number before any
						// splitting.
						boolean ucMessaging = callManager.isUcContact(callNumber);

						CallAddress conferenceData = phoneNumber.conferenceData;

						// Numbers that match their conference data are dialed unchanged, with no
						// DTMF tones.
						if (conferenceData != null && conferenceData.matchesUri(callNumber))
						{
							callManager.placeCall(isVideo, callNumber, isFAC, new ArrayList<String>(), ucMessaging, callNumber);

							return;
						}

						String[] callNumbers = callNumber.replace(",", ";").split(";");

						if (callNumbers.length > 0)
						{
							String calledParty = callNumbers[0];
							String roomId = null;
							String roomPassword = null;

							if (callNumbers.length > 1)
							{
								roomId = callNumbers[1];

								if (!TextUtils.isEmpty(roomId) && roomId.endsWith("#"))
								{
									roomId = roomId.substring(0, roomId.length() - 1);
								}
							}
							if (callNumbers.length > 2)
							{
								roomPassword = callNumbers[2];

								if (!TextUtils.isEmpty(roomPassword) && roomPassword.endsWith("#"))
								{
									roomPassword = roomPassword.substring(0, roomPassword.length() - 1);
								}
							}

							// A looked-up conference with a type other than "Other" is dialed by
							// its URI instead of the number plus tones.
							if (conferenceData == null && !TextUtils.isEmpty(roomId))
							{
								conferenceData = CallController.getInstance().getConferenceData(calledParty, roomId, roomPassword);

								if (!"Other".equalsIgnoreCase(conferenceData.getType()))
								{
									callManager.placeCall(isVideo, conferenceData.toUri(), isFAC, new ArrayList<String>(),
										ucMessaging, conferenceData.toUri());

									return;
								}
							}

							ArrayList<String> dtmfs = new ArrayList<String>();

							// Room links are sent whole, as the existing comment says. Otherwise
							// each extra segment becomes a DTMF string ending in '#'. For example,
							// "100;22;33#" gives party "100" and tones ["22#", "33#"].
							if (callNumbers.length > 1 && callNumbers[1].contains("roomid="))
							{
								// Room links are dialled as a whole
								calledParty = callNumber;
							}
							else
							{
								for (int i = 1; i < callNumbers.length; i++)
								{
									String number = callNumbers[i];

									if (!number.endsWith("#"))
									{
										number += "#";
									}

									dtmfs.add(number);
								}
							}

							// An empty SIP URI stops the call with a failure toast.
							String publicIdentity = UiUtils.toSipUri(calledParty);

							if (TextUtils.isEmpty(publicIdentity))
							{
								ToastHelper.showToast(activity, activity.getString(R.string.call_establish_failure));
							}
							else
							{
								callManager.placeCall(isVideo, publicIdentity, isFAC, dtmfs, ucMessaging, callNumber);
							}
						}
						else
						{
							ToastHelper.showToast(activity, activity.getString(R.string.call_establish_failure));
						}
					}
				}.start();
			}

			return (connected || isRegLessReady);
		}

		@Override
		protected void onPostExecute(Boolean connected)
		{
			super.onPostExecute(connected);

			Logger2.logDebug(TAG, "VoIPCallStartTask::onPostExecute");

			dismissProgressDialog();

			if (!connected)
			{
				Toast toast = Toast.makeText(activity, R.string.connectionlost,
					Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Configures the caller identity on the server, then dials with the original option in
	 * onPostExecute. Id 2 enables service 206. Ids 0 and 1 look up the own number's mobile
	 * identity, disable service 206, and set the identity's calling-line-id flag true only for id
	 * 1.
	 */
	private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean>
	{
		private PhoneNumber phoneNumber;
		private int callOption;
		private int dualPersonaCallOption;
		private XsiClient xsiRequestManager;

		private DualPersonaCallTask(PhoneNumber phoneNumber, int callOption, int dualPersonaCallOption)
		{
			this.phoneNumber = phoneNumber;
			this.callOption = callOption;
			this.dualPersonaCallOption = dualPersonaCallOption;

			// The client is fetched on the UI thread when the task is constructed, not in the
			// background.
			xsiRequestManager = CallController.getInstance().getXsiRequestManager();
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog(R.string.please_wait);
		}

		@Override
		protected Boolean doInBackground(Void... arguments)
		{
			try
			{
				if (2 == dualPersonaCallOption)
				{
					//Enable hidden number.
					setEnabledCallingIdBlocking(true);
				}
				else
				{
					//Look up the mobile identity of the own phone number.
					final String businessIdentity = getMobileIdentityUrl(CallSettings.getInstance().getOwnPhoneNumber());

					// No identity was found, so no settings are changed. onPostExecute still dials
					// after showing its toast.
					if (TextUtils.isEmpty(businessIdentity))
					{
						return Boolean.FALSE;
					}

					//Disable hidden number and set whether the identity's calling line id is used.
					setEnabledCallingIdBlocking(false);
					xsiRequestManager.setIdentityCallingLineIdUsed(businessIdentity,
						1 == dualPersonaCallOption);
				}
			}
			catch (XsiException e)
			{
				//Only logged; the call is placed anyway.
				Logger2.logError(TAG, "Error while trying to configure dual persona call options.");
			}

			return Boolean.TRUE;
		}

		private void setEnabledCallingIdBlocking(boolean enable) throws XsiException
		{
			xsiRequestManager.updateServiceSettings(206,
				new CallForwarding(enable, null, false, -1));
		}

		@Override
		protected void onPostExecute(Boolean enable)
		{
			dismissProgressDialog();

			//No identity was found for the own phone number.
			if (!enable)
			{
				Toast toast = Toast.makeText(activity, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG);
				toast.show();
			}

			// The call always proceeds, whatever the result. makeVoiceCall only passes 0 or 2
			// here, though cases 1 and 3 are also routed.
			switch (callOption)
			{
				case 0:
					handleCallThrough(phoneNumber);
					break;
				case 1:
					handleCallBack(phoneNumber);
					break;
				case 2:
					handleMobile(phoneNumber);
					break;
				case 3:
					handleVoIP(phoneNumber);
					break;
			}
		}

		/**
		 * Returns the URI of the first mobile identity whose number matches, or "" when none
		 * matches. The caller treats "" as a failure.
		 */
		private String getMobileIdentityUrl(String identity) throws XsiException
		{
			for (MobileIdentity entry : xsiRequestManager.getMobileIdentities())
			{
				if (StringUtils.matches(entry.getNumber(), identity))
				{
					return entry.getUri();
				}
			}

			return "";
		}
	}
}
