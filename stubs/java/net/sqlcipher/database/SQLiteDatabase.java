// Stand-in for SQLCipher's SQLiteDatabase: SQLCipher's native part can't load here, so this
// hands on to android.database.sqlite.SQLiteDatabase. Keys/passwords are accepted and not used
// (files stay plain SQLite). rawExecSQL maps the two SQLCipher-only statements of the encryption
// migration: "ATTACH ... KEY '...'" attaches without the key, "SELECT sqlcipher_export('x')" copies
// the main schema and rows into the attached database with plain SQL.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each method hands on to the wrapped Android database; openDatabase drops the factory and passes
 * null, where SQLCipher's openDatabase builds its cursors with a given factory.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s+DATABASE\\s+.+?\\s+AS\\s+\\S+?)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$");

    private static final Pattern CREATE = Pattern.compile("(?i)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?\\w+\\s+)");

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase unwrap() {
        return db;
    }

    /** Nothing native to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, Object factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
            return;
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
            return;
        }
        db.execSQL(sql);
    }

    private void exportTo(String schema) {
        List<String> tables = new ArrayList<String>();
        List<String> statements = new ArrayList<String>();
        // Each entry with SQL text, except sqlite_ names, is recreated in the target schema with
        // tables first, so the indexes and triggers made after them find their tables; rows then
        // copy with SELECT *, which lines up because each table is recreated with the same
        // columns.
        Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC", null);
        try {
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                String name = cursor.getString(1);
                // "CREATE [UNIQUE] TABLE|INDEX name ..." -> "... schema.name ..."
                statements.add(CREATE.matcher(cursor.getString(2)).replaceFirst("$1" + schema + "."));
                if ("table".equals(type)) {
                    tables.add(name);
                }
            }
        } finally {
            cursor.close();
        }
        db.beginTransaction();
        try {
            for (String statement : statements) {
                db.execSQL(statement);
            }
            for (String table : tables) {
                db.execSQL("INSERT INTO " + schema + ".\"" + table + "\" SELECT * FROM main.\"" + table + "\"");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
