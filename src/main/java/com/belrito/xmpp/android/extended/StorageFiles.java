/*
 * Keeps per-account bookkeeping in the default SharedPreferences. It stores a private-storage
 * timestamp and a last-upload timestamp, each under a key built from the jid, and a fingerprint of
 * the last locally written storage document. The two change checks compare a given timestamp with
 * the saved one, and shouldWrite compares a document with the fingerprint stored by markWritten.
 * Every save uses commit, which writes synchronously.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.xmpp.android.conference.AccountManager2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class StorageFiles {

    /**
     * GMT time zone. Use this to consistently format time in a portable way.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Checks whether the timestamp differs from the saved private storage timestamp.
     */
    public static boolean isPrivateStorageChanged(Context context, String timestamp, String jid) {
        return isTimestampDifferent(context, timestamp, privateStorageKey(jid));
    }

    /**
     * Checks whether the timestamp differs from the saved last upload timestamp.
     */
    public static boolean isLastUploadChanged(Context context, String timestamp, String jid) {
        return isTimestampDifferent(context, timestamp, lastUploadKey(jid));
    }

    /**
     * Returns the current time in GMT, followed by the account's server.
     */
    public static String currentTimestamp(Context context) {
        // The date is formatted in GMT and followed by "Z", a space and the account's server, so
        // the result never equals the plain default value used in isTimestampDifferent.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(GMT);
        return dateFormat.format(new Date()) + "Z " + AccountManager2.getInstance(context).getAccount().getServer();
    }

    /**
     * Save a timestamp.
     */
    public static void savePrivateStorageTimestamp(Context context, String timestamp, String jid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String timestampKey = privateStorageKey(jid);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(timestampKey, timestamp);
        // commit blocks until the preference is written, so a read made right after sees the new
        // value.
        editor.commit();
    }

    /**
     * Save a timestamp.
     */
    public static void saveLastUploadTimestamp(Context context, String timestamp, String jid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String timestampKey = lastUploadKey(jid);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(timestampKey, timestamp);
        editor.commit();
    }

    private static String privateStorageKey(String jid) {
        return "private_storage_timestamp_" + jid;
    }

    private static String lastUploadKey(String jid) {
        return "last_upload_timestamp_" + jid;
    }

    private static boolean isTimestampDifferent(Context context, String timestamp, String timestampKey) {
        // A null or empty timestamp never counts as a change, whatever is saved.
        if (TextUtils.isEmpty(timestamp)) {
            return false;
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved, the timestamp is compared with a fixed default; the comparison
        // ignores letter case, so values differing only in case count as unchanged.
        String lastTimestamp = prefs.getString(timestampKey, "1970-01-01T00:00:00");
        return !lastTimestamp.equalsIgnoreCase(timestamp);
    }

    /**
     * The local storage file of jid is rewritten only when the document differs from the one last
     * written (see markWritten).
     */
    public static boolean shouldWrite(Context context, String jid, String xml) {
        // An empty jid or a null document means no write, while an empty document string is still
        // checked.
        if (TextUtils.isEmpty(jid) || xml == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no fingerprint saved, getString returns null, which never equals a fingerprint, so
        // the first check for a jid returns true.
        return !fingerprint(xml).equals(prefs.getString(writtenKey(jid), null));
    }

    public static void markWritten(Context context, String jid, String xml) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(writtenKey(jid), fingerprint(xml)).commit();
    }

    private static String writtenKey(String jid) {
        return jid + "_key_storage_written";
    }

    private static String fingerprint(String xml) {
        // The fingerprint is the length, a colon and the hex String hash; for example, "abc" gives
        // "3:17862".
        return xml.length() + ":" + Integer.toHexString(xml.hashCode());
    }
}
