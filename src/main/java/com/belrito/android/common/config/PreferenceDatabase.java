/*
 * Keeps key/value strings in a single SQLCipher-encrypted table. Its passphrase is generated at
 * random and stored in the default SharedPreferences in the form CryptoUtil.encryptText returns.
 * open() must run before put or get. It builds the helper, recovers or creates the passphrase and
 * opens a writable database. When the stored passphrase is missing or opening fails, it deletes
 * the database file and starts over with a new passphrase, and earlier entries are lost.
 */
package com.belrito.android.common.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.f.CryptoUtil;

public class PreferenceDatabase {

    private static final String LOG_TAG = Logger2.getLogTag(PreferenceDatabase.class);

    private static final class PreferenceDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Keys are not declared unique, so one row per key depends on put updating before it
         * inserts.
         */
        private static final String PREFERENCE_DATABASE_CREATE = "create table preferences (_id integer primary key autoincrement, key text not null, value text not null);";

        PreferenceDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            database.execSQL(PREFERENCE_DATABASE_CREATE);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            Logger2.logInfo(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }

    }

    /**
     * Set by open() and null until then, so put and get need a prior open().
     */
    private SQLiteDatabase database;
    private PreferenceDatabaseHelper helper;
    private Context context;
    /**
     * Plain passphrase kept in memory after the first open, so later opens skip reading and
     * decrypting the stored copy.
     */
    private String password;
    private String packageName;

    private static String DATABASE_NAME = "preference_database";

    private static int DATABASE_VERSION = 1;

    public PreferenceDatabase(Context context) {
        this.context = context;
        this.packageName = context.getApplicationContext().getPackageName();
    }

    public final PreferenceDatabase open() throws SQLException {

        // On repeat calls the existing helper and cached password are reused. If that fails, the
        // error is only logged and the full setup below runs, which may wipe the database.
        if (helper != null) {
            try {
                database = helper.getWritableDatabase(password);
                return this;
            }
            catch (Exception e) {
                Logger2.logError(LOG_TAG, "Cannot open database", e);
            }
        }

        helper = new PreferenceDatabaseHelper(context);

        // The database password is kept encrypted in the shared preferences
        if (TextUtils.isEmpty(password)) {

            String encryptedPass = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "shared_pref_encrypted_preference_pass", null);

            if (!TextUtils.isEmpty(encryptedPass)) {
                password = CryptoUtil.decryptText(packageName, encryptedPass);
            }
        }

        // Without a usable password the old database cannot be read, so start a new one
        if (TextUtils.isEmpty(password)) {

            // The file is deleted because a freshly generated password cannot open a file
            // encrypted under an earlier one.
            deleteOldDatabase();

            password = generatePassword();
        }

        try {
            database = helper.getWritableDatabase(password);
        }
        catch (Exception e) {

            // The password did not open the existing file, so the file is wiped and a new password
            // is stored. A failure on this second attempt is not caught and reaches the caller.
            deleteOldDatabase();

            password = generatePassword();
            database = helper.getWritableDatabase(password);
        }

        return this;
    }

    private void deleteOldDatabase() {
        File oldDatabase = context.getDatabasePath(DATABASE_NAME);
        if (oldDatabase.exists() && !oldDatabase.delete()) {
            Logger2.logWarning(LOG_TAG, "Cannot delete OldDatabase");
        }
    }

    public final void put(final String key, final String value) {
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        // Updates every row with this key. Only when none match is a row inserted, with the key
        // added to the same ContentValues.
        int nrUpdated = database.update("preferences", cv, "key=?", new String[] {key});
        if (nrUpdated <= 0) {
            cv.put("key", key);
            database.insert("preferences", null, cv);
        }
    }

    /**
     * Returns the value of the first matching row, or def when no row matches, closing the cursor
     * before it returns.
     */
    public final String get(String key, String def) {
        Cursor c = database.query("preferences", new String[] {"value"}, "key=?",
                new String[] {key}, null, null, null);
        String res = def;
        if (c.moveToFirst()) {
            res = c.getString(c.getColumnIndex("value"));
        }
        c.close();
        return res;
    }

    private String generatePassword() {
        SecureRandom random = new SecureRandom();
        // A 130-bit random number printed in base 32 gives at most 26 characters (130 / 5), and
        // fewer when the leading bits are zero.
        String pass = new BigInteger(130, random).toString(32);

        // Only the encrypted form is persisted, under the key open() reads back. apply() writes it
        // asynchronously.
        String encryptedPass = CryptoUtil.encryptText(context, packageName, pass);
        SharedPreferences.Editor shared = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        shared.putString("shared_pref_encrypted_preference_pass",
                encryptedPass);
        shared.apply();

        return pass;
    }
}
