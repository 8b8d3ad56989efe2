/*
 * Gives each DAO a SQLiteHelper for the database directory named by the stored current database
 * name; when no name is stored, helper stays null.
 */
package com.iqiyi.openqiju.db.dao;

import android.text.TextUtils;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.db.SQLiteHelper;
import com.iqiyi.openqiju.sharedpreference.PrefUtils;

public class BaseDao {
    SQLiteHelper helper;

    BaseDao (){
        if (!TextUtils.isEmpty(PrefUtils.getCurrentDbName(QijuApp.getContext())) && helper == null) {
            helper = new SQLiteHelper(QijuApp.getContext(), PrefUtils.getCurrentDbName(QijuApp.getContext()));
        }
    }
}
