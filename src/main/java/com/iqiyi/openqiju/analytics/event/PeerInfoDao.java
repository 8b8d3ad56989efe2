/*
 * Loads, bulk-saves and wipes ContactInfo2 rows through the LiteOrm from LiteOrmHolder. queryAll
 * applies no filter or order, so rows come back in whatever order the database returns them.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

public class PeerInfoDao {
    public static List<ContactInfo2> queryAll() {
        return LiteOrmHolder.getLiteOrm().query(new QueryBuilder<>(ContactInfo2.class));
    }

    public static void saveAll(List<ContactInfo2> contactInfoList) {
        LiteOrmHolder.getLiteOrm().save(contactInfoList);
    }

    public static void deleteAll() {
        LiteOrmHolder.getLiteOrm().deleteAll(ContactInfo2.class);
    }
}
