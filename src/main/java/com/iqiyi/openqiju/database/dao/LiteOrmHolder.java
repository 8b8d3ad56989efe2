/*
 * Keeps one LiteOrm instance per process, opened on a database file named after the uid, so uid
 * "42" opens "42.db".
 */
package com.iqiyi.openqiju.database.dao;

import android.content.Context;

import com.litesuits.orm.LiteOrm;

public class LiteOrmHolder {

    private static LiteOrm liteOrm;

    public static void init(Context context, String uid) {
        liteOrm = LiteOrm.newSingleInstance(context, uid + ".db");
        liteOrm.setDebugged(false);
    }

    public static LiteOrm getLiteOrm() {
        // Calls made before init fail here with a message.
        if (liteOrm == null) {
            throw new NullPointerException("The database has not been initialized.");
        }
        return liteOrm;
    }
}
