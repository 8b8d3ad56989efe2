/*
 * Reads and writes recent-contact rows in the RecentlyRoomInfo table through SQLiteHelper, mapping
 * RoomInfo to the uid, version, nickName and status columns. Rows are addressed by the pair oid
 * and uid; insertOrUpdate checks for that pair, then updates or inserts, and updateTime drives
 * newest-first listing. The helper must be supplied through initDao; while it is null the read
 * methods return empty results.
 */
package com.iqiyi.openqiju.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.iqiyi.openqiju.bean.RoomInfo;
import com.iqiyi.openqiju.db.SQLiteHelper;
import com.iqiyi.openqiju.db.table.RecentlyRoomInfoTable;

import java.util.ArrayList;
import java.util.List;

public class RecentlyRoomInfoDao extends BaseDao {

    private static final Uri URI = RecentlyRoomInfoTable.URI;
    /**
     * Hides BaseDao's helper field; every method here reads this one, so the helper BaseDao builds
     * goes unused by this class.
     */
    SQLiteHelper helper;

    protected RecentlyRoomInfoDao() {
    }

    protected void initDao(SQLiteHelper helper) {
        this.helper = helper;
    }

    /**
     * Only four entity fields become columns; callers add oid and updateTime, and icon, phoneNum
     * and isRecently take their column defaults on insert.
     */
    private ContentValues createValues(RoomInfo entity) {
        ContentValues values = new ContentValues();
        values.put("uid", entity.getUserId());
        values.put("version", entity.getVersion());
        values.put("nickName", entity.getNickname());
        values.put("status", entity.getStatus());
        return values;
    }

    /**
     * Fields without a column, such as mac, type and pinyin, keep their defaults, and every loaded
     * entry is flagged recent.
     */
    private RoomInfo queryItem(Cursor c) {
        RoomInfo entity = new RoomInfo();
        entity.setUserId(c.getLong(c.getColumnIndex("uid")));
        entity.setVersion(c.getString(c.getColumnIndex("version")));
        entity.setNickname(c.getString(c.getColumnIndex("nickName")));
        entity.setStatus(c.getInt(c.getColumnIndex("status")));
        entity.setRecently(true);
        return entity;
    }


    /**
     * Returns rows of every oid in cursor order with no sort applied.
     */
    public List<RoomInfo> getAllList() {
        List<RoomInfo> list = new ArrayList<RoomInfo>();
        if (helper != null) {
            Cursor c = null;
            try {
                c = helper.query(RecentlyRoomInfoTable.URI, null, null, null, null);
                while (c.moveToNext()) {
                    RoomInfo entity = queryItem(c);
                    list.add(entity);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * Stops once size entries are collected: 5 rows with size 3 give 3; size 0 or negative never
     * matches after an add, so all rows come back.
     */
    public List<RoomInfo> getAllList(int size) {
        List<RoomInfo> list = new ArrayList<RoomInfo>();
        if (helper != null) {
            Cursor c = null;
            try {
                c = helper.query(RecentlyRoomInfoTable.URI, null, null, null, null);
                while (c.moveToNext()) {
                    RoomInfo entity = queryItem(c);
                    list.add(entity);
                    if (list.size() == size) {
                        break;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * Newest first for one oid: oid is bound as an argument and limit is appended as a number, so
     * limit 10 ends the SQL with "limit 10".
     */
    public List<RoomInfo> getRoomListByLimit(long oid, int limit) {
        List<RoomInfo> list = new ArrayList<RoomInfo>();

        if (helper != null) {
            SQLiteDatabase db = helper.getReadableDatabase();
            StringBuilder sqlBuff = new StringBuilder();

            sqlBuff.append("select * from ").append("RecentlyRoomInfo");
            sqlBuff.append(" where ").append("oid").append(" = ?");
            sqlBuff.append(" order by ").append("updateTime").append(" desc");
            sqlBuff.append(" limit ").append(limit);

            Cursor c = null;
            try {
                c = db.rawQuery(sqlBuff.toString(), new String[]{String.valueOf(oid)});
                if (c == null) {
                    return list;
                }
                while (c.moveToNext()) {
                    RoomInfo entity = queryItem(c);
                    list.add(entity);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * Matches uid across all oid values and returns the first row found, or null when none matches
     * or helper is null.
     */
    public RoomInfo query(long uid) {
        RoomInfo info = null;
        if (helper != null) {
            String where = "uid=?";
            String[] args = {"" + uid};
            Cursor c = null;
            try {
                c = helper.query(RecentlyRoomInfoTable.URI, null, where, args, null);
                if (c.moveToNext()) {
                    info = queryItem(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return info;
    }

    public boolean exist(long oid, long uid) {
        String where = "uid=? and oid=?";
        String[] args = {String.valueOf(uid), String.valueOf(oid)};
        Cursor c = null;
        try {
            c = helper.query(URI, null, where, args, null);
            // True when at least one row holds this uid under this oid.
            return c.getCount() != 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Nothing is stored when helper is null, and a failed insert is only logged inside
     * SQLiteHelper.
     */
    public void insert(long oid, RoomInfo entity, long updateTime) {
        ContentValues values = createValues(entity);
        values.put("oid", oid);
        values.put("updateTime", updateTime);

        if (helper != null) {
            helper.insert(URI, values);
        }
    }

    /**
     * Matches on the entity's uid plus oid and rewrites its four fields and updateTime, leaving
     * oid unchanged; true when a row changed.
     */
    public boolean update(long oid, RoomInfo entity, long updateTime) {
        ContentValues values = createValues(entity);
        values.put("updateTime", updateTime);
        String where = "uid=? and oid=?";
        String[] args = {String.valueOf(entity.getUserId()), String.valueOf(oid)};
        int c = helper.update(URI, values, where, args);
        return c > 0;
    }

    /**
     * The check and the write are separate calls, so the chosen branch follows what exist saw at
     * that moment.
     */
    public void insertOrUpdate(long oid, RoomInfo entity, long updateTime) {
        if (exist(oid, entity.getUserId())) {
            update(oid, entity, updateTime);
        } else {
            insert(oid, entity, updateTime);
        }
    }

    public boolean remove(long oid, long uid) {
        String where = "uid=? and oid=?";
        String[] args = {String.valueOf(uid), String.valueOf(oid)};
        int c = helper.delete(URI, where, args);
        return c > 0;
    }

    /**
     * &= does not short-circuit, so every entry is removed even after a failure; the result is
     * true only if each removal deleted a row, and true for an empty list.
     */
    public boolean removeAll(long oid, List<RoomInfo> list) {
        boolean isSuccess = true;
        for (int i = 0; i < list.size(); i++) {
            isSuccess &= remove(oid, list.get(i).getUserId());
        }
        return isSuccess;
    }
}
