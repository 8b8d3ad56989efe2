/*
 * Loads every RoomInfo row with no filter or order, bulk-saves a list, or deletes the whole
 * RoomInfo table, each through the LiteOrm from LiteOrmHolder.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.RoomInfo;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

public class SettingItemDao {
    public static List<RoomInfo> queryAll() {
        return LiteOrmHolder.getLiteOrm().query(new QueryBuilder<>(RoomInfo.class));
    }

    public static void saveAll(List<RoomInfo> entityList) {
        LiteOrmHolder.getLiteOrm().save(entityList);
    }

    public static void deleteAll() {
        LiteOrmHolder.getLiteOrm().deleteAll(RoomInfo.class);
    }
}
