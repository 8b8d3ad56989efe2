/*
 * Reads the LiveShow rows of one room, earliest startTime first, and saves single LiveShow rows,
 * both through the LiteOrm instance that LiteOrmHolder supplies.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.LiveShow;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

public class RoomEventDao {
    public static List<LiveShow> queryByRoomId(String roomId) {
        return LiteOrmHolder.getLiteOrm().query(
                new QueryBuilder<>(LiveShow.class)
                        .whereEquals("roomId", roomId)
                        .appendOrderAscBy("startTime")
        );
    }

    public static void save(LiveShow roomEvent) {
        LiteOrmHolder.getLiteOrm().save(roomEvent);
    }
}
