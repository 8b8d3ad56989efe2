/*
 * Opens a SQLite database kept under a caller-chosen subdirectory and exposes
 * content-provider-style query, insert, update, delete and replace calls addressed by content
 * URIs. The first path segment of each URI names the table, which is how getTableUri and the DAOs
 * address RecentlyRoomInfo. onCreate creates that single table the first time the database file is
 * opened.
 */
package com.iqiyi.openqiju.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.iqiyi.openqiju.analytics.CustomDbContext;
import com.iqiyi.openqiju.utils.L;

import java.io.File;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String AUTHORITY = "com.iqiyi.openqiju";

    private static final String TAG = "SQLiteHelper";

    public static final String DATABASE_NAME = "Qijupro.db";

    public static final int DATABASE_VERSION = 1;

    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/");

    public SQLiteHelper(Context context, String dbDir) {
        // CustomDbContext is handed the per-dbDir directory, so that directory, not the default
        // one, locates DATABASE_NAME.
        super(new CustomDbContext(context, getDatabasePath(context, dbDir)), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Resolves the database path for the name "Qijupro" and adds dbDir as a child, so dbDir "u42"
     * gives the databases directory plus /Qijupro/u42.
     */
    private static String getDatabasePath(Context context, String dbDir) {
        return new File(context.getDatabasePath("Qijupro"), dbDir).getAbsolutePath();
    }

    public static Uri getTableUri(String table) {
        return Uri.parse(BASE_URI + table);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Opens the database for reading on each call and queries the table named by the URI with no
     * grouping; a null cursor is logged and returned as is.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getReadableDatabase();

        SQLiteQueryBuilder sqlDefault = new SQLiteQueryBuilder();

        sqlDefault.setTables(getTableName(uri));

        Cursor c = sqlDefault.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (c == null) {
            L.e(TAG, "SQLiteHelper: query failed, cursor is null.");
        }
        return c;
    }

    /**
     * Works on a copy of the values; a failed db.insert returns -1, which is logged and still
     * appended, so the returned URI ends in /-1 rather than being null.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = getWritableDatabase();

        long rowId = db.insert(getTableName(uri), null, values);

        // Log if the insert failed
        if (rowId < 0) {
            L.e(TAG, "SQLiteHelper: Failed to insert row into " + uri);
        }

        // Construct and return the URI of the newly inserted row.
        Uri noteUri = ContentUris.withAppendedId(uri, rowId);
        return noteUri;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();

        int count = db.delete(getTableName(uri), selection, selectionArgs);
        return count;
    }

    /**
     * Counts matching rows first and returns 0 without writing when none match; otherwise the
     * result is the number of rows db.update changed.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = null;
        try {
            c = db.query(getTableName(uri), null, selection, selectionArgs, null, null, null);
            if (c != null) {
                int count = c.getCount();
                if (count == 0) {
                    return 0;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        int result = db.update(getTableName(uri), values, selection, selectionArgs);
        return result;
    }

    /**
     * The table is the first path segment; a URI with no path makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private String getTableName(Uri uri) {
        List<String> l = uri.getPathSegments();
        return l.get(0);
    }

    /**
     * IF NOT EXISTS keeps a repeat run from failing; rows carry an autoincrement id, an owner oid,
     * a contact uid and updateTime for newest-first ordering.
     */
    private void createAllTables(SQLiteDatabase db) {
        String sql_create_Recently_RoomInfo = "CREATE TABLE IF NOT EXISTS RecentlyRoomInfo (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "oid NTEGER NOT NULL DEFAULT 0, " +
                "uid NTEGER NOT NULL DEFAULT 0, " +
                "version NTEXT NOT NULL DEFAULT \'\', " +
                "nickName NTEXT NOT NULL DEFAULT \'\', " +
                "icon NTEXT NOT NULL DEFAULT \'\', " +
                "phoneNum NTEXT NOT NULL DEFAULT \'\', " +
                "status NTEGER NOT NULL DEFAULT 0, " +
                "isRecently NTEGER NOT NULL DEFAULT 0, " +
                "updateTime NTEGER NOT NULL DEFAULT 0 " +
                ");";
        db.execSQL(sql_create_Recently_RoomInfo);

    }

    /**
     * Empties the table and then closes the database; a later get*Database call reopens it.
     */
    public void clearAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("RecentlyRoomInfo", null, null);
        db.close();
    }

    /**
     * Like insert but through db.replace, which deletes a row conflicting on a unique constraint
     * before inserting; id is the only declared key, so a conflict needs the values to carry an
     * id.
     */
    public Uri insertOrUpdate(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = getWritableDatabase();

        long rowId = db.replace(getTableName(uri), null, values);

        // Log if the replace failed
        if (rowId < 0) {
            L.e(TAG, "SQLiteHelper: Failed to insert row into " + uri);
        }

        // Construct and return the URI of the newly inserted row.
        Uri noteUri = ContentUris.withAppendedId(uri, rowId);
        return noteUri;
    }
}
