/*
 * Owns the SQLite contact database for one user directory and gives Uri-addressed query, insert
 * and update calls over it. The constructor routes the helper through CustomDbContext so that the
 * file Qijupro.db lives under a per-directory path, and SQLiteOpenHelper calls onCreate or
 * onUpgrade when the database is first opened. Each public data method takes its table name from
 * the first path segment of the Uri, so a Uri made with buildUri names a table directly.
 */
package com.iqiyi.openqiju.analytics;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.iqiyi.openqiju.utils.LogUtil;

import java.io.File;

public class QijuDbHelper extends SQLiteOpenHelper {

    /**
     * Prefix for table Uris; its trailing slash lets buildUri append a bare table name.
     */
    public static final Uri baseUri = Uri.parse("content://com.iqiyi.openqiju/");

    public QijuDbHelper(Context context, String dirName) {
        // Schema version 4: raising it runs onUpgrade on existing files, and the steps there must
        // reach the same columns that createTables makes.
        super(new CustomDbContext(context, buildDbPath(context, dirName)), "Qijupro.db", null, 4);
    }

    private static String buildDbPath(Context context, String dir) {

        // Treats the app's own path for a database named Qijupro as a directory and nests dir
        // inside it; for dir "u1" the file becomes .../Qijupro/u1/Qijupro.db once CustomDbContext
        // appends the name.
        return new File(context.getDatabasePath("Qijupro"), dir).getAbsolutePath();
    }

    /**
     * Convert the url to the uri
     */
    public static Uri buildUri(String url) {
        return Uri.parse(baseUri + url);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Version 1 files lose RecentlyRoomInfo and get ContactInfo with its full current column
        // set, created only if absent.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE RecentlyRoomInfo;");
            db.execSQL("CREATE TABLE IF NOT EXISTS ContactInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, " + "oid NTEGER NOT NULL DEFAULT 0, uid NTEGER NOT NULL DEFAULT 0, icon NTEXT NOT NULL DEFAULT '', " + "phoneNum NTEXT NOT NULL DEFAULT '', status NTEGER NOT NULL DEFAULT 0, " + "isRecently NTEGER NOT NULL DEFAULT 0, updateTime NTEGER NOT NULL DEFAULT 0, " + "nickName NTEXT NOT NULL DEFAULT '', pinyin NTEXT NOT NULL DEFAULT '', " + "isQijuContact INTEGER DEFAULT 0, avatar NTEXT DEFAULT '', " + "alias NTEXT DEFAULT '', aliasPinyin NTEXT DEFAULT '', " + "phoneBookNick NTEXT DEFAULT '', phoneBookPinyin NTEXT DEFAULT '');");
            // the new table already has the columns added by the later versions
            return;
        }
        // Steps are cumulative: a version 2 file runs this block and the next one, while a version
        // 3 file runs only the next one.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE ContactInfo ADD isQijuContact INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ContactInfo ADD avatar  NTEXT DEFAULT '';");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE ContactInfo ADD alias  NTEXT DEFAULT '';");
            db.execSQL("ALTER TABLE ContactInfo ADD aliasPinyin  NTEXT DEFAULT '';");
            db.execSQL("ALTER TABLE ContactInfo ADD phoneBookNick  NTEXT DEFAULT '';");
            db.execSQL("ALTER TABLE ContactInfo ADD phoneBookPinyin  NTEXT DEFAULT '';");
        }
    }

    /**
     * Opens the database for reading on each call; the caller owns the returned cursor and must
     * close it, and it may be null after the warning is logged.
     */
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String tabName = getTableName(uri);
        builder.setTables(tabName);
        Cursor cursor = builder.query(db, projection, where,
                whereArgs, null, null, sortOrder);
        if (null == cursor) {
            LogUtil.logWarn("SQLiteHelper", "SQLiteHelper: query failed, cursor is null.");
        }
        return cursor;
    }

    /**
     * Copies values into a new ContentValues so the caller's object is not changed, and replaces
     * null with an empty set instead of passing it on.
     */
    public Uri insert2(Uri uri, ContentValues values) {
        ContentValues value;
        if (values != null) {
            value = new ContentValues(values);
        } else {
            value = new ContentValues();
        }
        // insert returns -1 on failure, and that value is still appended, so a failed insert
        // yields a Uri ending in /-1.
        long rowID = getWritableDatabase().insert(getTableName(uri), null, value);
        if (rowID < 0) {
            LogUtil.logWarn("SQLiteHelper", "SQLiteHelper: " + "Failed to insert row into " + uri);
        }

        return ContentUris.withAppendedId(uri, rowID);
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Checks for matching rows first and reports 0 without running the UPDATE when none
            // match; a null cursor skips this check and the update runs anyway.
            cursor = db.query(getTableName(uri), null, where, whereArgs, null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count == 0) {
                    return 0;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns the number of rows the UPDATE changed.
        return db.update(getTableName(uri), values, where, whereArgs);
    }

    private String getTableName(Uri uri) {
        // The first path segment is the table name; a Uri with no path segments throws
        // IndexOutOfBoundsException from get(0).
        return uri.getPathSegments().get(0);
    }

    private void createTables(SQLiteDatabase db) {
        // The column list must match the version 1 upgrade step plus the later ALTER steps, so new
        // and upgraded files end up with the same columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS ContactInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, " + "oid NTEGER NOT NULL DEFAULT 0, uid NTEGER NOT NULL DEFAULT 0, icon NTEXT NOT NULL DEFAULT '', " + "phoneNum NTEXT NOT NULL DEFAULT '', status NTEGER NOT NULL DEFAULT 0, " + "isRecently NTEGER NOT NULL DEFAULT 0, updateTime NTEGER NOT NULL DEFAULT 0, " + "nickName NTEXT NOT NULL DEFAULT '', pinyin NTEXT NOT NULL DEFAULT '', " + "isQijuContact INTEGER DEFAULT 0, avatar NTEXT DEFAULT '', " + "alias NTEXT DEFAULT '', aliasPinyin NTEXT DEFAULT '', " + "phoneBookNick NTEXT DEFAULT '', phoneBookPinyin NTEXT DEFAULT '');");
    }

    /**
     * Deletes all rows but keeps the table. An SQLiteException from opening or deleting is
     * swallowed, and the database is closed afterwards, so later calls through this helper reopen
     * it.
     */
    public void clearTable(String tableName) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete(tableName, null, null);
        } catch (SQLiteException e) {
            // a failed clear is ignored
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
