/*
 * Stores and reads CallRecord rows through the LiteOrm from LiteOrmHolder, using static methods
 * only. Both reads skip rows whose callId is the string "null" and list the newest timestamp
 * first; deletes are limited to one user, one call or a time range, except deleteAll.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.CallRecord;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CallRecordDao {
    public static List<CallRecord> queryByUserPage(long userId, int offset, int pageSize) {
        QueryBuilder<CallRecord> qb = new QueryBuilder<>(CallRecord.class)
                .whereEquals("userId", userId)
                .whereAppendAnd().whereNoEquals("callId", "null")
                .appendOrderDescBy("timestamp").limit(offset, pageSize);
        return LiteOrmHolder.getLiteOrm().query(qb);
    }

    public static List<CallRecord> search(Set<Long> peerIdList, String key) {
        key = "%" + key + "%";
        // Example: ids {7, 9} and key "ann" give "(peerNames LIKE ? OR peerIds = ? OR peerIds = ?)
        // AND callId != ?" with args "%ann%", "7", "9", "null"; an empty set leaves only the LIKE
        // test.
        StringBuilder where = new StringBuilder("(peerNames LIKE ?");
        List<Object> args = new ArrayList<>();
        args.add(key);
        for (Long peerId : peerIdList) {
            where.append(" OR peerIds = ?");
            args.add(String.valueOf(peerId));
        }
        where.append(") AND callId != ?");
        args.add("null");
        QueryBuilder<CallRecord> qb = new QueryBuilder<>(CallRecord.class)
                .where(where.toString(), args.toArray());
        qb = qb.appendOrderDescBy("timestamp");
        return LiteOrmHolder.getLiteOrm().query(qb);
    }

    public static void saveAll(List<CallRecord> callRecordList) {
        LiteOrmHolder.getLiteOrm().save(callRecordList);
    }

    /**
     * The userId condition keeps another user's record with the same callId.
     */
    public static void deleteByCallId(long userId, String callId) {
        LiteOrmHolder.getLiteOrm().delete(new WhereBuilder(CallRecord.class)
                .where("callId = ?", callId)
                .and("userId = ?", userId));
    }

    /**
     * Both bounds are inclusive; if minTime exceeds maxTime, nothing is deleted.
     */
    public static void deleteByTimeRange(long userId, long minTime, long maxTime) {
        LiteOrmHolder.getLiteOrm().delete(new WhereBuilder(CallRecord.class)
                .where("timestamp >= ?", minTime)
                .and("timestamp <= ?", maxTime)
                .and("userId = ?", userId)
        );
    }

    /**
     * This clears the records of every user.
     */
    public static void deleteAll() {
        LiteOrmHolder.getLiteOrm().deleteAll(CallRecord.class);
    }
}
