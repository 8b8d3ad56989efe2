/*
 * Reads and writes BookedMeeting rows through LiteOrmHolder's LiteOrm, using static methods only.
 * Lookups by user, room or repeat series sort by ascending startTime. The two endTime queries page
 * through meetings on either side of a moment: upcoming ones earliest first, past ones latest
 * first.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.List;

public class MeetingEventDao {
    public static List<BookedMeeting> queryByUserId(String usId) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(BookedMeeting.class)
                        .whereEquals("usId", usId)
                        .appendOrderAscBy("startTime")
        );
    }

    public static List<BookedMeeting> queryByRoomId(String roomId) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(BookedMeeting.class)
                        .whereEquals("roomId", roomId)
                        .appendOrderAscBy("startTime")
        );
    }

    /**
     * Subtracting one turns the strict greater-than into greater-or-equal for whole numbers:
     * startTime 1000 becomes startTime > 999, so an occurrence starting exactly at 1000 is kept.
     */
    public static List<BookedMeeting> queryByRepeatId(String repeatId, long startTime) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(BookedMeeting.class)
                        .whereEquals("repeatId", repeatId)
                        .whereAppendAnd()
                        .whereGreaterThan("startTime", startTime - 1)
                        .appendOrderAscBy("startTime")
        );
    }

    /**
     * Both endTime comparisons are strict, so a meeting whose endTime equals the argument is
     * returned by neither this query nor queryEndingBefore.
     */
    public static List<BookedMeeting> queryEndingAfter(long endTime, int offset, int pageSize) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(BookedMeeting.class)
                        .whereGreaterThan("endTime", endTime)
                        .appendOrderAscBy("startTime").limit(offset, pageSize)
        );
    }

    /**
     * The descending startTime order puts the most recently started matching meetings on the first
     * page.
     */
    public static List<BookedMeeting> queryEndingBefore(long endTime, int offset, int pageSize) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(BookedMeeting.class)
                        .whereLessThan("endTime", endTime)
                        .appendOrderDescBy("startTime").limit(offset, pageSize)
        );
    }

    public static void save(BookedMeeting meetingEvent) {
        LiteOrmHolder.getLiteOrm().save(meetingEvent);
    }

    public static void saveAll(List<BookedMeeting> meetingEventList) {
        LiteOrmHolder.getLiteOrm().save(meetingEventList);
    }

    /**
     * Removes a row only when its id matches getRecordId() and its usId also matches.
     */
    public static void delete(BookedMeeting entity) {
        LiteOrmHolder.getLiteOrm().delete(
                new WhereBuilder(BookedMeeting.class)
                        .where("id = ?", entity.getRecordId())
                        .and("usId = ?", entity.getUsId())
        );
    }

    public static void deleteAll() {
        LiteOrmHolder.getLiteOrm().deleteAll(BookedMeeting.class);
    }
}
