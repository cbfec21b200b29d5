/*
 * Keeps per-login chat data (one-to-one messages, room messages, rooms, room guests and contacts)
 * plus vCards in an SQLCipher-encrypted SQLite database, and maps rows to and from ServiceInfo,
 * QueryOptions, RoomDetails and XmppVCard objects. A caller first passes the login to
 * setLoginAndEncrypt. On the first run it turns an existing plaintext database file into an
 * encrypted one. The caller then calls open, which takes the passphrase from the in-memory Session
 * or decrypts it from default shared preferences and opens the helper-managed database. Every
 * other method uses the database field that open sets, so open must have succeeded first. The
 * room, guest, contact and vCard saves update by key and insert only when no row matched, while
 * the archive readers delete messages older than a day-aligned cutoff before they read.
 */
package com.belrito.xmpp.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.support.Logger2;
import com.belrito.android.xsilibrary.f.CryptoUtil;
import com.belrito.xmpp.android.conference.AccountManager2;
import com.belrito.xmpp.android.conference.RoomDetails;
import com.belrito.xmpp.android.conference.XmppVCard;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public final class ChatDatabase {
    /**
     * Log tag passed to every Logger2 call in this class.
     */
    private static final String TAG = "com.belrito.xmpp.android.database";

    /**
     * Shared-preference key holding the database passphrase, stored only in the form returned by
     * CryptoUtil.encryptText.
     */
    private static final String CHAT_DATABASE_PASS_KEY = "shared_pref_encrypted_pass";
    /**
     * Shared-preference flag set once the database file is known to be encrypted, or once it was
     * absent when first checked, so the plaintext conversion in setLoginAndEncrypt runs at most
     * until it succeeds.
     */
    private static final String DATABASE_ENCRYPTED_KEY = "shared_pref_encrypted";

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_ROOMS = "rooms";
    private static final String TABLE_ROOM_MESSAGES = "room_messages";
    private static final String TABLE_VCARDS = "vcards";
    private static final String TABLE_ROOM_GUESTS = "room_guests";

    /**
     * Autoincrement primary key present in every table; the queries below select it but never read
     * it back.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LOGIN_NAME = "login_name";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_STATUS = "user_status";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_USER_SIP_URI = "user_sip_uri";
    private static final String KEY_USER_ROOM_ID = "user_room_id";
    private static final String KEY_USER_CALL_ID = "user_call_id";
    private static final String KEY_ROOM_ID = "key_room_id";
    private static final String KEY_ROOM_NAME = "key_room_name";
    private static final String KEY_ROOM_TYPE = "key_room_type";
    private static final String KEY_MESSAGE_RECEIVED = "flag_message_received";
    private static final String KEY_MESSAGE_SYSTEM = "flag_message_system";
    private static final String KEY_MESSAGE_SYSTEM_TYPE = "message_system_type";
    private static final String KEY_MESSAGE_BODY = "message_body";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_MESSAGE_DATE = "message_date";
    private static final String KEY_MESSAGE_READ = "flag_message_read";
    private static final String KEY_GUEST_CLIENT_NAME = "key_guest_client_name";
    private static final String KEY_GUEST_CLIENT_LAST_NAME = "key_guest_client_last_name";

    /**
     * Application context used for the database path, the cache directory, default shared
     * preferences and AccountManager2.
     */
    private Context context;
    /**
     * Created lazily by open and reused by later open calls as long as the current passphrase
     * still opens the file.
     */
    private ChatDatabaseHelper helper;
    /**
     * Writable handle set by open; null until then, so any other method called first fails on it.
     */
    private SQLiteDatabase database;

    /**
     * Must equal the version that the last step of onUpgrade reaches: step 10 leads to 11. A new
     * schema change needs a new final step there and a higher value here.
     */
    private static int databaseVersion = 11;
    private static String databaseName = "chat_database";

    /**
     * Holds the login name and the plain passphrase for the lifetime of this instance; both open
     * and createPassphrase read it.
     */
    private Session session = new Session();

    private static final class Session {
        /**
         * Set by setLoginAndEncrypt and used as the CryptoUtil key input when the passphrase is
         * encrypted or decrypted.
         */
        String loginName;
        /**
         * Plain passphrase in base-32 text; empty or null means open must load or generate it.
         */
        String passphrase;
    }

    /**
     * Opens the file named databaseName with the passphrase supplied to getWritableDatabase, and
     * creates or upgrades the schema against databaseVersion.
     */
    private static final class ChatDatabaseHelper extends SQLiteOpenHelper {
        ChatDatabaseHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }
        /**
         * Builds the full current schema in one pass, including the columns that onUpgrade adds
         * step by step for older files. A change here must be mirrored by a new upgrade step.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Contact rows are keyed in practice by user_id plus login_name; the user_type and
            // user_status columns hold ServiceInfo's url and description.
            db.execSQL("create table contacts (_id integer primary key autoincrement, user_id text not null, login_name text not null,"
                            + " user_status text, user_type text, user_name text);");
            // Message flags are stored as integers. flag_message_read is not a boolean, because
            // markMessageRead and the other mark methods write the value 2 into it.
            db.execSQL("create table messages (_id integer primary key autoincrement, user_id text not null, login_name text not null,"
                            + " message_body text not null, message_id text, message_date integer not null, flag_message_received integer not null,"
                            + " flag_message_system integer not null, message_system_type integer not null, flag_message_read integer not null);");
            // key_room_id holds the room's name and key_room_name holds its description; see
            // saveRoom.
            db.execSQL("create table rooms (_id integer primary key autoincrement, login_name text not null, key_room_name text, key_room_type text, key_room_id text not null);");
            db.execSQL("create table room_messages (_id integer primary key autoincrement, key_room_id text not null, user_id text not null, login_name text not null,"
                            + " message_body text not null, message_id text, message_date integer not null, flag_message_received integer not null,"
                            + " flag_message_system integer not null, message_system_type integer not null, flag_message_read integer not null);");
            // vcards carry no login_name, so one vCard row per user_id is shared by all logins.
            db.execSQL("create table vcards (_id integer primary key autoincrement, user_id text not null, user_avatar text, user_room_id text, user_call_id text, user_sip_uri text);");
            db.execSQL("create table room_guests (_id integer primary key autoincrement, key_room_id text not null, user_id text not null, login_name text not null, "
                    + "key_guest_client_last_name text, key_guest_client_name text not null);");
        }
        /**
         * Called by the helper when the stored version is below databaseVersion.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger2.debug(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Files older than version 5 are not migrated: the listed tables are dropped and
            // rebuilt empty by onCreate.
            if (oldVersion < 5) {
                db.execSQL("DROP TABLE IF EXISTS contacts");
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("DROP TABLE IF EXISTS rooms");
                db.execSQL("DROP TABLE IF EXISTS room_messages");
                db.execSQL("DROP TABLE IF EXISTS vcards");
                onCreate(db);
            } else {
                // Each step rewrites oldVersion so the next step runs in the same call. A file at
                // version 5 therefore passes through every step up to 10, and a file at 10 runs
                // only the last step.
                if (oldVersion == 5) {
                    db.execSQL("ALTER TABLE vcards ADD COLUMN user_room_id TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE vcards ADD COLUMN user_call_id TEXT DEFAULT NULL");
                    oldVersion = 6;
                }
                if (oldVersion == 6) {
                    db.execSQL("ALTER TABLE rooms ADD COLUMN key_room_name TEXT DEFAULT NULL");
                    // Existing rooms get a default room type in the new column.
                    db.execSQL("ALTER TABLE rooms ADD COLUMN key_room_type TEXT DEFAULT add_hoc_room_type");
                    oldVersion = 7;
                }
                // Creates room_guests without the last-name column, which the version 10 step adds
                // afterwards.
                if (oldVersion == 7) {
                    db.execSQL("create table room_guests (_id integer primary key autoincrement, key_room_id text not null, " +
                            "user_id text not null, login_name text not null, " +
                            "key_guest_client_name text not null);");
                    oldVersion = 8;
                }
                // Existing messages default to non-system, flag 0.
                if (oldVersion == 8) {
                    db.execSQL("ALTER TABLE room_messages ADD COLUMN flag_message_system INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE messages ADD COLUMN flag_message_system INTEGER DEFAULT 0");
                    oldVersion = 9;
                }
                if (oldVersion == 9) {
                    db.execSQL("ALTER TABLE room_messages ADD COLUMN message_system_type INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE messages ADD COLUMN message_system_type INTEGER DEFAULT 0");
                    oldVersion = 10;
                }
                // Final step, taking the schema to version 11.
                if (oldVersion == 10) {
                    db.execSQL("ALTER TABLE room_guests ADD COLUMN key_guest_client_last_name TEXT DEFAULT NULL");
                }
            }
        }
    }

    /**
     * Only stores the context; no database work happens until setLoginAndEncrypt and open are
     * called.
     */
    public ChatDatabase(Context context) {
        this.context = context;
    }

    // Binds values as selection arguments; null becomes "null" as in plain string concatenation.
    private static String[] selectionArgs(Object... values) {
        // One argument per ? placeholder, in the same order as they appear in the where clause.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Returns this for chaining, and throws only if the last attempt with a freshly generated
     * passphrase also fails.
     */
    public final ChatDatabase open() throws SQLException {
        // Fast path for a reopen: the existing helper is tried with the current passphrase. Any
        // exception drops into the full path below, which builds a new helper.
        if (helper != null) {
            try {
                database = helper.getWritableDatabase(session.passphrase);
                return this;
            } catch (Exception e) {
                // fall through and recreate the helper
            }
        }
        // A new helper replaces the old one on every slow-path run.
        helper = new ChatDatabaseHelper(context);
        // With no passphrase in memory, the stored encrypted one is decrypted with the session
        // login name. setLoginAndEncrypt must have set that login name beforehand.
        if (TextUtils.isEmpty(session.passphrase)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String encrypted = pref.getString(CHAT_DATABASE_PASS_KEY, null);
            if (!TextUtils.isEmpty(encrypted)) {
                session.passphrase = CryptoUtil.decryptText(session.loginName, encrypted);
            }
        }
        // If there is still no passphrase, the existing file cannot be read. It is deleted and a
        // new passphrase is generated and stored, so the helper will create an empty database.
        if (TextUtils.isEmpty(session.passphrase)) {
            File db = context.getDatabasePath(databaseName);
            if (db.exists()) {
                db.delete();
            }
            session.passphrase = createPassphrase();
        }
        // If the passphrase does not open the file, the file is deleted and the open is retried
        // once with a newly generated passphrase. Stored data is lost in that case, and a second
        // failure propagates to the caller.
        try {
            database = helper.getWritableDatabase(session.passphrase);
        } catch (Exception e) {
            File db = context.getDatabasePath(databaseName);
            if (db.exists()) {
                db.delete();
            }
            session.passphrase = createPassphrase();
            database = helper.getWritableDatabase(session.passphrase);
        }
        return this;
    }

    /**
     * The update writes only the description and the type, matched on room name and login. A
     * first-time save inserts a row instead.
     */
    public final void saveRoom(String loginName, String roomName, String roomDescription, String roomType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ROOM_NAME, roomDescription);
        contentValues.put(KEY_ROOM_TYPE, roomType);
        // Upsert keyed by key_room_id = roomName and login_name = loginName; the returned count
        // says whether any row matched.
        int numberUpdated = database.update(TABLE_ROOMS, contentValues, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(roomName, loginName));
        if (numberUpdated <= 0) {
            // The inserted row takes the login name of the current AccountManager2 account, not
            // the loginName argument. When that account name is empty, nothing is inserted.
            String accountName = AccountManager2.getInstance(context).getAccount().getLoginName();
            if (!TextUtils.isEmpty(accountName)) {
                contentValues = new ContentValues();
                contentValues.put(KEY_ROOM_ID, roomName);
                contentValues.put(KEY_ROOM_NAME, roomDescription);
                contentValues.put(KEY_ROOM_TYPE, roomType);
                contentValues.put(KEY_LOGIN_NAME, accountName);
                database.insert(TABLE_ROOMS, null, contentValues);
            }
        }
    }

    /**
     * Removes only the room entry; the room's messages and guests stay until deleteRoomMessages or
     * getRoomGuests remove them.
     */
    public final void deleteRoom(String loginName, String roomName) {
        database.delete(TABLE_ROOMS, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(roomName, loginName));
    }

    /**
     * Returns the row id produced by insert. No duplicate check is made, so saving the same
     * message twice stores two rows.
     */
    public final long saveRoomMessage(String loginName, QueryOptions queryOptions, String roomName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ROOM_ID, roomName);
        contentValues.put(KEY_USER_ID, queryOptions.getName());
        // QueryOptions fields map onto message columns as follows: isActive to the received flag,
        // isHidden to the system flag, getOffset to the system type, getLabel to the body,
        // getPayload to message_id, getTimestamp to the date and getCount to the read state.
        contentValues.put(KEY_MESSAGE_RECEIVED, Integer.valueOf(queryOptions.isActive() ? 1 : 0));
        contentValues.put(KEY_MESSAGE_SYSTEM, Integer.valueOf(queryOptions.isHidden() ? 1 : 0));
        contentValues.put(KEY_MESSAGE_SYSTEM_TYPE, Integer.valueOf(queryOptions.getOffset()));
        contentValues.put(KEY_MESSAGE_BODY, queryOptions.getLabel());
        contentValues.put(KEY_MESSAGE_ID, queryOptions.getPayload());
        contentValues.put(KEY_MESSAGE_DATE, Long.valueOf(queryOptions.getTimestamp()));
        contentValues.put(KEY_MESSAGE_READ, Integer.valueOf(queryOptions.getCount()));
        contentValues.put(KEY_LOGIN_NAME, loginName);
        return database.insert(TABLE_ROOM_MESSAGES, null, contentValues);
    }

    public final void deleteRoomMessages(String loginName, String roomName) {
        database.delete(TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(roomName, loginName));
    }

    /**
     * Deletes only rows whose system flag equals 1, for one room and login; user messages stay.
     */
    public final void deleteSystemRoomMessages(String loginName, String roomName) {
        database.delete(TABLE_ROOM_MESSAGES,
                KEY_ROOM_ID + "=? AND " + KEY_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?", selectionArgs(roomName, loginName));
    }

    /**
     * Same as deleteSystemRoomMessages but across every room of the login.
     */
    public final void deleteAllSystemRoomMessages(String loginName) {
        database.delete(TABLE_ROOM_MESSAGES, KEY_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?", selectionArgs(loginName));
    }

    /**
     * userName is stored as the room id (key_room_id), clientId as the guest's user_id. The upsert
     * key is room, login and guest.
     */
    public final void saveRoomGuest(String loginName, String userName, String clientId, String clientName, String clientLastName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ROOM_ID, userName);
        contentValues.put(KEY_USER_ID, clientId);
        contentValues.put(KEY_GUEST_CLIENT_NAME, clientName);
        contentValues.put(KEY_GUEST_CLIENT_LAST_NAME, clientLastName);
        contentValues.put(KEY_LOGIN_NAME, loginName);
        // The update writes every column, including the three key columns with their unchanged
        // values, so a matched row ends up identical to what an insert would create.
        int numberUpdated = database.update(TABLE_ROOM_GUESTS, contentValues, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_USER_ID + "=?", selectionArgs(userName, loginName, clientId));
        if (numberUpdated <= 0) {
            database.insert(TABLE_ROOM_GUESTS, null, contentValues);
        }
    }

    /**
     * Upsert keyed by the contact's user id and the login. ServiceInfo getTitle, getDescription
     * and getUrl go to user_name, user_status and user_type.
     */
    public final void saveContact(String loginName, ServiceInfo serviceInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_USER_NAME, serviceInfo.getTitle());
        contentValues.put(KEY_USER_STATUS, serviceInfo.getDescription());
        contentValues.put(KEY_USER_TYPE, serviceInfo.getUrl());
        contentValues.put(KEY_LOGIN_NAME, loginName);
        int numberUpdated = database.update(TABLE_CONTACTS, contentValues, KEY_USER_ID + "=?" +
                " AND " + KEY_LOGIN_NAME + "=?", selectionArgs(serviceInfo.getId(), loginName));
        if (numberUpdated <= 0) {
            // As in saveRoom, a new contact row takes the AccountManager2 account's login name
            // rather than loginName, and it is skipped when that name is empty.
            String accountName = AccountManager2.getInstance(context).getAccount().getLoginName();
            if (!TextUtils.isEmpty(accountName)) {
                contentValues = new ContentValues();
                contentValues.put(KEY_USER_ID, serviceInfo.getId());
                contentValues.put(KEY_USER_NAME, serviceInfo.getTitle());
                contentValues.put(KEY_USER_STATUS, serviceInfo.getDescription());
                contentValues.put(KEY_USER_TYPE, serviceInfo.getUrl());
                contentValues.put(KEY_LOGIN_NAME, accountName);
                database.insert(TABLE_CONTACTS, null, contentValues);
            }
        }
    }

    /**
     * Upsert keyed only by userId. One login saving a vCard overwrites the row that any other
     * login sees.
     */
    public final void saveVCard(String userId, XmppVCard lollipop, byte[] bytes) {
        ContentValues contentValues = new ContentValues();
        // The avatar bytes are written as-is; getAvatar reads them back with getBlob.
        contentValues.put(KEY_USER_AVATAR, bytes);
        contentValues.put(KEY_USER_SIP_URI, lollipop.getSipUri());
        contentValues.put(KEY_USER_ROOM_ID, lollipop.getOwnRoomId());
        contentValues.put(KEY_USER_CALL_ID, lollipop.getOwnCallId());
        int numberUpdated = database.update(TABLE_VCARDS, contentValues, KEY_USER_ID + "=?", selectionArgs(userId));
        if (numberUpdated <= 0) {
            contentValues = new ContentValues();
            contentValues.put(KEY_USER_ID, userId);
            contentValues.put(KEY_USER_AVATAR, bytes);
            contentValues.put(KEY_USER_SIP_URI, lollipop.getSipUri());
            contentValues.put(KEY_USER_ROOM_ID, lollipop.getOwnRoomId());
            contentValues.put(KEY_USER_CALL_ID, lollipop.getOwnCallId());
            database.insert(TABLE_VCARDS, null, contentValues);
        }
    }

    /**
     * Removes the whole one-to-one conversation with userName for this login.
     */
    public final void deleteMessages(String loginName, String userName) {
        database.delete(TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(userName, loginName));
    }

    /**
     * Removes every system-flagged one-to-one message of the login, across all users.
     */
    public final void deleteAllSystemMessages(String loginName) {
        database.delete(TABLE_MESSAGES, KEY_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?", selectionArgs(loginName));
    }

    public final void deleteContact(String loginName, String userName) {
        database.delete(TABLE_CONTACTS, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(userName, loginName));
    }

    /**
     * Not scoped by login: every contact row with this user id gets the new type, whatever login
     * it belongs to.
     */
    public final void updateContactType(String userId, String userType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_USER_TYPE, userType);
        database.update(TABLE_CONTACTS, contentValues, KEY_USER_ID + "=?", selectionArgs(userId));
    }

    /**
     * Returns an empty list when the login has no rooms. key_room_id becomes the room name and
     * key_room_name the description.
     */
    public final ArrayList<RoomDetails> getRooms(String loginName) {
        ArrayList<RoomDetails> rooms = new ArrayList<RoomDetails>();
        Cursor cursor = database.query(TABLE_ROOMS, new String[] { KEY_ID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE },
                KEY_LOGIN_NAME + "=?", selectionArgs(loginName), null, null, null);
        if (cursor.moveToFirst()) {
            do {
                RoomDetails roomDetails = new RoomDetails();
                roomDetails.setRoomName(cursor.getString(cursor.getColumnIndex(KEY_ROOM_ID)));
                roomDetails.setDescription(cursor.getString(cursor.getColumnIndex(KEY_ROOM_NAME)));
                roomDetails.setRoomType(cursor.getString(cursor.getColumnIndex(KEY_ROOM_TYPE)));
                rooms.add(roomDetails);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return rooms;
    }

    /**
     * Returns null when no room matches. If several rows match, only the first returned is used.
     */
    public final RoomDetails getRoom(String loginName, String name) {
        RoomDetails roomDetails = null;
        Cursor cursor = database.query(TABLE_ROOMS, new String[] { KEY_ID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE },
                KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(name, loginName), null, null, null);
        if (cursor.moveToFirst()) {
            roomDetails = new RoomDetails();
            roomDetails.setRoomName(cursor.getString(cursor.getColumnIndex(KEY_ROOM_ID)));
            roomDetails.setDescription(cursor.getString(cursor.getColumnIndex(KEY_ROOM_NAME)));
            roomDetails.setRoomType(cursor.getString(cursor.getColumnIndex(KEY_ROOM_TYPE)));
        }
        cursor.close();
        return roomDetails;
    }

    /**
     * Reads the contact rows first and closes the cursor, then runs one vCard query per contact to
     * fill the vCard fields.
     */
    public final ArrayList<ServiceInfo> getContacts(String loginName) {
        ArrayList<ServiceInfo> list = new ArrayList<ServiceInfo>();
        Cursor cursor = database.query(TABLE_CONTACTS, new String[]{KEY_ID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS},
                KEY_LOGIN_NAME + "=?", selectionArgs(loginName), null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ServiceInfo serviceInfo = new ServiceInfo();
                serviceInfo.setId(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                serviceInfo.setTitle(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)));
                serviceInfo.setDescription(cursor.getString(cursor.getColumnIndex(KEY_USER_STATUS)));
                serviceInfo.setUrl(cursor.getString(cursor.getColumnIndex(KEY_USER_TYPE)));
                list.add(serviceInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (ServiceInfo serviceInfo : list) {
            loadContactVCard(serviceInfo);
        }
        return list;
    }

    /**
     * Leaves the vCard fields unset when no vCard row exists. The SIP URI goes to category, the
     * own room id to tag and the own call id to hint.
     */
    private void loadContactVCard(ServiceInfo serviceInfo) {
        Cursor cursor = queryVCard(serviceInfo.getId());
        if (cursor.moveToFirst()) {
            serviceInfo.setCategory(cursor.getString(cursor.getColumnIndex(KEY_USER_SIP_URI)));
            serviceInfo.setTag(cursor.getString(cursor.getColumnIndex(KEY_USER_ROOM_ID)));
            serviceInfo.setHint(cursor.getString(cursor.getColumnIndex(KEY_USER_CALL_ID)));
        }
        cursor.close();
    }

    /**
     * Never returns null. When no vCard row exists, the returned XmppVCard has all three fields
     * null.
     */
    public final XmppVCard getVCard(String userName) {
        String ownRoomId = null;
        String sipUri = null;
        String ownCallId = null;
        Cursor cursor = queryVCard(userName);
        if (cursor.moveToFirst()) {
            sipUri = cursor.getString(cursor.getColumnIndex(KEY_USER_SIP_URI));
            ownRoomId = cursor.getString(cursor.getColumnIndex(KEY_USER_ROOM_ID));
            ownCallId = cursor.getString(cursor.getColumnIndex(KEY_USER_CALL_ID));
        }
        cursor.close();
        return new XmppVCard(sipUri, ownRoomId, ownCallId);
    }

    /**
     * Returns null when there is no vCard row for jabberId or when its avatar column is null.
     */
    public final byte[] getAvatar(String jabberId) {
        Cursor cursor = queryVCard(jabberId);
        byte[] decode = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                decode = cursor.getBlob(cursor.getColumnIndex(KEY_USER_AVATAR));
            }
            cursor.close();
        }
        return decode;
    }

    /**
     * Returns null when the contact is missing. vCard fields are loaded only for a contact that
     * was found.
     */
    public final ServiceInfo getContact(String loginName, String name) {
        ServiceInfo serviceInfo = null;
        Cursor cursor = database.query(TABLE_CONTACTS, new String[]{KEY_ID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS},
                KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?", selectionArgs(name, loginName), null, null, null);
        if (cursor.moveToFirst()) {
            serviceInfo = new ServiceInfo();
            serviceInfo.setId(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
            serviceInfo.setTitle(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)));
            serviceInfo.setDescription(cursor.getString(cursor.getColumnIndex(KEY_USER_STATUS)));
            serviceInfo.setUrl(cursor.getString(cursor.getColumnIndex(KEY_USER_TYPE)));
        }
        cursor.close();
        if (serviceInfo != null) {
            loadContactVCard(serviceInfo);
        }
        return serviceInfo;
    }

    /**
     * Same column mapping as saveRoomMessage, without the room id; returns the new row id.
     */
    public final long saveMessage(String loginName, QueryOptions queryOptions) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_USER_ID, queryOptions.getName());
        contentValues.put(KEY_MESSAGE_RECEIVED, Integer.valueOf(queryOptions.isActive() ? 1 : 0));
        contentValues.put(KEY_MESSAGE_SYSTEM, Integer.valueOf(queryOptions.isHidden() ? 1 : 0));
        contentValues.put(KEY_MESSAGE_SYSTEM_TYPE, Integer.valueOf(queryOptions.getOffset()));
        contentValues.put(KEY_MESSAGE_BODY, queryOptions.getLabel());
        contentValues.put(KEY_MESSAGE_ID, queryOptions.getPayload());
        contentValues.put(KEY_MESSAGE_DATE, Long.valueOf(queryOptions.getTimestamp()));
        contentValues.put(KEY_MESSAGE_READ, Integer.valueOf(queryOptions.getCount()));
        contentValues.put(KEY_LOGIN_NAME, loginName);
        return database.insert(TABLE_MESSAGES, null, contentValues);
    }

    /**
     * The read state becomes 2, and rows already at 2 are excluded, so the logged count covers
     * only rows changed by this call.
     */
    public final void markMessageRead(String loginName, String payload) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MESSAGE_READ, 2);
        String where = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_READ + "!=\"2\"";
        int updated = database.update(TABLE_MESSAGES, contentValues, where, selectionArgs(payload, loginName));
        Logger2.debug(TAG, "flagged as read: " + updated);
    }

    /**
     * Collects the message ids that are not yet at read state 2, then marks them with the same
     * where clause and arguments. The returned list therefore names the messages that this call
     * changed. Example: two unread rows and one row already at 2 yield a list of two ids and an
     * update count of 2.
     */
    public final ArrayList<String> markUserMessagesRead(String loginName, String userId) {
        String where = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_READ + "!=\"2\"";
        String[] whereArgs = selectionArgs(userId, loginName);
        ArrayList<String> list = new ArrayList<String>();
        // The ids are read before the update; after it, the same where clause would match nothing.
        Cursor cursor = database.query(TABLE_MESSAGES, new String[] { KEY_MESSAGE_ID}, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int msgColIdx = cursor.getColumnIndex(KEY_MESSAGE_ID);
            do {
                list.add(cursor.getString(msgColIdx));
            } while (cursor.moveToNext());
        }
        cursor.close();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MESSAGE_READ, 2);
        int updated = database.update(TABLE_MESSAGES, contentValues, where, whereArgs);
        Logger2.debug(TAG, "flagged as read: " + updated + " check:" + list.size());
        return list;
    }

    /**
     * Room-table counterpart of markMessageRead, matched on message id and login.
     */
    public final void markRoomMessageRead(String loginName, String payload) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MESSAGE_READ, 2);
        String where = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_READ + "!=\"2\"";
        int updated = database.update(TABLE_ROOM_MESSAGES, contentValues, where, selectionArgs(payload, loginName));
        Logger2.debug(TAG, "flagged as read: " + updated);
    }

    /**
     * Room-table counterpart of markUserMessagesRead; returns the ids of the room's messages moved
     * to read state 2.
     */
    public final ArrayList<String> markRoomMessagesRead(String loginName, String roomName) {
        String where = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_READ + "!=\"2\"";
        String[] whereArgs = selectionArgs(roomName, loginName);
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = database.query(TABLE_ROOM_MESSAGES, new String[] { KEY_MESSAGE_ID }, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int msgColIdx = cursor.getColumnIndex(KEY_MESSAGE_ID);
            do {
                list.add(cursor.getString(msgColIdx));
            } while (cursor.moveToNext());
        }
        cursor.close();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MESSAGE_READ, 2);
        int updated = database.update(TABLE_ROOM_MESSAGES, contentValues, where, whereArgs);
        Logger2.debug(TAG, "flagged as read: " + updated + " check:" + list.size());
        return list;
    }

    /**
     * Returns guest user id to a two-element list of first name then last name, for guests of room
     * userName who have at least one stored message in that room. Guests with no message there are
     * deleted from room_guests. A repeated user id keeps the last row's names.
     */
    public final HashMap<String, ArrayList<String>> getRoomGuests(String loginName, String userName) {
        HashMap<String, ArrayList<String>> guestList = new HashMap<String, ArrayList<String>>();
        // Deletions are collected here and run after the guest cursor is closed, not while it is
        // being iterated.
        ArrayList<String> deleteList = new ArrayList<String>();
        String where = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger2.debug(TAG, where);
        Cursor cursor = database.query(TABLE_ROOM_GUESTS, new String[]{KEY_ID, KEY_USER_ID, KEY_GUEST_CLIENT_NAME, KEY_GUEST_CLIENT_LAST_NAME},
                where, selectionArgs(userName, loginName), null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String userId = cursor.getString(cursor.getColumnIndex(KEY_USER_ID));
                where = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                        " AND " + KEY_USER_ID + "=?";
                Logger2.debug(TAG, where);
                // Existence check only: any room message from this guest in this room keeps the
                // guest.
                Cursor srcCursor = database.query(TABLE_ROOM_MESSAGES, new String[]{KEY_ID}, where, selectionArgs(userName, loginName, userId), null, null, null);
                if (srcCursor.moveToFirst()) {
                    String clientName = cursor.getString(cursor.getColumnIndex(KEY_GUEST_CLIENT_NAME));
                    String clientLastName = cursor.getString(cursor.getColumnIndex(KEY_GUEST_CLIENT_LAST_NAME));
                    ArrayList<String> clientNameList = new ArrayList<String>();
                    clientNameList.add(clientName);
                    clientNameList.add(clientLastName);
                    // The last name can be null for guests saved before the version 10 column
                    // existed, so the list may hold a null second element.
                    guestList.put(userId, clientNameList);
                } else {
                    deleteList.add(userId);
                }
                srcCursor.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (String userId : deleteList) {
            where = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                    " AND " + KEY_USER_ID + "=?";
            database.delete(TABLE_ROOM_GUESTS, where, selectionArgs(userName, loginName, userId));
        }
        return guestList;
    }

    /**
     * True when any one-to-one message of the login has this message id; the sort order does not
     * affect the result.
     */
    public final boolean hasMessage(String loginName, String payload) {
        String where = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger2.debug(TAG, where);
        Cursor cursor = database.query(TABLE_MESSAGES, new String[]{KEY_ID}, where, selectionArgs(payload, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Returns null when no message matches. With duplicate message ids, the earliest by date is
     * returned.
     */
    public final QueryOptions getMessage(String loginName, String payload) {
        QueryOptions queryOptions = null;
        String where = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger2.debug(TAG, where);
        Cursor cursor = database.query(TABLE_MESSAGES, new String[]{KEY_ID, KEY_USER_ID, KEY_MESSAGE_RECEIVED, KEY_MESSAGE_SYSTEM, KEY_MESSAGE_SYSTEM_TYPE,
                        KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_MESSAGE_READ}, where, selectionArgs(payload, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
        if (cursor.moveToFirst()) {
            queryOptions = new QueryOptions();
            queryOptions.setName(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
            // A stored flag of 1 means true; any other value reads as false.
            queryOptions.setActive(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_RECEIVED)) == 1L);
            queryOptions.setHidden(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM)) == 1L);
            queryOptions.setOffset(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
            queryOptions.setLabel(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_BODY)));
            queryOptions.setPayload(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
            queryOptions.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_DATE)));
            queryOptions.setCount(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_READ)));
        }
        cursor.close();
        return queryOptions;
    }

    /**
     * Trims first, then reads. Room messages of this room and login dated before the cutoff are
     * deleted. The remaining rows that are unread (state 0) or newer than the cutoff are then
     * returned, oldest first.
     */
    public final ArrayList<QueryOptions> getArchivedRoomMessages(String loginName, String name, int dateDifferenceMinutes) {
        ArrayList<QueryOptions> archivedList = new ArrayList<QueryOptions>();
        // The cutoff is a millisecond timestamp embedded in the where clause as a quoted literal,
        // not passed as a bound argument.
        String where = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_DATE + "<\"" + retentionCutoff(dateDifferenceMinutes) + "\"";
        // Deletion happens on every call, so reading the archive also enforces retention.
        int delRem = database.delete(TABLE_ROOM_MESSAGES, where, selectionArgs(name, loginName));
        Logger2.debug(TAG, "deleted " + delRem + " messages; retention time = " + dateDifferenceMinutes);
        where = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND (" + KEY_MESSAGE_READ + "=\"0\" OR " + KEY_MESSAGE_DATE + ">\"" + retentionCutoff(dateDifferenceMinutes) + "\")";
        Logger2.debug(TAG, where);
        Cursor cursor = database.query(TABLE_ROOM_MESSAGES, new String[]{KEY_ID, KEY_USER_ID, KEY_MESSAGE_RECEIVED, KEY_MESSAGE_SYSTEM, KEY_MESSAGE_SYSTEM_TYPE,
                        KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_MESSAGE_READ}, where, selectionArgs(name, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
        if (cursor.moveToFirst()) {
            do {
                QueryOptions newOptions = new QueryOptions();
                newOptions.setName(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                newOptions.setActive(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_RECEIVED)) == 1L);
                newOptions.setHidden(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM)) == 1L);
                newOptions.setOffset(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
                newOptions.setLabel(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_BODY)));
                newOptions.setPayload(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                newOptions.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_DATE)));
                newOptions.setCount(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_READ)));
                Logger2.debug(TAG, "ArchivedTime: " + newOptions.getTimestamp() + "; isRead=" + newOptions.getCount());
                archivedList.add(newOptions);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return archivedList;
    }

    /**
     * Deletes this user's one-to-one messages older than the cutoff, then returns all that remain
     * for the user and login, oldest first, whatever their read state.
     */
    public final ArrayList<QueryOptions> getArchivedUserMessages(String loginName, String name, int dateDifferenceMinutes) {
        ArrayList<QueryOptions> messageList = new ArrayList<QueryOptions>();
        String where = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?" +
                " AND " + KEY_MESSAGE_DATE + "<\"" + retentionCutoff(dateDifferenceMinutes) + "\"";
        int delRem = database.delete(TABLE_MESSAGES, where, selectionArgs(name, loginName));
        Logger2.debug(TAG, "deleted " + delRem + " messages; retention time = " + dateDifferenceMinutes);
        where = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger2.debug(TAG, where);
        Cursor cursor = database.query(TABLE_MESSAGES, new String[]{KEY_ID, KEY_USER_ID, KEY_MESSAGE_RECEIVED, KEY_MESSAGE_SYSTEM, KEY_MESSAGE_SYSTEM_TYPE,
                        KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_MESSAGE_READ}, where, selectionArgs(name, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
        if (cursor.moveToFirst()) {
            do {
                QueryOptions newOptions = new QueryOptions();
                newOptions.setName(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                newOptions.setActive(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_RECEIVED)) == 1L);
                newOptions.setHidden(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM)) == 1L);
                newOptions.setOffset(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
                newOptions.setLabel(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_BODY)));
                newOptions.setPayload(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                newOptions.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_DATE)));
                newOptions.setCount(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_READ)));
                Logger2.debug(TAG, "ArchivedTime: " + newOptions.getTimestamp() + "; isRead=" + newOptions.getCount());
                messageList.add(newOptions);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messageList;
    }

    /**
     * Like getArchivedUserMessages, but for every conversation of the login at once.
     */
    public final ArrayList<QueryOptions> getArchivedMessages(String loginName, int dateDifferenceMinutes) {
        ArrayList<QueryOptions> list = new ArrayList<QueryOptions>();
        String where = KEY_LOGIN_NAME + "=? AND " + KEY_MESSAGE_DATE + "<\"" + retentionCutoff(dateDifferenceMinutes) + "\"";
        int delRem = database.delete(TABLE_MESSAGES, where, selectionArgs(loginName));
        Logger2.debug(TAG, "deleted " + delRem + " messages; retention time = " + dateDifferenceMinutes);
        where = KEY_LOGIN_NAME + "=?";
        Logger2.debug(TAG, where);
        Cursor cursor = database.query(TABLE_MESSAGES, new String[]{KEY_ID, KEY_USER_ID, KEY_MESSAGE_RECEIVED, KEY_MESSAGE_SYSTEM, KEY_MESSAGE_SYSTEM_TYPE,
                        KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_MESSAGE_READ}, where, selectionArgs(loginName), null, null, KEY_MESSAGE_DATE + " ASC");
        if (cursor.moveToFirst()) {
            do {
                QueryOptions newOptions = new QueryOptions();
                newOptions.setName(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                newOptions.setActive(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_RECEIVED)) == 1L);
                newOptions.setHidden(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM)) == 1L);
                newOptions.setOffset(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
                newOptions.setLabel(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_BODY)));
                newOptions.setPayload(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                newOptions.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_DATE)));
                newOptions.setCount(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_READ)));
                Logger2.debug(TAG, "ArchivedTime: " + newOptions.getTimestamp() + "; isRead=" + newOptions.getCount());
                list.add(newOptions);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * The newest message date (epoch milliseconds) of the login in the one-to-one and the room
     * message tables; 0 when there is no message.
     */
    public final long getLatestMessageTimestamp(String loginName) {
        // Stays 0 when neither table has a dated row for the login.
        long latest = 0;
        for (String table : new String[]{TABLE_MESSAGES, TABLE_ROOM_MESSAGES}) {
            // MAX returns exactly one row even when nothing matches, with NULL in it. The isNull
            // check below keeps that case from being read as 0 and compared.
            Cursor cursor = database.query(table, new String[]{"MAX(" + KEY_MESSAGE_DATE + ")"},
                    KEY_LOGIN_NAME + "=?", selectionArgs(loginName), null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                latest = Math.max(latest, cursor.getLong(0));
            }
            cursor.close();
        }
        return latest;
    }

    /**
     * Shared lookup for a vCard by user id across all logins; the caller must close the returned
     * cursor.
     */
    private Cursor queryVCard(String userId) {
        return database.query(TABLE_VCARDS, new String[]{KEY_ID, KEY_USER_ID, KEY_USER_AVATAR, KEY_USER_SIP_URI, KEY_USER_ROOM_ID, KEY_USER_CALL_ID},
                KEY_USER_ID + "=?", selectionArgs(userId), null, null, null);
    }

    /**
     * Returns the local midnight that starts today, shifted back by dateDifferenceMinutes whole
     * days. The parameter is multiplied by a full day in milliseconds, not by a minute.
     */
    public static long retentionCutoff(int dateDifferenceMinutes) {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // Minutes already elapsed today in the default time zone. Example: at 14:30 the value is
        // 14*60+30 = 870.
        int val = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // At 14:30 with an argument of 7, the result is now minus 870*60000 ms (back to 00:00
        // today, but keeping the current seconds and milliseconds), minus 7*86400000 ms. That is
        // the start of the day one week ago. The 24L keeps the product in long arithmetic so large
        // day counts do not overflow int.
        return currentTimeMillis - (60 * val * 1000) - (dateDifferenceMinutes * 24L * 60 * 60 * 1000);
    }

    /*

    SQLCipher encryption

     */

    public final void setLoginAndEncrypt(String loginName) {
        // Must run before open, since open and createPassphrase both use this login name for
        // CryptoUtil.
        session.loginName = loginName;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean encrypted = pref.getBoolean(DATABASE_ENCRYPTED_KEY, false);
        // The conversion runs only while the flag is unset. After success, or after finding no
        // file, it is skipped on later calls.
        if (!encrypted) {
            File existingDatabaseFile = context.getDatabasePath(databaseName);
            // encrypt existing database files
            if (existingDatabaseFile.exists()) {
                // The new passphrase is also encrypted and committed to preferences by
                // createPassphrase, before the conversion is attempted.
                session.passphrase = createPassphrase();
                try {
                    // The encrypted copy is built in a temporary file in the cache directory and
                    // then moved over the original.
                    File newDatabaseFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
                    // Opens the existing file with an empty key, then attaches the temporary file
                    // under the new passphrase.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(existingDatabaseFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                    db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newDatabaseFile.getAbsolutePath(), session.passphrase));
                    // sqlcipher_export copies the schema and data of the main database into the
                    // attached encrypted one.
                    db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                    db.rawExecSQL("DETACH DATABASE encrypted;");
                    // The schema version is read from the source and written into the copy. This
                    // lets the helper see the old version and run onUpgrade rather than treat the
                    // file as new.
                    int version = db.getVersion();
                    db.close();
                    db = SQLiteDatabase.openDatabase(newDatabaseFile.getAbsolutePath(), session.passphrase, null, SQLiteDatabase.OPEN_READWRITE);
                    db.setVersion(version);
                    db.close();
                    // The plaintext file is deleted and the encrypted copy renamed onto its path.
                    // The flag is committed only after these steps run.
                    existingDatabaseFile.delete();
                    newDatabaseFile.renameTo(existingDatabaseFile);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(DATABASE_ENCRYPTED_KEY, true);
                    editor.commit();
                } catch (IOException e) {
                    // Only IOException is caught here. The flag stays unset, so the next call
                    // tries the conversion again with another new passphrase.
                    Logger2.error(TAG, "failed to encrypt database!", e);
                }
            // no existing database files
            } else {
                // With no file to convert, open will create the database already encrypted, so the
                // flag is set right away.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(DATABASE_ENCRYPTED_KEY, true);
                editor.commit();
            }
        }
    }

    /**
     * Generates a new random passphrase, commits its encrypted form to preferences and returns the
     * plain text. Any stored passphrase is replaced, so a file keyed with the previous one can no
     * longer be opened afterwards.
     */
    private String createPassphrase() {
        SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give at most 26 characters (130 / 5); leading zero
        // bits make the text shorter.
        String generatedText = new BigInteger(130, random).toString(32);
        String encryptedText = CryptoUtil.encryptText(context, session.loginName, generatedText);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(CHAT_DATABASE_PASS_KEY, encryptedText);
        // commit writes synchronously, so the encrypted passphrase is in preferences before the
        // database is keyed with it.
        editor.commit();
        return generatedText;
    }
}
