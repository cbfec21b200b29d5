/*
 * Runs the troubleshooting screen: checkboxes for general logging, log-file writing, packet
 * logging and crash reporting, plus actions to email or delete logs. On create, and again on each
 * start, the stored UserPreferences values are pushed into the checkboxes and into the live
 * switches in Logger2 and AppSettings, so screen and loggers agree. A checkbox change writes
 * UserPreferences first and applies its side effects, then reconfigures application logging from
 * the stored flags. Turning file writing on may ask for the storage permission;
 * onRequestPermissionsResult turns the option back off if that is refused.
 */
package com.welmelin.android.common.ui.setting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belrito.android.common.activity.AppAlertDialog;
import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.common.settings.UserPreferences;
import com.belrito.android.helpers.AppInfo;
import com.belrito.android.support.CrashReporter;
import com.belrito.android.support.Logger2;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class TroubleshootingFragment extends PreferenceFragment implements
		OnPreferenceChangeListener {
	private static final String TAG = Logger2.getTag(TroubleshootingActivity.class);

	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The four checkboxes below are dereferenced without null checks, so the XML resource must
		// define all four keys.
		addPreferencesFromResource(R.xml.troubleshooting_settings);
		CheckBoxPreference logEnabledCheckbox = (CheckBoxPreference) findPreference("logs_enabled_checkbox");
		// The stored logging flag is applied to Logger2 right away, not only shown in the
		// checkbox.
		boolean readLogMode = UserPreferences.isLoggingEnabled();
		if (readLogMode) {
			Logger2.enableLogging();
		} else {
			Logger2.disableLogging();
		}
		logEnabledCheckbox.setChecked(readLogMode);
		logEnabledCheckbox.setOnPreferenceChangeListener(this);
		CheckBoxPreference logWriteEnabledCheckbox = (CheckBoxPreference) findPreference("logs_writing_enabled_checkbox");
		boolean writeLogMode = UserPreferences.isLogWritingEnabled();
		logWriteEnabledCheckbox.setChecked(writeLogMode);
		if (writeLogMode) {
			Logger2.enableFileLogging();
		} else {
			Logger2.disableFileLogging();
		}
		logWriteEnabledCheckbox.setOnPreferenceChangeListener(this);
		CheckBoxPreference packetLogEnabledCheckbox = (CheckBoxPreference) findPreference("packet_logs_enabled_checkbox");
		boolean enablePacketLog = UserPreferences.isPacketLoggingEnabled();
		packetLogEnabledCheckbox.setChecked(enablePacketLog);
		// The packet-logging flag is copied into AppSettings, which holds the setting the packet
		// logger acts on.
		AppSettings.setPacketLoggingEnabled(enablePacketLog);
		packetLogEnabledCheckbox.setOnPreferenceChangeListener(this);
		CheckBoxPreference crashReportingEnabledCheckbox = (CheckBoxPreference) findPreference("crash_reporting_enabled_checkbox");
		// For crash reporting only the checkbox is set here; CrashReporter itself is not touched
		// on create.
		crashReportingEnabledCheckbox.setChecked(UserPreferences.isCrashReportingEnabled());
		crashReportingEnabledCheckbox.setOnPreferenceChangeListener(this);
	}

	public final void onResume() {
		Logger2.info(TAG, "onResume()#started");
		super.onResume();
		ClientCommonApplication.getInstance().getActivityTracker().onActivityResumed();
		Logger2.info(TAG, "onResume()#finished");
	}

	public final void onStart() {
		super.onStart();
		CheckBoxPreference logEnabledCheckbox = (CheckBoxPreference) findPreference("logs_enabled_checkbox");
		// Stored state may have changed while the screen was stopped, so it is read again on each
		// start. File and packet logging are only applied when general logging is on.
		boolean readMode = UserPreferences.isLoggingEnabled();
		logEnabledCheckbox.setChecked(readMode);
		if (readMode) {
			Logger2.enableLogging();
			CheckBoxPreference logWriteEnabledCheckbox = (CheckBoxPreference) findPreference("logs_writing_enabled_checkbox");
			boolean writeMode = UserPreferences.isLogWritingEnabled();
			logWriteEnabledCheckbox.setChecked(writeMode);
			if (writeMode) {
				Logger2.enableFileLogging();
			} else {
				Logger2.disableFileLogging();
			}
			CheckBoxPreference packetLogEnabledCheckbox = (CheckBoxPreference) findPreference("packet_logs_enabled_checkbox");
			boolean enablePacketLog = UserPreferences.isPacketLoggingEnabled();
			packetLogEnabledCheckbox.setChecked(enablePacketLog);
			AppSettings.setPacketLoggingEnabled(enablePacketLog);
			// Returning here skips the switch-off block below, which runs only when general
			// logging is off. That block disables the loggers but leaves the two dependent
			// checkboxes as they are.
			return;
		}
		Logger2.disableLogging();
		Logger2.disableFileLogging();
		AppSettings.setPacketLoggingEnabled(false);
	}

	public final void onStop() {
		ClientCommonApplication.getInstance().onScreenStopped();
		super.onStop();
	}

	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if ("logs_enabled_checkbox".equals(key)) {
			// Turning general logging either on or off clears both dependent options in stored
			// preferences, in their checkboxes and in AppSettings. After enabling logging, file
			// and packet logging must be turned on again.
			UserPreferences.setLoggingEnabled(((Boolean) newValue).booleanValue());
			UserPreferences.setPacketLoggingEnabled(false);
			UserPreferences.setLogWritingEnabled(false);
			CheckBoxPreference logWriteEnabledCheckbox = (CheckBoxPreference) findPreference("logs_writing_enabled_checkbox");
			if (logWriteEnabledCheckbox != null) {
				logWriteEnabledCheckbox.setChecked(false);
			}
			CheckBoxPreference packetLogEnabledCheckbox = (CheckBoxPreference) findPreference("packet_logs_enabled_checkbox");
			if (packetLogEnabledCheckbox != null) {
				packetLogEnabledCheckbox.setChecked(false);
			}
			AppSettings.setPacketLoggingEnabled(false);
		} else if ("packet_logs_enabled_checkbox".equals(key)) {
			boolean readMode = ((Boolean) newValue).booleanValue();
			// The new checkbox state goes both to storage and to the live packet-logging setting.
			UserPreferences.setPacketLoggingEnabled(readMode);
			AppSettings.setPacketLoggingEnabled(readMode);
		} else if ("logs_writing_enabled_checkbox".equals(key)) {
			// The flag is stored before the permission is known; a refusal is undone later in
			// onRequestPermissionsResult.
			UserPreferences.setLogWritingEnabled(((Boolean) newValue).booleanValue());
			// Writing logs to a file needs the storage permission; 102 is its request code.
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
				// If a rationale should be shown, a dialog that cannot be cancelled explains the
				// need first, and the request is made only from its OK button. Otherwise the
				// permission is requested directly.
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AppAlertDialog.Builder dialogBuilder = new AppAlertDialog.Builder(
							getActivity());
					dialogBuilder
							.setTitle(getString(R.string.permission_message_title))
							.setMessage(String.format(
									getString(R.string.permission_message_body),
									getString(R.string.permission_group_storage)))
							.setPositiveButton(R.string.call_ok,
									new OnClickListener() {
										public final void onClick(
												DialogInterface dialogInterface,
												int which) {
											ActivityCompat
													.requestPermissions(
															getActivity(),
															new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
															102);
											dialogInterface.dismiss();
										}
									}).setCancelable(false).create().show();
				} else {
					ActivityCompat.requestPermissions(getActivity(),
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							102);
				}
			}
		} else if ("crash_reporting_enabled_checkbox".equals(key)) {
			boolean readMode = ((Boolean) newValue).booleanValue();
			// CrashReporter follows the checkbox whatever the config says. Crashlytics is started
			// only when enabling, and an info dialog appears only when disabling, both skipped if
			// crashlyticsDisabled is set.
			UserPreferences.setCrashReportingEnabled(readMode);
			CrashReporter.getInstance().setEnabled(readMode);
			if (!AppConfig.crashlyticsDisabled) {
				if (readMode) {
					Fabric.with(getActivity(),
							new Crashlytics());
				} else {
					AppAlertDialog.Builder dialogBuilder = new AppAlertDialog.Builder(
							getActivity());
					dialogBuilder
							.setTitle(getString(R.string.pref_crash_reporting));
					dialogBuilder
							.setMessage(getString(R.string.crash_reporting_is_turned_off));
					dialogBuilder
							.setPositiveButton(R.string.call_ok, new OnClickListener() {
								public final void onClick(
										DialogInterface dialogInterface,
										int which) {
									dialogInterface.dismiss();
								}
							});
					dialogBuilder.create().show();
				}
			}
		}
		// This runs after every change and reads the stored flags, not newValue. For example,
		// logging on with writing off calls configureLogging(true, false, versionName). If the
		// version lookup fails, the stack trace is printed and logging is not reconfigured.
		if (UserPreferences.isLoggingEnabled()) {
			try {
				ClientCommonApplication.getInstance()
						.configureLogging(true, UserPreferences.isLogWritingEnabled(),
								getActivity()
										.getPackageManager()
										.getPackageInfo(
												getActivity()
														.getPackageName(), 0).versionName);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			ClientCommonApplication.getInstance().configureLogging(false, false, "");
		}
		// Returning true lets the framework store the new checkbox state.
		return true;
	}

	public final void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as a refusal. The
		// stored option and its checkbox are cleared, while a grant applies the stored
		// file-writing flag to Logger2.
		if (requestCode == 102) {
			if (grantResults.length <= 0 || grantResults[0] != 0) {
				UserPreferences.setLogWritingEnabled(false);
				((CheckBoxPreference) findPreference("logs_writing_enabled_checkbox")).setChecked(false);
			} else if (UserPreferences.isLogWritingEnabled()) {
				Logger2.enableFileLogging();
			} else {
				Logger2.disableFileLogging();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Only the two log actions report the click as handled; the call-quality checkbox still
		// returns false, so the framework handles its toggle as usual.
		boolean handled = false;
		String key = preference.getKey();
		if ("email_logs".equals(key)) {
			try {
				// The log archive is attached as a zip through FileProvider, with the account_type
				// string as the provider authority. The chooser lets the user pick the mail app.
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("application/zip");
				// A recipient is added only when a support address is configured.
				if (!TextUtils.isEmpty(AppConfig.supportEmail)) {
					intent.putExtra("android.intent.extra.EMAIL",
							new String[] { AppConfig.supportEmail });
				}
				String subject;
				// If building the detailed subject throws for any reason, the plain subject string
				// is used instead, so the email can still be sent.
				try {
					subject = getString(
							R.string.log_report_email_subject,
							getString(R.string.app_name),
							new StringBuilder().append(Build.MODEL).append(" ")
									.append(Build.VERSION.RELEASE).toString(),
							AppInfo.getVersionInfo(getActivity()));
				} catch (Exception e) {
					subject = getString(R.string.log_report_email_subject);
				}
				intent.putExtra("android.intent.extra.SUBJECT", subject);
				intent.putExtra("android.intent.extra.TEXT",
						getString(R.string.log_report_email_body));
				intent.addFlags(1);
				intent.putExtra(
						"android.intent.extra.STREAM",
						FileProvider.getUriForFile(getActivity(),
								getString(R.string.account_type), Logger2.getLogArchive()));
				startActivity(Intent.createChooser(
						intent,
						getString(R.string.send_mail_chooser_text)));
			} catch (FileNotFoundException e) {
				// When no log archive file is found, a toast is shown instead of the chooser.
				Toast.makeText(getActivity(), R.string.no_log_file, 0).show();
			}
			handled = true;
		} else if ("delete_logs".equals(key)) {
			// Logs are deleted only from the confirm button; cancelling or dismissing the dialog
			// keeps them.
			AppAlertDialog.Builder dialogBuilder = new AppAlertDialog.Builder(
					getActivity());
			dialogBuilder.setMessage(R.string.clear_all_logs_question_mark);
			dialogBuilder.setPositiveButton(R.string.clear_logs, new OnClickListener() {
				public final void onClick(DialogInterface dialogInterface,
						int which) {
					Logger2.deleteLogs();
					Toast.makeText(getActivity(),
							R.string.logs_deleted, 0).show();
					dialogInterface.dismiss();
				}
			});
			dialogBuilder.setNegativeButton(R.string.call_cancel,
					new OnClickListener() {
						public final void onClick(
								DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					});
			dialogBuilder.setCancelable(true);
			dialogBuilder.setDestructive();
			dialogBuilder.create().show();
			handled = true;
		} else if ("call_quality_info_enabled_checkbox".equals(key)
				&& (preference instanceof CheckBoxPreference)) {
			// The checkbox state at the time of the click is what gets stored.
			UserPreferences.setCallQualityInfoEnabled(((CheckBoxPreference) preference).isChecked());
		}
		return handled;
	}
}
