/*
 * Builds the main settings screen from the settings XML and then prunes it. Entries are removed
 * according to app configuration, feature flags and managed mode, and the three contact-name lists
 * get their choices and current values filled in. Changes to the name lists and to the
 * remember-password checkbox come back through onPreferenceChange, which writes them to
 * UserPreferences; a name-list change then clears and rebuilds the whole screen through
 * reloadView. Clicks on help, troubleshooting and about open other screens, and onStart re-syncs
 * the remember-password checkbox from stored state.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.activity.AboutActivity;
import com.belrito.android.common.account.DeviceIdHelper;
import com.belrito.android.common.preference.ListPreference;
import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.settings.CommonPreferences;
import com.belrito.android.common.config.AppSettings;
import com.belrito.android.common.settings.UserPreferences;
import com.belrito.android.support.CrashReporter;
import com.belrito.android.support.Logger2;
import com.belrito.android.helpers.ArrayUtils;
import com.welmelin.android.common.help.HelpLauncher;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class PreferencesFragment extends PreferenceFragment implements OnPreferenceChangeListener {
	private static final String TAG = Logger2.getTag(PreferencesActivity.class);
	public static String CREDENTIALS_CHANGED_RESULT = "CREDENTIALS_CHANGED_RESULT";
	public static int CREDENTIALS_NOT_CHANGED = 0;
	public static int CREDENTIALS_CHANGED = 1;

	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// initView assumes an empty screen; reloadView empties it with removeAll before calling
		// initView again.
		initView();
	}

	public final void onResume() {
		Logger2.info(TAG, "onResume()#started");
		super.onResume();
		// Each return to the foreground is reported to the application's activity tracker, paired
		// with onScreenStopped in onStop.
		ClientCommonApplication.getInstance().getActivityTracker().onActivityResumed();
		Logger2.info(TAG, "onResume()#finished");
	}

	public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Logger2.debug(TAG, "onPreferenceTreeClick()#started");
		// Matching is by key only, and any other key falls through. Returning false leaves the
		// click to the framework's default handling.
		if (preference.getKey().equals("help")) {
			HelpLauncher.showHelp(getActivity());
		} else if (preference.getKey().equals("troubleshooting")) {
			startActivity(new Intent(getActivity(), TroubleshootingActivity.class));
		} else if (preference.getKey().equals("about")) {
			startActivity(new Intent(getActivity(), AboutActivity.class));
		}
		Logger2.debug(TAG, "onPreferenceTreeClick()#finished");
		return false;
	}

	/**
	 * Only preferences that initView registered with this fragment as listener reach here.
	 * Returning true lets the framework store newValue and update the widget.
	 */
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		Logger2.debug(TAG, "onPreferenceChange()#started");
		if (preference != null) {
			String username;
			String password;
			if (preference.getKey().equals("remember_password_checkbox")) {
				// A checkbox preference delivers its new state as a Boolean.
				Boolean rememberPassword = (Boolean) newValue;
				UserPreferences.setRememberPassword(rememberPassword.booleanValue());
				username = UserPreferences.getUsername();
				password = UserPreferences.getPassword();
				// The stored username and password are saved again together with the new flag, so
				// the credential store follows the checkbox.
				ClientCommonApplication.getInstance().getCredentialStore().saveCredentials(username, password, rememberPassword.booleanValue());
			} else if (preference.getKey().equals("name_display_order")) {
				UserPreferences.setNameDisplayOrder((String) newValue);
				// UserPreferences is written before the rebuild, so initView reads the new value
				// and shows it as the summary, even though the framework only stores newValue
				// after this method returns.
				reloadView();
			} else if (preference.getKey().equals("name_sort_order")) {
				UserPreferences.setNameSortOrder((String) newValue);
				reloadView();
			} else if (preference.getKey().equals("short_name")) {
				UserPreferences.setShortNameFormat((String) newValue);
				reloadView();
			}
		} else {
			Logger2.debug(TAG, "onPreferenceChange()#preference=null");
		}
		Logger2.debug(TAG, "onPreferenceChange()#finished");
		return true;
	}

	private void reloadView() {
		// Without removeAll, addPreferencesFromResource in initView would add a second copy of
		// every entry to the screen.
		getPreferenceScreen().removeAll();
		Activity activity = getActivity();
		if (activity instanceof AppCompatActivity) {
			ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setTitle(R.string.preferences);
			}
		}
		initView();
	}

	private void initView() {
		Logger2.debug(TAG, "initView()#started");
		addPreferencesFromResource(R.xml.settings);
		// When troubleshooting is disabled, its entry is removed. Every diagnostic option is also
		// forced off, in both stored preferences and the live loggers, on each build of this
		// screen.
		if (AppConfig.troubleshootingDisabled) {
			Preference troubleshooting = findPreference("troubleshooting");
			if (troubleshooting != null) {
				getPreferenceScreen().removePreference(troubleshooting);
			}
			UserPreferences.setLoggingEnabled(false);
			UserPreferences.setPacketLoggingEnabled(false);
			UserPreferences.setLogWritingEnabled(false);
			UserPreferences.setCrashReportingEnabled(false);
			UserPreferences.setCallQualityInfoEnabled(false);
			Logger2.disableLogging();
			Logger2.disableFileLogging();
			AppSettings.setPacketLoggingEnabled(false);
			CrashReporter.getInstance().setEnabled(false);
			ClientCommonApplication.getInstance().configureLogging(false, false, "");
		}
		PreferenceCategory contacts = (PreferenceCategory) getPreferenceScreen()
				.findPreference("contacts");
		// The feature config decides which of the three contact-name lists stay visible.
		CommonPreferences commonPreferences = ClientCommonApplication.getInstance().getFeatureConfig();
		ListPreference nameDisplayOrderPref = (ListPreference) findPreference("name_display_order");
		if (!commonPreferences.isNameDisplayOrderEnabled()) {
			contacts.removePreference(nameDisplayOrderPref);
		} else if (nameDisplayOrderPref != null) {
			// Labels and stored values are paired by position: index 0 pairs the first_name_first
			// label with "first", and index 1 pairs last_name_first with "last".
			CharSequence[] orderEntryArray = new CharSequence[] {
					getString(R.string.first_name_first),
					getString(R.string.last_name_first) };
			CharSequence[] orderEntryValueArray = new CharSequence[] {
					"first", "last" };
			nameDisplayOrderPref.setOnPreferenceChangeListener(this);
			nameDisplayOrderPref.setEntries(orderEntryArray);
			nameDisplayOrderPref.setEntryValues(orderEntryValueArray);
			String nameDisplayOrder = UserPreferences.getNameDisplayOrder();
			// A stored value of "last" gives i = 1, so setValueIndex(1) selects it and the summary
			// becomes the last_name_first label. If i is negative, the list keeps the value and
			// summary from the XML.
			int i = ArrayUtils.indexOf(
					orderEntryValueArray, nameDisplayOrder);
			if (i >= 0) {
				nameDisplayOrderPref.setValueIndex(i);
				nameDisplayOrderPref.setSummary(nameDisplayOrderPref.getEntry());
			}
			// The stored value is logged next to the value the list ended with and its index, so a
			// mismatch shows up in the log.
			Logger2.debug(TAG, "NameDisplayOrder= " + nameDisplayOrder + ";value="
					+ nameDisplayOrderPref.getValue() + ";index=" + i);
		}
		ListPreference nameSortOrderPref = (ListPreference) findPreference("name_sort_order");
		if (!commonPreferences.isNameSortOrderEnabled()) {
			contacts.removePreference(nameSortOrderPref);
		} else if (nameSortOrderPref != null) {
			// Same pairing scheme as the display-order list: "first" and "last" map to the two
			// sort labels.
			CharSequence[] sortOrderEntryArray = new CharSequence[] {
					getString(R.string.sort_first_name),
					getString(R.string.sort_last_name) };
			CharSequence[] sortOrderEntryValueArray = new CharSequence[] {
					"first", "last" };
			nameSortOrderPref.setOnPreferenceChangeListener(this);
			nameSortOrderPref.setEntries(sortOrderEntryArray);
			nameSortOrderPref.setEntryValues(sortOrderEntryValueArray);
			String nameSortOrder = UserPreferences.getNameSortOrder();
			int i = ArrayUtils.indexOf(
					sortOrderEntryValueArray, nameSortOrder);
			if (i >= 0) {
				nameSortOrderPref.setValueIndex(i);
				nameSortOrderPref.setSummary(nameSortOrderPref.getEntry());
			}
			Logger2.debug(TAG, "NameSortOrder= " + nameSortOrder + ";value="
					+ nameSortOrderPref.getValue() + ";index=" + i);
		}
		ListPreference shortNamePref = (ListPreference) findPreference("short_name");
		if (!commonPreferences.isShortNameEnabled()) {
			contacts.removePreference(shortNamePref);
		} else if (shortNamePref != null) {
			// Five labels match the five values by position; a stored "lastonly" gives index 4 and
			// shows the lastonly label as summary.
			CharSequence[] shortNameEntryArray = new CharSequence[] {
					getString(R.string.fullname),
					getString(R.string.firstinit),
					getString(R.string.lastinit),
					getString(R.string.firstonly),
					getString(R.string.lastonly) };
			CharSequence[] shortNameEntryValueArray = new CharSequence[] {
					"fullname", "firstinit", "lastinit", "firstonly", "lastonly" };
			shortNamePref.setOnPreferenceChangeListener(this);
			shortNamePref.setEntries(shortNameEntryArray);
			shortNamePref.setEntryValues(shortNameEntryValueArray);
			String shortNameOrder = UserPreferences.getShortNameFormat();
			int i = ArrayUtils.indexOf(
					shortNameEntryValueArray, shortNameOrder);
			if (i >= 0) {
				shortNamePref.setValueIndex(i);
				shortNamePref.setSummary(shortNamePref.getEntry());
			}
			Logger2.debug(TAG, "ShortNameOrder= " + shortNameOrder + ";value="
					+ shortNamePref.getValue() + ";index=" + i);
		}
		// Once every list in it has been removed, the category goes too, so no empty heading
		// remains.
		if (contacts.getPreferenceCount() == 0) {
			getPreferenceScreen().removePreference(contacts);
		}
		Preference devicePreference = findPreference("device_id");
		if (devicePreference != null) {
			// The device id is shown as the summary only when configuration allows it; otherwise
			// the entry is removed.
			if (AppConfig.showDeviceId) {
				devicePreference.setSummary(DeviceIdHelper.getDeviceId(getActivity()));
			} else {
				getPreferenceScreen().removePreference(devicePreference);
			}
		}
		CheckBoxPreference rememberPasswordPref = (CheckBoxPreference) findPreference("remember_password_checkbox");
		// The checkbox stays, with this fragment as listener, only when remembering is allowed,
		// the stored setting equals -1 and the app is in managed mode. In every other case it is
		// removed.
		if (AppConfig.rememberPasswordAllowed && UserPreferences.getRememberPasswordSetting() == -1) {
			if (rememberPasswordPref != null) {
				if (ClientCommonApplication.getInstance().isManagedMode()) {
					rememberPasswordPref.setOnPreferenceChangeListener(this);
				} else {
					getPreferenceScreen().removePreference(rememberPasswordPref);
				}
			} else {
				Logger2.debug(TAG, "initView()#rememberPassword=null");
			}
		} else if (rememberPasswordPref != null) {
			getPreferenceScreen().removePreference(rememberPasswordPref);
		}
		// Managed mode hides the about entry. Help is hidden when there is no help URL or in
		// managed mode.
		if (ClientCommonApplication.getInstance().isManagedMode()) {
			Preference aboutPref = findPreference("about");
			getPreferenceScreen().removePreference(aboutPref);
		}
		if (TextUtils.isEmpty(UserPreferences.getHelpUrl())
				|| ClientCommonApplication.getInstance().isManagedMode()) {
			Preference helpPref = findPreference("help");
			getPreferenceScreen().removePreference(helpPref);
		}
		Logger2.debug(TAG, "initView()#finished");
	}

	public final void onConfigurationChanged(Configuration configuration) {
		// Only the locale is logged here; the screen is not rebuilt on a configuration change.
		Logger2.verbose(TAG, "locale=" + configuration.locale);
		super.onConfigurationChanged(configuration);
	}

	public final void onStart() {
		super.onStart();
		Logger2.debug(TAG, "getPrefs()#started");
		// Sets the checkbox from UserPreferences each time the fragment starts, not only when the
		// screen was built.
		CheckBoxPreference rememberPasswordPref = (CheckBoxPreference) findPreference(
				"remember_password_checkbox");
		if (rememberPasswordPref != null) {
			rememberPasswordPref.setChecked(UserPreferences.isRememberPassword());
		}
		Logger2.debug(TAG, "getPrefs()#finished");
	}

	public final void onStop() {
		// The application is told the screen stopped before the framework's own stop handling.
		ClientCommonApplication.getInstance().onScreenStopped();
		super.onStop();
	}
}
