/*
 * Persists AliasInfo rows through LiteOrmHolder's LiteOrm: unfiltered reads, bulk saves, a full
 * wipe and a single insert.
 */
package com.iqiyi.openqiju.analytics.event;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.AliasInfo;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

public class UserRecordDao {
    public static List<AliasInfo> queryAll() {
        return LiteOrmHolder.getLiteOrm().query(new QueryBuilder<>(AliasInfo.class));
    }

    public static void saveAll(List<AliasInfo> userRecords) {
        LiteOrmHolder.getLiteOrm().save(userRecords);
    }

    /**
     * Builds a new AliasInfo from uid, alias and alias_pinyin and saves it; only these three
     * fields are set before the save.
     */
    public static void insert(long uid, String alias, String alias_pinyin) {
        AliasInfo userRecord = new AliasInfo();
        userRecord.setUid(uid);
        userRecord.setAlias(alias);
        userRecord.setAliasPinyin(alias_pinyin);
        LiteOrmHolder.getLiteOrm().save(userRecord);
    }

    public static void deleteAll() {
        LiteOrmHolder.getLiteOrm().deleteAll(AliasInfo.class);
    }
}
