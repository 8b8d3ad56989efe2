/*
 * Loads every UserInfo row with no filter or order, bulk-saves a list, or deletes the whole
 * UserInfo table, each through the LiteOrm from LiteOrmHolder.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.UserInfo;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

public class TagItemDao {
    public static List<UserInfo> queryAll() {
        return LiteOrmHolder.getLiteOrm().query(new QueryBuilder<>(UserInfo.class));
    }

    public static void saveAll(List<UserInfo> tagItems) {
        LiteOrmHolder.getLiteOrm().save(tagItems);
    }

    public static void deleteAll() {
        LiteOrmHolder.getLiteOrm().deleteAll(UserInfo.class);
    }
}
