/*
 * Process-wide holder for the single shared ContactDao. init binds it to one user's database
 * directory and saves that directory name in UserPrefs, where ContactDaoBase reads it.
 */
package com.iqiyi.openqiju.database.dao;

import android.content.Context;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.analytics.QijuDbHelper;
import com.iqiyi.openqiju.prefs.UserPrefs;

/**
 * Manager for contact database
 *
 */
public class ContactDaoManager {
    
    public static ContactDaoManager instance = new ContactDaoManager();
    /**
     * Created when the class loads; its helper stays null until init runs.
     */
    public static ContactDao contactDao = new ContactDao();

    private static boolean initialized;

    public static String getCurrentDbName() {
        return currentDbName;
    }

    private static String currentDbName;


    public static ContactDaoManager getInstance() {
        return instance;
    }

    /**
     * Initiate the database
     */
    public void init(Context cx, String dbName) {
        currentDbName = dbName;
        // Builds the helper from the application context; cx is used only to save the name.
        QijuDbHelper dbHelper = new QijuDbHelper(QijuApp.getContext(), currentDbName);
        contactDao.setDbHelper(dbHelper);
        UserPrefs.setUserDataDirName(cx, dbName);

        initialized = true;
    }
}
