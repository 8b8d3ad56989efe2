/*
 * Stores one user's alias and its pinyin as a row of an ORM table, keyed by the user id. The
 * caller assigns that key, so uid stays 0 until setUid is called.
 */
package com.iqiyi.openqiju.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

@Table("table_aliasinfo")
public class AliasInfo {
    /**
     * The key is never generated, so two saves with the same uid refer to the same row.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @NotNull
    @Unique
    @Column("uid")
    private long uid;

    @Column("alias")
    private String alias;

    @Column("aliasPinyin")
    private String aliasPinyin;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAliasPinyin() {
        return aliasPinyin;
    }

    public void setAliasPinyin(String aliasPinyin) {
        this.aliasPinyin = aliasPinyin;
    }

}
