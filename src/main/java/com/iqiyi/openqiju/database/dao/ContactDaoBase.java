/*
 * The base constructor prepares a database helper for the user data directory saved in UserPrefs,
 * if one has been saved.
 */
package com.iqiyi.openqiju.database.dao;

import android.text.TextUtils;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.analytics.QijuDbHelper;
import com.iqiyi.openqiju.prefs.UserPrefs;

public class ContactDaoBase {
    QijuDbHelper databaseHelper;

    ContactDaoBase() {
        // With no saved directory name, databaseHelper stays null.
        if (TextUtils.isEmpty(UserPrefs.getUserDataDirName(QijuApp.getContext()))) {
            return;
        }

        if (null == databaseHelper) {
            databaseHelper = new QijuDbHelper(QijuApp.getContext(), UserPrefs.getUserDataDirName(QijuApp.getContext()));
        }
    }
}
