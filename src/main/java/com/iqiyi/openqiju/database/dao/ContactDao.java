/*
 * Maps ContactInfo objects to rows of the ContactInfo table and back, using the QijuDbHelper that
 * ContactDaoManager.init hands in through setDbHelper. A row is found by its owning oid together
 * with either phoneNum or uid: upserts look rows up by phone and oid, while the Qiju-flag and
 * alias updates find the contact by uid and rewrite its row. getAll, upsertAll and clearTable
 * serialize on a private lock, and the other methods run without it. Until setDbHelper has been
 * called, getAll returns an empty list, getByUid returns null and insertContact writes nothing.
 */
package com.iqiyi.openqiju.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.analytics.QijuDbHelper;
import com.iqiyi.openqiju.provider.ContactUris;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDao extends ContactDaoBase {
    /**
     * Monitor for getAll, upsertAll and clearTable; the zero-length array serves only as an object
     * to lock on.
     */
    private final byte[] lock = new byte[0];

    private static final Uri contactUri= ContactUris.contactInfoUri;
    /**
     * Set by setDbHelper and null until then; this field is separate from the databaseHelper field
     * inherited from ContactDaoBase.
     */
    QijuDbHelper dbHelper;

    protected ContactDao() {
    }

    protected void setDbHelper(QijuDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Builds the columns for a full row write; oid, updateTime and id are not included, so callers
     * add the ones they need.
     */
    private ContentValues toValues(ContactInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("uid", info.getUserId());
        cv.put("phoneNum", info.getPhone());
        cv.put("status", info.getStatus());
        cv.put("nickName", info.getNickname());
        cv.put("pinyin", info.getPinyin());


        // The flag is stored as 1 or 0, and fromCursor reads only 1 as true.
        cv.put("isQijuContact", info.isQijuContact() ? 1 : 0);
        cv.put("avatar", info.getAvatar());
        cv.put("alias", info.getAlias());
        cv.put("aliasPinyin", info.getAliasPinyin());
        cv.put("phoneBookNick", info.getPhoneBookNick());
        cv.put("phoneBookPinyin", info.getPhoneBookPinyin());
        return cv;
    }

    private ContactInfo fromCursor(Cursor cursor) {
        ContactInfo info = new ContactInfo();
        // Reads columns by name, so the cursor must come from a query with a null projection or
        // one that includes every column used here; status, oid and updateTime are not read.
        info.setUserId(cursor.getLong(cursor.getColumnIndex("uid")));
        info.setPhone(cursor.getString(cursor.getColumnIndex("phoneNum")));
        info.setNickname(cursor.getString(cursor.getColumnIndex("nickName")));
        info.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
        info.setQijuContact(cursor.getLong(cursor.getColumnIndex("isQijuContact")) == 1);
        info.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
        info.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
        info.setAliasPinyin(cursor.getString(cursor.getColumnIndex("aliasPinyin")));
        info.setPhoneBookNick(cursor.getString(cursor.getColumnIndex("phoneBookNick")));
        info.setPhoneBookPinyin(cursor.getString(cursor.getColumnIndex("phoneBookPinyin")));

        // Marks the object as loaded from a row.
        info.setFromDatabase(true);

        return info;
    }

    public List<ContactInfo> getAll() {
        // Holds the lock for the whole read so that it does not interleave with upsertAll or
        // clearTable.
        synchronized (lock) {
            List<ContactInfo> result = new ArrayList<>();
            if (null == dbHelper) {
                return result;
            } else {
                Cursor cursor = null;
                try {
                    // Sorted by the stored pinyin; fillPhoneBookFallback moves names around only
                    // after this sort.
                    cursor = dbHelper.query(ContactUris.contactInfoUri, null, null, null, "pinyin ASC");
                    while (cursor.moveToNext()) {
                        ContactInfo info = fromCursor(cursor);
                        fillPhoneBookFallback(info);
                        result.add(info);
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                return result;
            }
        }
    }

    private void fillPhoneBookFallback(ContactInfo info) {
        // A row with nickName "Li" and an empty phoneBookNick comes out with phoneBookNick "Li",
        // its pinyin moved the same way, and an empty nickname and pinyin. getByUid does not apply
        // this step.
        if (null != info && TextUtils.isEmpty(info.getPhoneBookNick())) {
            info.setPhoneBookNick(info.getNickname());
            info.setPhoneBookPinyin(info.getPinyin());
            info.setNickname("");
            info.setPinyin("");
        }
    }

    public ContactInfo getByUid(long uid) {
        if (null == dbHelper) return null;
        Cursor cursor = null;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = uid + "";
        ContactInfo info = null;
        try {
            // Only the first row with this uid is returned, whatever its oid; any later rows are
            // ignored.
            cursor = dbHelper.query(ContactUris.contactInfoUri, null, "uid=?", selectionArgs, null);
            if (cursor.moveToNext()) {
                info = fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    public boolean exists(long oid, String phone) {
        Cursor cursor = null;
        String[] selectionArgs = new String[2];
        // String.valueOf turns a null phone into the text "null", and that text is what the query
        // then matches.
        selectionArgs[0] = String.valueOf(phone);
        selectionArgs[1] = String.valueOf(oid);
        boolean result = false;
        try {
            cursor = dbHelper.query(contactUri, null, "phoneNum=? and oid=?", selectionArgs, null);

            // True when one or more rows share this phone and oid.
            result = cursor.getCount() != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void insertContact(long oid, ContactInfo contact, long updateTime) {
        // oid and updateTime are added on top of toValues, giving every column of a new row except
        // id.
        ContentValues values = toValues(contact);
        values.put("oid", oid);
        values.put("updateTime", updateTime);
        if (dbHelper == null) return;
        dbHelper.insert2(contactUri, values);
    }

    public boolean updateContact(long oid, ContactInfo contact, long updateTime) {
        ContentValues values = new ContentValues();
        // Writes only a chosen set of columns: phoneNum is the match key and is not rewritten, and
        // status keeps its stored value.
        values.put("uid", contact.getUserId());
        values.put("updateTime", updateTime);

        values.put("isQijuContact", contact.isQijuContact() ? 1 : 0);
        values.put("avatar", contact.getAvatar());
        values.put("nickName", contact.getNickname());
        values.put("pinyin", contact.getPinyin());
        values.put("alias", contact.getAlias());
        values.put("aliasPinyin", contact.getAliasPinyin());
        values.put("phoneBookNick", contact.getPhoneBookNick());
        values.put("phoneBookPinyin", contact.getPhoneBookPinyin());

        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(contact.getPhone());
        selectionArgs[1] = String.valueOf(oid);
        // True when one or more rows changed; false when no row matches the phone and oid.
        return dbHelper.update(contactUri, values, "phoneNum=? and oid=?", selectionArgs) > 0;
    }

    public void upsertContact(long oid, ContactInfo contact, long updateTime) {
        // Check and write happen in two separate calls; upsertAll runs them under the lock so that
        // another locked method cannot run between them.
        boolean exists = exists(oid, contact.getPhone());
        if (exists) {
            updateContact(oid, contact, updateTime);
        } else {
            insertContact(oid, contact, updateTime);
        }
    }

    public void upsertAll(long oid, List<ContactInfo> contacts, long updateTime) {
        synchronized (lock) {
            if (contacts != null) {
                // A null list does nothing; each contact is matched by phone and oid, one at a
                // time.
                for (int i = 0; i < contacts.size(); i++) {
                    ContactInfo info = contacts.get(i);
                    upsertContact(oid, info, updateTime);
                }
            }
        }
    }

    public void insertPhoneBooks(HashMap<String, String> phoneNameList) {

        // The owner id and the current time are written into the SQL text once, so every row of
        // one call shares them; uid is fixed at -1, and only phone, name and name pinyin are bound
        // per row.
        String sql = "INSERT INTO ContactInfo(" +
                "oid," +
                "updateTime," +
                "uid," +
                "phoneNum," +
                "phoneBookNick," +
                "phoneBookPinyin)  VALUES (" +
                "'" + String.valueOf(QijuApp.getUserInfo().getUserId()) + "'," +
                "'" + System.currentTimeMillis() + "'," +
                "'-1'," +
                "?," +
                "?," +
                "?" +
                ");";
        // Rows are added without the exists check that upsertContact uses, and this method does
        // not take the lock. All inserts share one transaction, so an exception before
        // setTransactionSuccessful rolls back every row of this call.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteStatement stat = db.compileStatement(sql);
        db.beginTransaction();
        try {

        for (Map.Entry<String, String> item : phoneNameList.entrySet()) {
            // The one compiled statement is reused, so the previous row's bindings are cleared
            // first; a null phone or name is stored as an empty string.
            stat.clearBindings();
            String phone = item.getKey();
            String name = item.getValue();
            stat.bindString(1, null == phone ? "" : phone);
            stat.bindString(2, null == name ? "" : name);
            stat.bindString(3, PinyinUtils.toPinyin(name, false));
            stat.executeInsert();
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean updateQijuContact(long oid, long uid, boolean isQijuContact, long updateTime) {
        // The row is found by uid alone and then written back through toValues, so every column
        // read here is rewritten, with the flag and the time replaced.
        ContactInfo contact = getByUid(uid);
        if (contact == null) {
            return false;
        }

        ContentValues values = toValues(contact);
        values.put("updateTime", updateTime);
        values.put("isQijuContact", isQijuContact ? 1 : 0);
        // fromCursor never loads status, so the status from toValues is dropped to keep the stored
        // value.
        values.remove("status");

        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(uid);
        selectionArgs[1] = String.valueOf(oid);
        // The match is on uid and oid, so nothing is written if the row read above belongs to
        // another oid.
        return dbHelper.update(contactUri, values, "uid=? and oid=?", selectionArgs) > 0;
    }

    public boolean updateAlias(long oid, long uid, String alias, long updateTime) {
        ContactInfo contact = getByUid(uid);
        if (contact == null) {
            return false;
        }

        // An empty or null alias forces an empty pinyin, whatever toPinyin returned.
        String aliasPinyin = PinyinUtils.toPinyin(alias, false);
        if (TextUtils.isEmpty(alias)) {
            aliasPinyin = "";
        }

        ContentValues values = toValues(contact);
        values.put("updateTime", updateTime);
        values.put("alias", alias);
        values.put("aliasPinyin", aliasPinyin);
        // Removed for the same reason as in updateQijuContact, so the stored status is kept.
        values.remove("status");

        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(uid);
        selectionArgs[1] = String.valueOf(oid);
        return dbHelper.update(contactUri, values, "uid=? and oid=?", selectionArgs) > 0;
    }

    public void clearTable(Context context, String tableName) {
        // A null table name returns before any logging or locking.
        if (tableName == null) return;

        LogUtil.logDebug("ContactInfoDao", "[QIS][ContactInfoDao] Clear Table " + tableName);

        synchronized (lock) {
            // A new helper for the current directory name does the delete and closes its own
            // connection, leaving the dbHelper field's database open.
            QijuDbHelper dbHelper = new QijuDbHelper(context, ContactDaoManager.getCurrentDbName());
            dbHelper.clearTable(tableName);
        }
    }
}
