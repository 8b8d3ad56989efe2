/*
 * Pages through BookedLiveshow rows by their endTime relative to a given moment, looks them up by
 * room, and deletes one by record id and usId, all through LiteOrmHolder's LiteOrm.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.List;

public class ScheduledEventDao {
    /**
     * The startTime argument is compared with the endTime column. Results run latest startTime
     * first, and offset and pageSize are passed to limit.
     */
    public static List<BookedLiveshow> queryEndedBefore(long startTime, int offset, int pageSize) {
        QueryBuilder<BookedLiveshow> qb = new QueryBuilder<>(BookedLiveshow.class)
                .whereLessThan("endTime", startTime)
                .appendOrderDescBy("startTime")
                .limit(offset, pageSize);
        return LiteOrmHolder.getLiteOrm().query(qb);
    }

    /**
     * The comparison is strict, so a row whose endTime equals the argument is returned by neither
     * this method nor queryEndedBefore.
     */
    public static List<BookedLiveshow> queryEndedAfter(long endTime, int offset, int pageSize) {
        QueryBuilder<BookedLiveshow> qb = new QueryBuilder<>(BookedLiveshow.class)
                .whereGreaterThan("endTime", endTime)
                .appendOrderAscBy("startTime")
                .limit(offset, pageSize);
        return LiteOrmHolder.getLiteOrm().query(qb);
    }

    public static List<BookedLiveshow> queryByRoomId(String roomId) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(BookedLiveshow.class)
                        .whereEquals("roomId", roomId)
                        .appendOrderAscBy("startTime")
        );
    }

    /**
     * Both id and usId must match for the row to be removed.
     */
    public static void delete(BookedLiveshow entity) {
        LiteOrmHolder.getLiteOrm().delete(
                new WhereBuilder(BookedLiveshow.class)
                        .where("id = ?", entity.getRecordId())
                        .and("usId = ?", entity.getUsId())
        );
    }
}
