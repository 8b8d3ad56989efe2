/*
 * Redirects where SQLite databases are opened. It wraps a base Context so that every database name
 * resolves against one fixed directory, creates that directory when it is missing, and opens the
 * database at the resolved file.
 */
package com.iqiyi.openqiju.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Context that places its databases inside the given directory.
 */
public class CustomDbContext extends ContextWrapper {

    /**
     * Directory put in front of each database name by getDatabasePath; it is set once in the
     * constructor.
     */
    private String dirPath;

    public CustomDbContext(Context base, String path) {
        super(base);
        dirPath = path;
    }

    @Override
    public File getDatabasePath(String name) {
        // Joins by plain string concatenation, so dirPath "/data/x" and name "a.db" give
        // "/data/x/a.db"; parent directories are made before returning so the open call that
        // follows can create the file.
        File result = new File(dirPath + File.separator + name);
        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory) {
        // Both overloads go through getDatabasePath, so the directory exists before SQLite creates
        // the file.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @SuppressLint("NewApi")
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }

}
