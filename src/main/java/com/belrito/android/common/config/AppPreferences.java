/*
 * Persists the app's settings in the default SharedPreferences through static getters and setters,
 * most of which read or write one key with a fixed default. The larger part is a session-restore
 * bundle: storeRestoreInfo encrypts the XSI URL, actions path, password and an optional retrieve
 * code into "restore_" keys, then writes an encrypted configuration file and a call-settings file
 * whose names start with the username. restoreSession, readStoredConfig and readStoredCallSettings
 * read that bundle back, and clearRestoreInfo blanks the keys and deletes both files. The stored
 * "restore_user" value ties these together, because file names and every encrypt or decrypt call
 * depend on it. A few keys are made per user by prefixing a username, and the methods near the end
 * forward to the same preferences under other names.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.account.LoginMenu;
import com.belrito.android.common.callfeatures.PhoneIdentity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.f.CryptoUtil;
import com.belrito.xmpp.android.conference.AccountManager2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Every member is static and works on the context inherited through AppSettings. Writes use
 * apply(), which updates the in-memory preference store at once and saves to disk in the
 * background, so a read right after a write in the same process sees the new value.
 */
public class AppPreferences extends AppSettings
{
    private static final String TAG = "com.belrito.android.common.d.j";

    /**
     * Held only in memory, so it is null after process start until setSessionPassword or
     * restoreSession fills it; getXsiPassword hands out this value.
     */
    private static String sessionPassword;

    // one time welcome dialog
    public static void dismissOneTimeWelcomeDialog()
    {
        // Only this method writes the welcome flag, and it writes false; shouldShowWelcomeDialog
        // defaults to true, so the dialog shows until this runs once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("one_time_welcome_dialog", false).apply();
    }

    public static void setOneTimeConfirmationDialog(boolean value)
    {
        // Unlike the welcome flag, this flag can be set back to true, which makes
        // shouldShowConfirmationDialog report true again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("one_time_confirmation_dialog", value).apply();
    }

    public static boolean shouldShowWelcomeDialog()
    {
        // True on a fresh install, because the key does not exist yet.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("one_time_welcome_dialog", true);
    }

    public static boolean shouldShowConfirmationDialog()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("one_time_confirmation_dialog", true);
    }

    // remember password
    public static void setRememberPassword(boolean remember)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("remember_password", remember).apply();
    }

    // logged in
    public static void setLoggedIn(boolean loggedIn)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_logged_in", loggedIn)
                .apply();
    }

    public static boolean isRememberPassword()
    {
        // False unless setRememberPassword(true) has been called; storeRestoreInfo copies this
        // value into the restore bundle.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("remember_password", false);
    }

    public static boolean isLoggedIn()
    {
        // False when the key was never written, so a new install counts as logged out.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_logged_in", false);
    }

    public static void setLastLoggedInUser(String user)
    {
        // remember default username
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("last_logged_in_user", user).apply();
    }

    /**
     * Returns "" when no user was stored; lastDialedNumberKey and getXsiUser both rely on this
     * value.
     */
    public static String getLastLoggedInUser()
    {
        // remember default username
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("last_logged_in_user", "");
    }

    public static void setLastSsoIdpName(String ssoIdpName)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("last_sso_idp_name", ssoIdpName).apply();
    }

    public static String getLastSsoIdpName()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("last_sso_idp_name", "");
    }

    public static void setSessionPassword(String sessionPassword)
    {
        AppPreferences.sessionPassword = sessionPassword;
    }

    public static String getSessionPassword()
    {
        return sessionPassword;
    }

    public static void setLastDialedNumber(String dialedNumber)
    {
        // The key depends on whoever is the last logged-in user at call time, so
        // setLastLoggedInUser must run first; for user "u1" the key is "u1_last_dialed_number",
        // and a later user change points reads at a different key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(lastDialedNumberKey(), dialedNumber)
                .apply();
    }

    public static String getLastDialedNumber()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(lastDialedNumberKey(), "");
    }

    private static String lastDialedNumberKey()
    {
        return getLastLoggedInUser() + "_last_dialed_number";
    }

    public static void setXsiUrl(String xsiUrl)
    {
        Logger2.e(TAG, "setXsiURL " + xsiUrl);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("xsi_url", xsiUrl).apply();

    }

    public static String getXsiUrl()
    {
        String xsiUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_url",
                "");
        Logger2.e(TAG, "getXsiUrl " + xsiUrl);
        return xsiUrl;
    }

    public static String getXsiDomain()
    {
        // When no domain was saved, the ResourceConfig default contact domain is returned instead
        // of "".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_domain",
                ResourceConfig.defaultContactDomain);
    }

    public static void setXsiDomain(String xsiDomain)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("xsi_domain", xsiDomain).apply();
    }

    public static void setXsiActionsPath(String xsiActionsPath)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("xsi_actions_path", xsiActionsPath).apply();
    }

    /**
     * Private because callers are meant to use resolveActionsPath; storeRestoreInfo saves this raw
     * stored value, so an empty stored path is saved as an empty encrypted value.
     */
    private static String getXsiActionsPath()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_actions_path",
                "");
    }

    /********************************************************************************************
     * XSI URL and XSI Actions path resolution logic
     ********************************************************************************************/

    public static String resolveXsiUrl()
    {
        String xsiUrl = getXsiUrl();

        // Single-region mode is checked before the stored URL, so in that mode the stored URL is
        // ignored and the first menu item's phone number is returned. get(0) needs at least one
        // menu item whenever isSingleRegion is true, or it throws.
        if (LoginMenu.isSingleRegion())
        {
            List<PhoneIdentity> allPhones = LoginMenu.getMenuItems();
            xsiUrl = allPhones.get(0).getPhoneNumber();
            return xsiUrl;
        }

        // TextUtils.isEmpty also treats null as empty, so this method returns "" rather than null
        // when nothing usable is stored.
        if (!TextUtils.isEmpty(xsiUrl))
        {
            return xsiUrl;
        }
        else
        {
            return "";
        }
    }

    public static String resolveActionsPath()
    {
        String actionsPath = getXsiActionsPath();

        // a stored actions path takes precedence
        if (!TextUtils.isEmpty(actionsPath))
        {
            return actionsPath;
        }
        else if (LoginMenu.isSingleRegion())
        {
            List<PhoneIdentity> allPhones = LoginMenu.getMenuItems();
            actionsPath = allPhones.get(0).getExtension();
            return actionsPath;
        }
        else
        {
            return "";
        }
    }

    // restore information: url, user and password must all be stored
    public static boolean hasRestoreInfo()
    {
        Logger2.e("RESTORE", "checking restoreInfo");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only presence is tested: the URL and password are encrypted text, so this can return
        // true even when restoreSession later fails to decrypt them. After clearRestoreInfo all
        // three values are "", so it returns false.
        return !(TextUtils.isEmpty(prefs.getString("restore_url", "")) ||
                TextUtils.isEmpty(prefs.getString("restore_user", "")) ||
                TextUtils.isEmpty(prefs.getString("restore_pass", "")));
    }

    /**
     * The current username from CallController is both the key material for every CryptoUtil call
     * and the file name prefix, so restoreSession and the read methods must decrypt with the same
     * username that was saved here.
     */
    public static void storeRestoreInfo(String config, CallSettings2 callSettings)
    {
        Logger2.e("RESTORE", "storing restoreInfo");

        // Get credentials
        String username = CallController.getInstance().getCurrentUsername();

        // Store in shared preferences
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The URL saved is the resolved one, so in single-region mode it is the first menu item's
        // phone number rather than the stored xsi_url.
        prefsEditor.putString("restore_url",
                CryptoUtil.encrypt(context, username, resolveXsiUrl()));
        prefsEditor.putString("restore_action_path",
                CryptoUtil.encrypt(context, username, getXsiActionsPath()));
        prefsEditor.putString("restore_user", username);
        // The password goes through encryptSecret while the URL, path and retrieve code use
        // encrypt; restoreSession tries decryptSecret first and then decrypt for this value.
        prefsEditor.putString("restore_pass",
                CryptoUtil.encryptSecret(context, username,
                        CallController.getInstance().getCurrentPassword()));
        // Saved as-is; restoreSession copies it into last_token_type, with -1 when the key is
        // missing.
        prefsEditor.putInt("restore_token_type", CallController.getInstance().getTokenType());
        prefsEditor.putBoolean("restore_remeber_pass", isRememberPassword());

        String facPNRetrieve = CallController.getInstance().getFacPNRetrieve();
        // Written only when non-empty, so an empty retrieve code leaves any value saved by an
        // earlier call in place.
        if (!TextUtils.isEmpty(facPNRetrieve))
        {
            prefsEditor.putString("key_restore_pn_fac",
                    CryptoUtil.encrypt(context, username, facPNRetrieve));
        }

        // apply() puts these values in memory before the file writes below, which matters for
        // storeCallSettings at the end.
        prefsEditor.apply();

        // Encrypt the configuration and write to file

        String encryptedConfig = CryptoUtil.encryptSecret(context, username, config);
        FileOutputStream fos = null;
        try
        {
            // For user "u1" the file is "u1config.xml"; MODE_PRIVATE replaces any earlier file of
            // that name rather than appending.
            fos = context.openFileOutput(username
                    + "config.xml", Context.MODE_PRIVATE);
            // Written as UTF-8 bytes of the encrypted string, matching the charset
            // readStoredConfig decodes with.
            fos.write(encryptedConfig.getBytes("utf-8"));
        }
        catch (Exception e)
        {
            // A failed write is only logged; the method still goes on to save the call settings.
            Logger2.logException(TAG, "", e);
        }
        finally
        {
            // close the output stream
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
                Logger2.logException(TAG, "Cannot close config file input stream", e);
            }
        }

        // storeCallSettings takes the username from "restore_user", which apply() above has
        // already placed in the in-memory store, so both files get the same prefix.
        storeCallSettings(callSettings);
    }

    public static void storeCallSettings(CallSettings2 callSettings)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get credentials
        final String username = prefs.getString("restore_user", "");
        // With no restore user nothing is written, so calling this or saveCallSettings before
        // storeRestoreInfo has no effect.
        if (TextUtils.isEmpty(username))
        {
            return;
        }
        FileOutputStream fos = null;

        try
        {
            // For user "u1" the file is "u1callsettings.data", overwritten on each save.
            fos = context.openFileOutput(username
                    + "callsettings.data", Context.MODE_PRIVATE);

            // The stream is flushed only when the write succeeds, and closed on both paths. Any
            // exception is logged and not rethrown.
            CryptoUtil.writeEncryptedObject(context, username, callSettings, fos);

            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "", e);
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e1)
            {
                Logger2.logException(TAG, "Cannot close FileOutputStream", e1);
            }
        }
    }

    /**
     * Returns true only when the decrypted URL passes XsiClient.isValidUrl and a non-empty
     * password is recovered. Once the URL is valid, the URL, last user, actions path, session
     * password and token type are all written even if the password turns out empty, so a false
     * result can still change these settings.
     */
    public static boolean restoreSession()
    {
        Logger2.e("RESTORE", "restoring restoreInfo");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get credentials
        String username = prefs.getString("restore_user", "");
        String xsiUrl = CryptoUtil.decrypt(username, prefs.getString("restore_url", ""));
        // An invalid URL stops everything here: no setting changes and false is returned.
        if (XsiClient.isValidUrl(xsiUrl))
        {
            setXsiUrl(xsiUrl);
            setLastLoggedInUser(username);
            setXsiActionsPath(CryptoUtil.decrypt(username, prefs.getString("restore_action_path", "")));
            String password = null;

            try
            {
                // Any exception from decryptSecret is swallowed so the second decoding path below
                // still gets a chance.
                password = CryptoUtil.decryptSecret(context, username, prefs.getString("restore_pass", ""));
            }
            catch (Exception e)
            {
                // ignore error, fall back to the other decoding below
            }
            // A null or empty result from decryptSecret is retried with decrypt on the same stored
            // text.
            if (TextUtils.isEmpty(password))
            {
                password = CryptoUtil.decrypt(username, prefs.getString("restore_pass", ""));
            }

            // Replaces any earlier session password, even with null or "", so getXsiPassword
            // reflects this restore attempt.
            AppPreferences.setSessionPassword(password);
            // Copies the saved token type into last_token_type; a missing value gives -1, which
            // hasLastTokenType reports as no token type.
            setLastTokenType(prefs.getInt("restore_token_type", -1));

            return !TextUtils.isEmpty(password);
        }

        return false;
    }

    /**
     * Returns the decrypted configuration text, or null when the file is missing, unreadable or
     * fails to decrypt, since every exception ends in the catch block.
     */
    public static String readStoredConfig()
    {
        Logger2.e("RESTORE", "getStoredUCConfig");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get credentials
        String username = prefs.getString("restore_user", "");

        StringBuilder configBuilder = new StringBuilder();

        FileInputStream fis = null;
        try
        {
            // Reads the file named after the stored restore user, so it only finds what
            // storeRestoreInfo wrote for that same username.
            fis = context.openFileInput(username
                    + "config.xml");

            // read the contents of the input stream
            byte[] buf = new byte[16384];
            int l;
            // Reads in chunks of up to 16384 bytes until read returns -1; each chunk is decoded as
            // UTF-8 and appended, so a file of 20000 bytes takes two passes.
            while ((l = fis.read(buf)) != -1)
            {
                String content = new String(buf, 0, l,
                        "utf-8");
                configBuilder.append(content);

            }

            fis.close();

            // The stream is already closed here; if decryption throws, the catch block closes it
            // again, which a FileInputStream tolerates.
            return CryptoUtil.decryptSecret(context, username, configBuilder.toString());
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "", e);
            // close the input stream
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e1)
            {
                Logger2.logException(TAG, "Cannot close FileInputStream", e1);
            }

            return null;
        }
    }

    /**
     * Returns the saved call settings, or null on any failure, including a missing file or an
     * object that is not a CallSettings2, since the cast's exception is caught too.
     */
    public static CallSettings2 readStoredCallSettings()
    {
        Logger2.e("RESTORE", "getStoredUCConfig");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get credentials
        String username = prefs.getString("restore_user", "");

        FileInputStream fis = null;
        try
        {
            fis = context.openFileInput(username
                    + "callsettings.data");

            // The read object is cast to CallSettings2; storeCallSettings writes that type, so the
            // two must stay in step.
            CallSettings2 callSettings = (CallSettings2) CryptoUtil.readEncryptedObject(context, username, fis);

            fis.close();

            return callSettings;
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "", e);
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e1)
            {
                Logger2.logException(TAG, "Cannot close FileInputStream", e1);
            }
        }
        return null;
    }

    public static void clearRestoreInfo()
    {
        Logger2.e("RESTORE", "clearing restoreInfo");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get credentials
        String username = prefs.getString("restore_user", "");

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Keys are set to "" and -1 rather than removed; hasRestoreInfo treats "" as absent and
        // restoreSession reads -1 as no token type.
        prefsEditor.putString("restore_url", "");
        prefsEditor.putString("restore_action_path", "");
        prefsEditor.putString("restore_user", "");
        prefsEditor.putString("restore_pass", "");
        prefsEditor.putString("key_restore_pn_fac", "");
        prefsEditor.putInt("restore_token_type", -1);
        prefsEditor.putBoolean("restore_remeber_pass", false);
        prefsEditor.apply();

        // deleteFile returns false when the file does not exist, for example when nothing was ever
        // stored; the result is only logged.
        boolean configFileDeleted = context.deleteFile(username + "config.xml");
        Logger2.e(TAG, "Config file deleted: " + configFileDeleted);

        boolean callSettingsFileDeleted = context.deleteFile(username + "callsettings.data");
        Logger2.e(TAG, "Callsettings file deleted: " + callSettingsFileDeleted);
    }

    public static void setPushUmsRegistrationId(String registrationId)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("push_ums_registration_id", registrationId).apply();
    }

    public static String getPushUmsRegistrationId()
    {
        // Defaults to null, unlike most string getters here, which default to "".
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("push_ums_registration_id", null);
    }

    public static void setPushUmsToken(String token)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("push_ums_token", token).apply();
    }

    public static String getPushUmsToken()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("push_ums_token", null);
    }

    public static void setPushUmsMessageTimestamp(long timestamp)
    {
        // The key is prefixed with CallController's current username, so each account keeps its
        // own timestamp.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(CallController.getInstance().getCurrentUsername()
                        + "_push_ums_message_timestamp", timestamp).apply();
    }

    public static long getPushUmsMessageTimestamp()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long latestTimestamp = AccountManager2.getInstance(context).getLatestMessageTimestamp();
        // The stored value falls back to the account manager's latest timestamp, so with nothing
        // stored both are equal and either is returned.
        long storedTimestamp = prefs.getLong(CallController.getInstance().getCurrentUsername()
                + "_push_ums_message_timestamp", latestTimestamp);
        // Compare timestamps, always pick up the most recent one
        return latestTimestamp > storedTimestamp ? latestTimestamp : storedTimestamp;
    }

    public static void setAccepted()
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isaccepted", true).apply();
    }

    public static boolean isAccepted()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("isaccepted", false);
    }

    public static void setOwnLinePort(String linePort)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("own_line_port", linePort).apply();
    }

    public static String getOwnLinePort()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("own_line_port", "");
    }

    public static void setScaIncomingLinePort(String linePort)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sca_incoming_line_port", linePort).apply();
    }

    public static String getScaIncomingLinePort()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sca_incoming_line_port", "");
    }

    public static void setScaOutgoingLinePort(String linePort)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sca_outgoing_line_port", linePort).apply();
    }

    public static String getScaOutgoingLinePort()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sca_outgoing_line_port", "");
    }

    public static void setShortName(String shortName)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("short_name", shortName).apply();
    }

    public static String getShortName()
    {
        String shortName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("short_name", "");
        // An empty stored value is never cached, so every call falls back to the UC configuration
        // again; getUCConfiguration must return non-null here.
        if (TextUtils.isEmpty(shortName))
        {
            // if not set, fall back to the UC configuration
            shortName = CallController.getInstance().getUCConfiguration().getShortNameOrder();
        }
        return shortName;
    }

    public static void setDisplayNameOrder(String order)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("display_name_order", order).apply();
    }

    public static String getDisplayNameOrder()
    {
        String displayName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("display_name_order", "");
        // Same fallback as getShortName: with nothing stored, the UC configuration's default
        // display order is used each time.
        if (TextUtils.isEmpty(displayName))
        {
            // if not set, fall back to the UC configuration
            displayName = CallController.getInstance().getUCConfiguration().getDefaultDisplayNameOrder();
        }
        return displayName;
    }

    public static void setSortNameOrder(String order)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sort_name_order", order).apply();
    }

    public static String getSortNameOrder()
    {
        String sortName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sort_name_order", "");
        // Same fallback pattern, using the UC configuration's default sort order when nothing is
        // stored.
        if (TextUtils.isEmpty(sortName))
        {
            // if not set, fall back to the UC configuration
            sortName = CallController.getInstance().getUCConfiguration().getDefaultSortOrder();
        }
        return sortName;
    }

    public static void setLastTokenType(int tokenType)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("last_token_type", tokenType).apply();
    }

    public static boolean hasLastTokenType()
    {
        // -1 is the sentinel for no token type, matching the default in getLastTokenType and the
        // value clearRestoreInfo stores in the restore bundle.
        return (getLastTokenType() != -1);
    }

    public static int getLastTokenType()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_token_type", -1);
    }

    public static void setLastTokenExpiration(long expiration)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last_token_expiration", expiration).apply();
    }

    public static long getLastTokenExpiration()
    {
        // -1 means no expiration has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("last_token_expiration", -1);
    }

    public static void setConfigHelpUrl(String url)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("config_help_url", url).apply();
    }

    public static String getConfigHelpUrl()
    {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("config_help_url", "");
        // With no stored URL the ResourceConfig links are returned unchanged, with no suffix
        // added.
        if (TextUtils.isEmpty(url))
        {
            if (CallController.getInstance().isTablet())
            {
                return ResourceConfig.helpLinkTablet;
            }
            else
            {
                return ResourceConfig.helpLink;
            }
        }

        // A stored URL gets a device suffix: stored "help" becomes "help/android" on a phone and
        // "help/android/tablet" on a tablet.
        if (CallController.getInstance().isTablet())
        {
            return url + "/android/tablet";
        }
        else
        {
            return url + "/android";
        }
    }

    public static void setOneTimeEmergencyDialogShown()
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("one_time_emergency_dialog", true).apply();
    }

    public static boolean isOneTimeEmergencyDialogShown()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("one_time_emergency_dialog", false);
    }

    public static void setEnterpriseEmail(String email)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("enterprise_email", email).apply();
    }

    public static String getEnterpriseEmail()
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("enterprise_email", "");
    }

    // anywhere reminder
    public static void disableAnywhereReminder()
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("anywhere_reminder", false).apply();
    }

    public static boolean isAnywhereReminderEnabled()
    {
        // Defaults to true, so the reminder shows until disableAnywhereReminder writes false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("anywhere_reminder", true);
    }

    // XSI session credentials, as the application hands them to the XSI client
    public static String getXsiUser()
    {
        // Returns "" when no user was stored, while getXsiPassword below returns null until a
        // password is set.
        return getLastLoggedInUser();
    }

    public static String getXsiPassword()
    {
        return getSessionPassword();
    }

    // The members below are the names other screens use for the preferences above.

    public static long getTokenExpirationTime()
    {
        return getLastTokenExpiration();
    }

    public static String getHelpUrl()
    {
        return getConfigHelpUrl();
    }

    public static String getWebsiteUrl()
    {
        // Returns the same value as getHelpUrl, including the device suffix.
        return getConfigHelpUrl();
    }

    public static int getPersona()
    {
        // Forwards to the persona management value kept by the superclass.
        return getPersonaManagement();
    }

    public static void setPersona(int persona)
    {
        setPersonaManagement(persona);
    }

    public static boolean isVoipModeEnabled()
    {
        return isVoipModeActive();
    }

    public static boolean isVoipOverCellular()
    {
        return isVoipOverCellularEnabled();
    }

    public static void setVoipOverCellular(boolean enabled)
    {
        setVoipOverCellularEnabled(enabled);
    }

    public static void saveCallSettings(CallSettings2 callSettings)
    {
        storeCallSettings(callSettings);
    }

    public static void setWelcomeDialogShown()
    {
        dismissOneTimeWelcomeDialog();
    }

    public static void setAnywhereDialogShown()
    {
        disableAnywhereReminder();
    }

    public static boolean shouldShowAnywhereDialog()
    {
        return isAnywhereReminderEnabled();
    }

    /**
     * Call push is on once the device holds a push registration for calls.
     */
    public static boolean isPushEnabled()
    {
        // Reads PushPreferences' registration id, which is separate from the
        // push_ums_registration_id key stored in this class.
        return !TextUtils.isEmpty(PushPreferences.getPushRegistrationId());
    }

    public static boolean isPushPreferenceEnabled()
    {
        return isPushEnabled();
    }

    public static boolean isPushNotificationSelected()
    {
        return isPushEnabled();
    }

    // last emergency location the user confirmed, as text
    public static String getEmergencyLatitude()
    {
        // Both coordinates are kept as text and come back as "" when absent, so callers must parse
        // them and handle the empty case.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("emergency_latitude", "");
    }

    public static String getEmergencyLongitude()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("emergency_longitude", "");
    }
}
